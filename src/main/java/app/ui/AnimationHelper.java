/*
 * Plays view animations from XML resources and keeps the view's visibility in line with them.
 * Every method loads its animation with the given context, cancels whatever animation the view is
 * already running, and starts the new one. The "in" methods make the view VISIBLE as soon as the
 * animation starts. The "out" methods set it to GONE only from onAnimationEnd, so the view stays
 * drawn until the exit motion finishes.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import hu.miraria.infoathand_csit.R;

public class AnimationHelper {

    /**
     * Fades the view out, then removes it from layout once the fade completes, so it stays visible
     * while it fades.
     */
    public static void fadeOutAndHide(Context ctx, final View view) {
		Animation a = AnimationUtils.loadAnimation(ctx, R.anim.fade_out);
		a.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);
			}
		});
		// Dropping any running animation first lets this fade replace an earlier slide or fade
		// rather than compete with it.
		view.clearAnimation();
		view.startAnimation(a);
	}

	/**
	 * Slides the view up from the bottom; the end listener is empty because the view is already
	 * visible by then.
	 */
	public static void slideBottomIn(Context ctx, final View view) {
		Animation a = AnimationUtils.loadAnimation(ctx, R.anim.slide_bottom_in);
		a.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		view.clearAnimation();
		view.startAnimation(a);
		// Set right after the animation starts, so the view takes part in layout and the slide is
		// drawn from its first frame.
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * Slides the view out toward the bottom and only then sets it to GONE, so it does not
	 * disappear before it moves.
	 */
	public static void slideBottomOut(Context ctx, final View view) {
		Animation a = AnimationUtils.loadAnimation(ctx, R.anim.slide_bottom_out);
		a.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);
			}
		});
		view.clearAnimation();
		view.startAnimation(a);
	}

	/**
	 * Slides the view in from the left and shows it at once, in the same order as slideBottomIn.
	 */
	public static void slideLeftIn(Context ctx, final View view) {
		Animation a = AnimationUtils.loadAnimation(ctx, R.anim.slide_left_in);
		a.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		view.clearAnimation();
		view.startAnimation(a);
		view.setVisibility(View.VISIBLE);
	}

	/**
	 * Slides the view out to the left and hides it when the animation ends.
	 */
	public static void slideLeftOut(Context ctx, final View view) {
		Animation a = AnimationUtils.loadAnimation(ctx, R.anim.slide_left_out);
		a.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);
			}
		});
		view.clearAnimation();
		view.startAnimation(a);
	}

}
