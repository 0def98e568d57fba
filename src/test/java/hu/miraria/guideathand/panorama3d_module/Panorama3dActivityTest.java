package hu.miraria.guideathand.panorama3d_module;

import static hu.miraria.guideathand.poi_module.PoiScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import hu.miraria.guideathand.AppLauncher;
import hu.miraria.guideathand.MainActivity;
import hu.miraria.guideathand.poi_module.POICategoryListActivity;
import hu.miraria.guideathand.poi_module.model.POI;
import hu.miraria.guideathand.tour_module.Tours;
import hu.miraria.infoathand_csit.R;
import stubs.server.StubServer;

/**
 * The 3D panorama of the sample walk's castle: its cube faces from KTX files, turned by a drag, a hotspot's
 * place opened by a tap. The device's GL thread never gets a surface here, so the test draws the frames
 * that it would draw, on a GL that keeps what it is given.
 */
@RunWith(RobolectricTestRunner.class)
public class Panorama3dActivityTest {

	private GLSurfaceView view;
	private GLSurfaceView.Renderer renderer;
	private final List<String> uploads = new ArrayList<String>();
	private GL10 gl;

	@Before
	public void openTheCastleFromTheDownloadedWalk() throws Exception {
		// The walk's download brings its places and the castle's panorama; the places list then lists them as sights.
		AppLauncher launcher = Tours.tourPage();
		Tours.tap(launcher, R.id.tourview_download);
		while (!(launcher.top() instanceof MainActivity)) {
			launcher.act(() -> launcher.top().finish());
		}
		launcher.click("guideathand://goto_places");
		tapRow(next(POICategoryListActivity.class), R.id.poi_category_list_category_list, "Sights");
		tapRow(next(POICategoryListActivity.class), R.id.poi_category_list_category_list, "Buda Castle");
		Panorama3dActivity panorama = next(Panorama3dActivity.class);
		view = (GLSurfaceView) ((ViewGroup) panorama.findViewById(R.id.panorama3d_container)).getChildAt(0);
		renderer = ReflectionHelpers.getField(view, "mRenderer");
		gl = (GL10) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { GL11.class }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "glGenTextures":
				for (int i = 0; i < (int) args[0]; i++) {
					((int[]) args[1])[i] = i + 1;
				}
				break;
			case "glGetIntegerv":
				int[] values = (int) args[0] == GL11.GL_VIEWPORT ? new int[] { 0, 0, 320, 400 } : new int[] { 2048 };
				System.arraycopy(values, 0, (int[]) args[1], 0, values.length);
				break;
			case "glCompressedTexImage2D":
				uploads.add("level " + args[1] + " " + Integer.toHexString((int) args[2]) + " " + args[3] + "x" + args[4] + " " + args[6] + " bytes, first " + (((ByteBuffer) args[7]).get(0) & 0xFF));
				break;
			}
			return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
		});
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 320, 400);
	}

	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void theCubeLoadsItsKtxFacesAndATapOnAHotspotOpensItsPlace() throws Exception {
		// Six faces, each its own file of three ETC1 mipmap levels (the sample's bytes count from face * 40 + level * 8).
		List<String> faces = new ArrayList<String>();
		for (int face = 0; face < 6; face++) {
			for (int level = 0; level < 3; level++) {
				faces.add("level " + level + " 8d64 " + (4 >> level) + "x" + (4 >> level) + " 8 bytes, first " + (face * 40 + level * 8));
			}
		}
		assertEquals(faces, uploads);
		// The hotspot straight ahead (to Fisherman's Bastion) covers the middle of the screen.
		tap(160, 200);
		assertEquals(202, openedPlace());
	}

	@Test
	public void aTapOpensOnlyAHotspotUnderItAndInFrontOfTheViewer() throws Exception {
		tap(40, 40);
		assertEquals(-1, openedPlace());
		// A drag turns the view round: at 80 degrees of view a pixel turns 0.056 * 80 / 45 degrees.
		touch(MotionEvent.ACTION_DOWN, 0, 200);
		touch(MotionEvent.ACTION_MOVE, 180 / (0.056f * 80 / 45), 200);
		touch(MotionEvent.ACTION_UP, 180 / (0.056f * 80 / 45), 200);
		// The hotspot now behind the viewer projects onto the middle too, but is not hit.
		tap(160, 200);
		assertEquals(-1, openedPlace());
		// The one that was behind (to the National Museum, 10 degrees up) is now ahead, above the middle.
		tap(160, 158);
		assertEquals(101, openedPlace());
	}

	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		renderer.onDrawFrame(gl);
		idle();
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private static int openedPlace() {
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return page == null ? -1 : ((POI) page.getSerializableExtra("poi")).getId();
	}
}
