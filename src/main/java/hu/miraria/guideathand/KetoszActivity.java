/*
 * Once the browser page is ready, reads the numeric "id" intent extra, looks up that moment, and
 * calls the page's initKetosz function with the phone id, the index and the moment's description.
 * toScriptLiteral turns the description into a JavaScript literal for that call.
 */
package hu.miraria.guideathand;

import app.ui.LicenseManager;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.moments_module.MomentDao;
import hu.miraria.guideathand.poi_module.model.POI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class KetoszActivity extends BrowserActivity {

    /**
     * Turns JSON text into a script literal: objects and arrays pass through as JSON, strings are
     * re-quoted, numbers and booleans are written as text, and anything else becomes null. Text
     * that fails to parse is quoted as one string. For example, "42" gives 42 and null gives null.
     */
    private static String toScriptLiteral(final String json) {
        if (json == null) {
            return "null";
        }
        try {
            final Object value = new JSONTokener(json).nextValue();
            if (value instanceof JSONObject || value instanceof JSONArray) {
                return value.toString();
            }
            if (value instanceof String) {
                return JSONObject.quote((String) value);
            }
            if (value instanceof Number || value instanceof Boolean) {
                return String.valueOf(value);
            }
            return "null";
        } catch (JSONException e) {
            return JSONObject.quote(json);
        }
    }

    @Override
    protected void onPageReady() {
        final MomentDao momentDao = GuideAtHandApplication.getInstance().getRegistrableSingleton(MomentDao.class);

        final String indexId = getIntent().getStringExtra("id");

        // A missing or non-numeric id throws here, before the page script is called.
        final int index = Integer.parseInt(indexId);

        final POI poi = momentDao.getMoment(index);

        // The phone id is quoted as a string, and the index is inserted as a bare number.
        webView.loadUrl("javascript: initKetosz(" + JSONObject.quote(String.valueOf(GuideAtHandApplication.getInstance().getRegistrableSingleton(LicenseManager.class).getPhoneId())) + ", " + index + ", " + toScriptLiteral(poi.getDescription()) + ")");
    }
}
