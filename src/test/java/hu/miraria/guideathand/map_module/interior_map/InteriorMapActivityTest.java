package hu.miraria.guideathand.map_module.interior_map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jwetherell.quick_response_code.CaptureActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hu.miraria.guideathand.AppLauncher;
import hu.miraria.guideathand.MapScreens;
import hu.miraria.guideathand.poi_module.POIViewActivity;
import hu.miraria.guideathand.poi_module.model.POI;
import hu.miraria.infoathand_csit.R;
import stubs.server.StubServer;

/**
 * The interior map: opened from the page of a place that has one (the Museum of Fine Arts, map 1 of the
 * sample content), its floors, a tap on a place, and the QR code scan that opens a place's page.
 */
@RunWith(RobolectricTestRunner.class)
public class InteriorMapActivityTest {

	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void opensOnThePlacesFloorChangesFloorsAndShowsATappedPlace() throws Exception {
		AppLauncher app = openFromPlace();
		Activity map = app.top();

		assertEquals("Ground floor", text(map, R.id.interior_map_layer_name));
		assertEquals("Museum of Fine Arts", text(map, R.id.extra_poi_box_title));
		map.findViewById(R.id.interior_map_inc_layer).performClick();
		assertEquals("First floor", text(map, R.id.interior_map_layer_name));

		// At zoom 1 the floor plan (one tile) starts at the view's corner: the place at x 600, y 400 of zoom 3
		// shows at 150, 100.
		MapScreens.tap(map.findViewById(R.id.interior_map_map), 150, 100);
		assertEquals("Egyptian collection", text(map, R.id.extra_poi_box_title));
		assertTrue(map.findViewById(R.id.audio_control_container).isShown());
		map.findViewById(R.id.audio_control_close).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(map.findViewById(R.id.audio_control_container).isShown());
		assertFalse(map.findViewById(R.id.extra_poi_box_container).isShown());
		map.findViewById(R.id.interior_map_dec_layer).performClick();
		assertEquals("Ground floor", text(map, R.id.interior_map_layer_name));
	}

	@Test
	public void scannedQrCodeOpensThePlaceItNames() throws Exception {
		AppLauncher app = openFromPlace();
		BitMatrix code = new QRCodeWriter().encode("MFA-106", BarcodeFormat.QR_CODE, 200, 200);
		Bitmap frame = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 200; x++) {
			for (int y = 0; y < 200; y++) {
				frame.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
			}
		}
		CaptureActivity.setCameraFrame(frame);

		app.top().findViewById(R.id.interior_map_qr).performClick();
		app.follow(60000);

		assertEquals(CaptureActivity.class.getName(), app.screens.get(app.screens.size() - 2));
		assertEquals(POIViewActivity.class, app.top().getClass());
		assertEquals("Egyptian collection", ((POI) app.top().getIntent().getSerializableExtra("poi")).getTitle());
	}

	/** The app's start, the page of the Museum of Fine Arts, its interior map button. */
	private static AppLauncher openFromPlace() throws Exception {
		AppLauncher app = AppLauncher.toMainScreen();
		app.navigate("guideathand://goto_poi?id=102");
		app.follow(60000);
		View button = app.top().findViewById(R.id.poiview_interior_map);
		assertEquals("Show on the floor plan", text(app.top(), R.id.poiview_interior_map_text));
		button.performClick();
		app.follow(60000);
		assertEquals(InteriorMapActivity.class, app.top().getClass());
		return app;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
