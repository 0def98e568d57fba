/*
 * Turns a fling into a single-item step in the gallery, replayed as a D-pad key press instead of a
 * free scroll.
 */
package hu.miraria.guideathand.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class GAHGallery extends Gallery {
	public GAHGallery(final Context context, final android.util.AttributeSet attrs) {
		super(context, attrs);
	}

	private boolean isMovingRight(final MotionEvent ev1, final MotionEvent ev2) {
		return ev2.getX() > ev1.getX();
	}

	@Override
	public boolean onFling(final MotionEvent ev1, final MotionEvent ev2, final float velocityX, final float velocityY) {
		// A rightward swipe maps to DPAD_LEFT, the previous item; returning true consumes the
		// fling.
		super.onKeyDown(isMovingRight(ev1, ev2) ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);

		return true;
	};

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	};
}
