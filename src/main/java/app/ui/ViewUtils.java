/*
 * Styles views at runtime. It tints backgrounds with colors parsed from string maps, scales
 * layouts by a factor based on screen width, and sets fonts. applyScaledLayout reads JSON from a
 * view's String tag, multiplies sizes, margins and font size by getDensityScale, and recurses into
 * children. The color parsers return 0 for missing or bad values, and the tint methods treat 0 as
 * leaving the background unchanged.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.TextView;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.infoathand_csit.R;

import java.util.Map;

import org.json.JSONObject;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import localization.LocalizedStrings;

public class ViewUtils {

    public static void tintBackground(View view, int color) {
        // A color of 0 means no tint, so a color that parses to fully transparent black is skipped
        // too; otherwise the view must already have a background.
        if (color == 0) return;
        Drawable bg = view.getBackground();
        bg.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        view.setBackground(bg);
    }

    public static void setTintedBackground(View view, int resID, int color) {
        if (color == 0) return;
        Drawable bg = ContextCompat.getDrawable(GuideAtHandApplication.getInstance(), resID);
        bg.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        view.setBackground(bg);
    }

    /**
     * Prefixes "#" to the stored hex text, so map values are kept without it. A missing key or an
     * unparseable value returns 0, which the tint methods skip.
     */
    public static int parseColorOrZero(Map<String, String> map, String key) {
        String column = map.get(key);
        if (column != null) {
            try {
                return Color.parseColor("#" + column);
            } catch (Exception ex) {
                Log.e("colorConfig", "", ex);
            }
        }
        return 0;
    }

    public static int parseColorOrDefault(Map<String, String> map, String key, int defaultColor) {
        String column = map.get(key);
        if (column != null) {
            try {
                return Color.parseColor("#" + column);
            } catch (Exception ex) {
                Log.e("colorConfig", "", ex);
            }
        }
        return defaultColor;
    }

    /**
     * Cached for the whole process; 0 means not yet computed.
     */
    private static float densityScale = 0;

    /**
     * The scale is the screen width divided by a 320-pixel baseline; for example, 720 pixels gives
     * 2.25. The value is set to 1 before measuring, so if both width queries fail it stays 1.
     * Later calls never measure again, even after rotation.
     */
    public static float getDensityScale(final Activity activity) {
        if (densityScale > 0) return densityScale;
        densityScale = 1;
        final Display win = activity.getWindowManager().getDefaultDisplay();
        int width = 0;
        try {
            Point point = new Point();
            win.getSize(point);
            width = point.x;
        } catch (Throwable t) {
        }
        if (width == 0) {
            try {
                width = win.getWidth();
            } catch (Throwable t) {
            }
        }
        if (width > 0) {
            densityScale = (float) width / 320;
        }
        return densityScale;
    }

    /**
     * Tries getSize first and falls back to the separate width and height getters only if it
     * throws; if both fail, the point is 0 by 0.
     */
    public static Point getDisplaySize(final Activity activity) {
        final Display win = activity.getWindowManager().getDefaultDisplay();
        Point point = null;
        try {
            point = new Point();
            win.getSize(point);
        } catch (Throwable t) {
            point = null;
        }

        if (point == null) {
            point = new Point();
            try {
                point.x = win.getWidth();
                point.y = win.getHeight();
            } catch (Exception e) {
                // noop
            }
        }

        return point;
    }

    /**
     * Inflates without a parent, so the root has no layout params yet; applyScaledLayout creates
     * them when the tag holds JSON.
     */
    public static View inflateScaled(Activity activity, int resID) {
        LayoutInflater flater = activity.getLayoutInflater();
        View view = flater.inflate(resID, null);
        applyScaledLayout(activity, view);
        return view;
    }

    public static void applyScaledLayout(Activity activity, View view) {
        try {
            if (view.getTag() != null && view.getTag() instanceof String) {
                float densityScale = ViewUtils.getDensityScale(activity);
                JSONObject json = new JSONObject((String) view.getTag());

                LayoutParams params = view.getLayoutParams();
                // A view without params gets new ones, and MarginLayoutParams when any margin key
                // is present, so the margin cast below succeeds.
                if (params == null) {
                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    if (json.has("marginLeft") || json.has("marginRight") || json.has("marginTop") || json.has("marginBottom")) {
                        params = new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    }
                    view.setLayoutParams(params);
                }
                // Example: w 100 at a scale of 2.25 gives 225 pixels; the float product is
                // truncated.
                if (json.has("w")) {
                    params.width = (int) (json.optInt("w") * densityScale);
                }
                if (json.has("h")) {
                    params.height = (int) (json.optInt("h") * densityScale);
                }
                if (json.has("marginLeft") || json.has("marginRight") || json.has("marginTop") || json.has("marginBottom")) {
                    // If existing params lack margin support, this cast throws; the catch logs it
                    // and skips this view's children, while its siblings are still processed.
                    MarginLayoutParams mlp = (MarginLayoutParams) params;
                    if (json.has("marginLeft")) {
                        mlp.leftMargin = (int) (json.optInt("marginLeft") * densityScale);
                    }
                    if (json.has("marginRight")) {
                        mlp.rightMargin = (int) (json.optInt("marginRight") * densityScale);
                    }
                    if (json.has("marginTop")) {
                        mlp.topMargin = (int) (json.optInt("marginTop") * densityScale);
                    }
                    if (json.has("marginBottom")) {
                        mlp.bottomMargin = (int) (json.optInt("marginBottom") * densityScale);
                    }
                }
                if (json.has("cd")) {
                    LocalizedStrings lstr = GuideAtHandApplication.getInstance().getRegistrableSingleton(LocalizedStrings.class);
                    // The content-description key is localized, then cut at the first pipe.
                    String cd = lstr.getString(json.optString("cd"));
                    view.setContentDescription(stripAfterPipe(cd));
                }
                // Font size uses 80 percent of the layout scale in raw pixels: fontSize 16 at a
                // scale of 2.25 gives 28.8 px.
                if (view instanceof TextView && json.has("fontSize")) {
                    ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)json.optInt("fontSize") * (densityScale * 0.8f));
                }
            }
            // Recursion visits every descendant, but only views with a String tag are changed.
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    applyScaledLayout(activity, ((ViewGroup) view).getChildAt(i));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Any non-empty custom font name selects the one bundled font resource; an empty name leaves
     * the typeface as it is.
     */
    public static void applyCustomFont(Activity ctx, TextView textView) {
        String customFontName = ctx.getResources().getString(R.string.custom_font_name);

        if (!customFontName.isEmpty()) {
            Typeface fontTypeface = ResourcesCompat.getFont(ctx, R.font.montserrat);
            textView.setTypeface(fontTypeface);
        }
    }

    /**
     * Returns the text before the first '|', or the whole string when there is none.
     */
    public static String stripAfterPipe(String s) {
        int stop = s.indexOf('|');
        if (stop > -1) {
            return s.substring(0, stop);
        } else {
            return s;
        }
    }
}
