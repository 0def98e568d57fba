/*
 * Shows a panorama as six textured faces of a cube seen from its centre: drag looks around, pinch
 * zooms, and a tap on a hotspot opens another POI. onCreate reads panorama.json for the face file
 * prefix and the hotspot angles. It hands them to a GLSurfaceView whose renderer loads the faces
 * when the surface is created and draws only on request. The touch view writes yaw, pitch, field
 * of view and tap position into the renderer's volatile fields; each frame recomputes every
 * hotspot's screen box and tests the pending tap against it. Hotspot hits and the dismissal of the
 * progress dialog are posted back to the UI thread through the shared Handler.
 */
package hu.miraria.guideathand.panorama3d_module;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.poi_module.POIViewActivity;
import hu.miraria.guideathand.poi_module.PoiManager;
import hu.miraria.guideathand.poi_module.model.ExtraPOI;
import hu.miraria.infoathand_csit.R;

import java.io.File;
import java.io.FileInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

import ktx.KtxFile;
import ktx.KtxHeader;
import ktx.KtxTextureData;

import navigation.NavigableActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import app.settings.AppSettings;
import app.ui.HeaderButtons;
import app.ui.ResourceDecryptor;
import app.ui.ViewUtils;
import audioplayer.AudioPlayer;

public class Panorama3dActivity extends Activity implements NavigableActivity {

	/**
	 * One clickable marker from panorama.json: pitch and yaw in degrees place it around the
	 * viewer. Each frame, onDrawFrame fills left, right, top and bottom in window pixels with y
	 * counted from the bottom, and depth as eye-space z, for the tap test.
	 */
	private class Hotspot {
		public double pitch;
		public double yaw;
		public int targetPanoramaId;
		public double left;
		public double bottom;
		public double right;
		public double top;
		public double depth;

		public Hotspot(double pitch, double yaw, int targetPanoramaId) {
			super();
			this.pitch = pitch;
			this.yaw = yaw;
			this.targetPanoramaId = targetPanoramaId;
		}

	}

	private ExtraPOI poi;
	private PanoramaRenderer renderer;
	private ProgressDialog progressDialog;
	private float degreesPerPixel;
	/**
	 * Field-of-view bounds in degrees, enforced by setFov.
	 */
	private float minFov = 5;
	private float maxFov = 120;
	/**
	 * Give the aspect ratio until onSurfaceChanged replaces them with the real surface size.
	 */
	private float screenWidth = 320;
	private float screenHeight = 400;
	/**
	 * Created with the activity on the UI thread, so runnables posted to it from the GL thread run
	 * there.
	 */
	private Handler handler = new Handler();
	/**
	 * Filled once in onCreate and read on the GL thread every frame.
	 */
	private List<Hotspot> hotspots = new ArrayList<Hotspot>();

	private class PanoramaRenderer implements GLSurfaceView.Renderer {

		private CubeDrawer cube;
		private File panoramaDir;
		/**
		 * Written by the touch view on the UI thread and read by onDrawFrame on the GL thread,
		 * hence volatile. A touchX or touchY of -1 means no tap is pending.
		 */
		private volatile float fov = 80;
		private volatile float pitch;
		private volatile float yaw;
		private volatile float touchX = -1;
		private volatile float touchY = -1;
		/**
		 * Corners of a unit quad in homogeneous coordinates. Only the first three (top-left,
		 * top-right, bottom-left) are projected to get a hotspot's box.
		 */
		private float[][] quadVertices = { { -1, 1, 0, 1.0f },
				{ 1, 1, 0, 1.0f }, { -1, -1, 0, 1.0f }, { 1, -1, 0, 1.0f } };
		private int[] textureIds;
		private String filePrefix;

		public PanoramaRenderer(File panoramaDir, String filePrefix) {
			super();
			this.panoramaDir = panoramaDir;
			this.filePrefix = filePrefix;
			this.cube = new CubeDrawer();
		}

		/**
		 * Copies the floats into a direct buffer in native byte order, 4 bytes each, rewound to
		 * position 0 as the GL pointer calls need.
		 */
		private FloatBuffer createFloatBuffer(float[] bufferArr) {
			ByteBuffer bb = ByteBuffer.allocateDirect(bufferArr.length * 4);
			bb.order(ByteOrder.nativeOrder());
			FloatBuffer fb = bb.asFloatBuffer();
			fb.put(bufferArr);
			fb.position(0);
			return fb;
		}

		public float getYaw() {
			return yaw;
		}

		public float getPitch() {
			return pitch;
		}

		public float getFov() {
			return fov;
		}

		/**
		 * Loads the faces prefix0 to prefix5 into textureIds in that order, matching the
		 * textureIndex CubeDrawer uses for each face. Any exception stops the loop, leaving later
		 * faces with generated but empty textures.
		 */
		public void loadTextures(GL10 gl) {
			try {
				File[] files = {
						new File(panoramaDir, filePrefix + "0.ktx"),
						new File(panoramaDir, filePrefix + "1.ktx"),
						new File(panoramaDir, filePrefix + "2.ktx"),
						new File(panoramaDir, filePrefix + "3.ktx"),
						new File(panoramaDir, filePrefix + "4.ktx"),
						new File(panoramaDir, filePrefix + "5.ktx") };

				textureIds = new int[6];
				gl.glGenTextures(6, textureIds, 0);
				int id = 0;
                int[] maxTextureSize = new int[1];
                // Device limit on texture width, used below to drop oversized mip levels.
                gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
				for (File file : files) {
					gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[id]);
					gl.glTexParameterf(GL10.GL_TEXTURE_2D,
							GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
					gl.glTexParameterf(GL10.GL_TEXTURE_2D,
							GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
					// Wrapping
					gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
							GL11.GL_CLAMP_TO_EDGE);
					gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
							GL11.GL_CLAMP_TO_EDGE);
					// fall back to a JPEG image when the compressed texture is missing
					if (!file.exists()) {
						String absPath = file.getAbsolutePath();
						// Swaps the three-letter extension, e.g. pano3.ktx becomes pano3.jpg; the
						// endsWith test below then picks the decoder.
						String newFileName = absPath.substring(0, absPath.length() - 3)
								+ "jpg";
						file = new File(newFileName);
					}
					if (file.getAbsolutePath().endsWith("ktx")) {
						KtxFile ktx = new KtxFile();
						ktx.read(file);
						KtxHeader header = ktx.getHeader();
						KtxTextureData textureData = ktx.getTextureData();
						int w;
						int h;
						Buffer byteBuffer;
						int level = 0;
						int skipped = 0;
						for (; level < textureData.getMipmapLevelCount(); level++) {
							w = header.getPixelWidth(level);
							// Levels wider than the device limit are skipped. Smaller levels move
							// up so the first one uploaded becomes level 0.
							if (w > maxTextureSize[0]) {
								skipped++;
								continue;
							}
							h = header.getPixelHeight(level);
							// Only face 0 of each KTX file is read, since each file is one cube
							// side.
							byteBuffer = textureData.getFaceData(level, 0);
							int sizeInBytes = byteBuffer.capacity();
							// E.g. with a 2048 limit and levels 4096, 2048, 1024: the first is
							// skipped, 2048 goes to level 0 and 1024 to level 1.
							gl.glCompressedTexImage2D(GL10.GL_TEXTURE_2D, level - skipped,
									header.getGlInternalFormat(), w, h, 0, sizeInBytes, byteBuffer);
						}
					} else {
						Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());

						GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
						// GL keeps its own copy after the upload, so the bitmap can be freed at
						// once.
						bmp.recycle();
					}
					id++;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void setYaw(float yaw) {
			this.yaw = yaw;
		}

		/**
		 * Values outside -90..90 are ignored rather than clamped: from 89, a step to 92 leaves
		 * pitch at 89.
		 */
		public void setPitch(float pitch) {
			if (pitch > 90 || pitch < -90)
				return;
			this.pitch = pitch;
		}

		/**
		 * Same rule as pitch, with the 5 to 120 degree range from minFov and maxFov.
		 */
		public void setFov(float fov) {
			if (fov < minFov || fov > maxFov) {
				return;
			}
			this.fov = fov;
		}

		/**
		 * Takes view pixels with y from the top; onDrawFrame flips y and consumes the tap.
		 */
		public void setTouch(float x, float y) {
			this.touchX = x;
			this.touchY = y;
		}

		/**
		 * Each frame rebuilds the projection from the current fov and turns the cube by pitch,
		 * then yaw. It then recomputes the hotspot boxes and handles the pending tap, if any.
		 */
		public void onDrawFrame(GL10 gl) {
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			// Near 0.1 and far 100 keep the whole cube inside the frustum; its corners lie about
			// 1.73 units from the eye.
			GLU.gluPerspective(gl, fov, screenWidth / screenHeight, 0.1f,
					100.0f);

			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();

			// Clears the screen and depth buffer.
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
			// Draw our scene.
			gl.glRotatef(pitch, 1, 0, 0);
			gl.glRotatef(yaw, 0, 1, 0);
			cube.draw(gl);

			// The same pitch, yaw and perspective are rebuilt with android.opengl.Matrix, so
			// gluProject maps hotspots exactly as the cube was drawn.
			int[] viewport = new int[4];
			float[] modelview = new float[16];
			float[] projection = new float[16];
			GL11 gl11 = (GL11) gl;
			gl11.glGetIntegerv(GL11.GL_VIEWPORT, viewport, 0);
			Matrix.setIdentityM(modelview, 0);
			Matrix.rotateM(modelview, 0, pitch, 1, 0, 0);
			Matrix.rotateM(modelview, 0, yaw, 0, 1, 0);
			Matrix.setIdentityM(projection, 0);
			Matrix.perspectiveM(projection, 0, fov, screenWidth / screenHeight,
					0.1f, 100f);
			for (Hotspot hotspot : hotspots) {
				float[] modelM = new float[16];
				Matrix.setIdentityM(modelM, 0);
				// Turns by -yaw and pitch, pushes the quad 0.95 units out (just inside the faces
				// at distance 1) and shrinks it to 0.08 units across.
				Matrix.rotateM(modelM, 0, (float) -hotspot.yaw, 0, 1, 0);
				Matrix.rotateM(modelM, 0, (float) hotspot.pitch, 1, 0, 0);
				Matrix.translateM(modelM, 0, 0, 0, -0.95f);
				Matrix.scaleM(modelM, 0, 0.04f, 0.04f, 1);
				float[][] quadPointsVertices = new float[3][];
				float[][] quadPointsScreen = new float[3][];
				for (int i = 0; i < 3; i++) {
					quadPointsVertices[i] = new float[4];
					Matrix.multiplyMV(quadPointsVertices[i], 0, modelM, 0,
							quadVertices[i], 0);
					quadPointsScreen[i] = new float[4];
					GLU.gluProject(quadPointsVertices[i][0],
							quadPointsVertices[i][1], quadPointsVertices[i][2],
							modelview, 0, projection, 0, viewport, 0,
							quadPointsScreen[i], 0);
				}
				// gluProject's y grows upward. Corners 0 and 1 give left and right x. Corner 2
				// (model y -1) gives the lower y, stored as top; corner 0 gives the upper y,
				// stored as bottom.
				double left = quadPointsScreen[0][0];
				double right = quadPointsScreen[1][0];
				double top = quadPointsScreen[2][1];
				double bottom = quadPointsScreen[0][1];
				float[] distanceVector = new float[4];
				Matrix.multiplyMV(distanceVector, 0, modelview, 0,
						quadPointsVertices[0], 0);
				hotspot.left = left;
				hotspot.right = right;
				hotspot.top = top;
				hotspot.bottom = bottom;
				// Eye-space z of corner 0. The tap test requires it to be negative, i.e. in front
				// of the viewer, so a marker behind the camera cannot be hit.
				hotspot.depth = distanceVector[2];
			}
			float[] touchPosition = new float[4];
			float[] floatBuffer = new float[1];
			gl11.glReadPixels((int) touchX, (int) (viewport[3] - touchY), 1, 1,
					GL11ExtensionPack.GL_DEPTH_COMPONENT, GL11.GL_FLOAT,
					FloatBuffer.wrap(floatBuffer));
			GLU.gluUnProject(touchX, viewport[3] - touchY, floatBuffer[0],
					modelview, 0, projection, 0, viewport, 0, touchPosition, 0);
			// Skipped while no tap is pending. touchY is flipped to a bottom origin to match the
			// boxes: a tap at y 100 on an 800-pixel-high viewport becomes 700.
			if (touchX > -1 && touchY > -1) {
				touchY = viewport[3] - touchY;
				for (Hotspot spot : hotspots) {
					if (spot.left < touchX && spot.right > touchX
							&& spot.top < touchY && spot.bottom > touchY
							&& spot.depth < 0) {
						final ExtraPOI poi = GuideAtHandApplication
								.getInstance()
								.getRegistrableSingleton(PoiManager.class).getExtraPoiById(spot.targetPanoramaId);
						if (poi != null) {
							// Opened on the UI thread, not on the GL thread that draws this frame.
							handler.post(new Runnable() {
								public void run() {
									hu.miraria.guideathand.poi_module.POIViewActivity.openPoi(poi,  Panorama3dActivity.this);
								}
							});
						}

					}
				}

			}
			// Cleared after each frame so a tap is handled once, even when later frames are drawn
			// for drags.
			touchX = -1;
			touchY = -1;
			gl.glLoadIdentity();

		}

		public void onSurfaceChanged(GL10 gl, int width, int height) {
			gl.glViewport(0, 0, width, height);
			// Stores the real size, so later frames use width over height as the aspect ratio.
			degreesPerPixel = 90.0f / width;
			screenWidth = width;
			screenHeight = height;
		}

		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			gl.glClearColor(0, 0, 0, 0.5f);
			gl.glClearDepthf(1.0f);
			gl.glEnable(GL10.GL_DEPTH_TEST);
			gl.glDepthFunc(GL10.GL_LEQUAL);

			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glShadeModel(GL10.GL_SMOOTH);
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
			// Textures load here, on the GL thread with a current context. Only then is the
			// progress dialog from onCreate dismissed on the UI thread.
			loadTextures(gl);
			handler.post(new Runnable() {

				public void run() {
					try {
						progressDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
		}

		/**
		 * Draws six faces around the origin as triangle strips, each bound to its own texture,
		 * with clockwise front faces.
		 */
		private class CubeDrawer {
			public void draw(GL10 gl) {
				gl.glFrontFace(GL10.GL_CW);

				gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
				gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

				drawFace(gl, new float[] { -1.0f, -1.0f, -1.0f, -1.0f, 1.0f,
						-1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, -1.0f }, new float[] {
						0.0f, 1.0f,
						0.0f, 0.0f,
						1.0f, 1.0f,
						1.0f, 0.0f }, 0);

				drawFace(gl, new float[] { 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, -1.0f,
						1.0f, -1.0f, 1.0f, 1.0f, 1.0f, 1.0f }, new float[] { 0.0f,
						1.0f,
						0.0f, 0.0f,
						1.0f, 1.0f,
						1.0f, 0.0f }, 1);

				drawFace(gl, new float[] { -1.0f, -1.0f, 1.0f, 1.0f, -1.0f, 1.0f,
						-1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f }, new float[] { 1.0f,
						1.0f,
						0.0f, 1.0f,
						1.0f, 0.0f,
						0.0f, 0.0f }, 2);

				drawFace(gl, new float[] { -1.0f, -1.0f, -1.0f, -1.0f, -1.0f,
						1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f },
						new float[] { 1.0f,
								1.0f,
								0.0f, 1.0f,
								1.0f, 0.0f,
								0.0f, 0.0f }, 3);

				drawFace(gl, new float[] { -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f,
						1.0f, 1.0f, -1.0f, 1.0f, 1.0f, 1.0f }, new float[] { 0.0f,
						1.0f,
						0.0f, 0.0f,
						1.0f, 1.0f,
						1.0f, 0.0f }, 4);

				drawFace(gl, new float[] { -1.0f, -1.0f, -1.0f, 1.0f, -1.0f, -1.0f,
						-1.0f, -1.0f, 1.0f, 1.0f, -1.0f, 1.0f }, new float[] { 0.0f,
						0.0f,
						1.0f, 0.0f,
						0.0f, 1.0f,
						1.0f, 1.0f }, 5);

				gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
				gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			}

			/**
			 * Binds one face texture and draws its four vertices as a two-triangle strip; the
			 * buffers are rebuilt on every call.
			 */
			private void drawFace(GL10 gl, float[] vertices,
					float[] textureCoordinates, int textureIndex) {
				gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[textureIndex]);
				gl.glVertexPointer(3, GL10.GL_FLOAT, 0,
						createFloatBuffer(vertices));
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, createFloatBuffer(textureCoordinates));
				gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			}
		}
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	@Override
	public void goBack() {
		((GuideAtHandApplication) getApplication())
				.getRegistrableSingleton(AudioPlayer.class).stopPlayback();
		finish();
	}

	/**
	 * Turns gestures into renderer updates. A short press is a tap, a one-finger drag turns the
	 * view, and two fingers more than 50 pixels apart zoom.
	 */
	private class PanoramaTouchView extends GLSurfaceView {
		private float downX, downY;
		/*
		 * only in pinch event: it is the initial distance of two fingers in a
		 * pinch event
		 */
		private float pinchDist;
		/**
		 * Previous event's position. It is -1 after a pinch event, so the next drag step does not
		 * jump.
		 */
		private float lastX;
		private float lastY;

		public PanoramaTouchView(Context context) {
			super(context);
		}

		@SuppressLint("NewApi")
		private float spacing(MotionEvent event) {
			try {
				if (event.getPointerCount() < 2)
					return 0;
				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				return (float) Math.sqrt(x * x + y * y);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			float x = e.getX();
			float y = e.getY();
			float dist = spacing(e);
			switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = x;
				downY = y;
				break;
			case MotionEvent.ACTION_UP:
				// A release within 50 pixels of the press on both axes counts as a tap and goes to
				// the renderer.
				if (Math.abs(x - downX) < 50 && Math.abs(y - downY) < 50) {
					Log.i("h", Double.toString(getHeight()));
					renderer.setTouch(x, y);
					requestRender();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = x - lastX;
				float dy = y - lastY;

				// pinch zoom
				if (dist > 50.0f && screenHeight > 0) {
					// Fov shrinks by the growth in finger spacing since the last event: spacing
					// going from 200 to 210 pixels zooms in by 10 degrees, if the result stays in
					// range.
					float d = dist - pinchDist;
					renderer.setFov(renderer.getFov() - d);
				} else if (lastX > -1 && lastY > -1) {
					// A drag turns 0.056 degrees per pixel at fov 45, scaled with fov: at fov 90,
					// a 100-pixel drag turns 11.2 degrees.
					renderer.setYaw(renderer.getYaw() - dx * 0.056f
							* (renderer.getFov() / 45));
					renderer.setPitch(renderer.getPitch() - dy * 0.056f
							* (renderer.getFov() / 45));
				}
				// Needed because the view draws only on request.
				requestRender();

				break;
			}
			// pinchDist is updated on every two-finger event, so zoom follows the change per event
			// rather than from the gesture's start.
			if (dist > 50.0f && screenHeight > 0) {
				pinchDist = dist;
				lastX = -1;
				lastY = -1;
			} else {
				lastX = x;
				lastY = y;
			}

			return true;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Needs a "poi" extra. Content lives under walksDir/walkId/panorama3d/poiId.
		poi = (ExtraPOI) getIntent().getExtras().get("poi");
		File panoramaDir = new File(AppSettings.walksDir + "/" + poi.getWalkId() + "/"
				+ "panorama3d" + "/" + poi.getId());
		File infoFile = new File(panoramaDir, "panorama.json");
		String filePrefix = null;
		try {
			String s = new String(ResourceDecryptor.readAllBytes(new FileInputStream(
					infoFile)));

			JSONObject jsonObject;
			JSONArray array = null;
			jsonObject = new JSONObject(s);
			// Each hotspotDataArr entry gives v as pitch, h as yaw and a target POI id. A missing
			// h throws and ends the loop, keeping the hotspots added so far; if reading fails,
			// filePrefix stays null.
			filePrefix = jsonObject.optString("fileNamePrefix");
			array = jsonObject.optJSONArray("hotspotDataArr");
			for (int i = 0; i < array.length(); i++) {
				JSONObject hotspotJson = array.optJSONObject(i);
				hotspots.add(new Hotspot(hotspotJson.optDouble("v"),
						hotspotJson.getDouble("h"),
						hotspotJson.optInt("userDefinedTargetPanoramaID")));
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// Stays up until onSurfaceCreated has loaded the textures.
		progressDialog = ProgressDialog.show(this, "", "Processing ...");

		renderer = new PanoramaRenderer(panoramaDir, filePrefix);
		GLSurfaceView view = new PanoramaTouchView(this);

		view.setRenderer(renderer);
		// Frames are drawn only when the touch view calls requestRender.
		view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		// Landscape shows the panorama alone. Portrait wraps it in a layout with a back header and
		// an info button that opens the POI details.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(view);
		} else {
			setContentView(ViewUtils.inflateScaled(this, R.layout.panorama3d_activity));
			((FrameLayout) findViewById(R.id.panorama3d_container))
					.addView(view);
			HeaderButtons.showBackHeader(this);
			findViewById(R.id.panorama3d_info).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View view) {
							POIViewActivity.openPoiDetails(poi,
									Panorama3dActivity.this, null, false);
						}
					});

		}

	}

}
