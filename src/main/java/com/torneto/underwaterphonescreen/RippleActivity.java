/*
 * Shows a background picture under a water surface that ripples where the screen is touched and,
 * if the rain setting is on, at random spots on a timer. onCreate turns stored settings into grid
 * size, rain delay, damping and ripple size, then hands a WaterRenderer to a GLSurfaceView. Touch
 * events and the rain thread both call addRipple, which raises heights in a square of grid cells.
 * On the GL thread, onSurfaceCreated builds the mesh and texture, onSurfaceChanged sets the scale
 * and simulated cell window and then sets ready, and each onDrawFrame draws, advances the wave and
 * rewrites normals. addRipple and onDrawFrame are synchronized on the renderer, so a ripple never
 * lands midway through a step.
 */
package com.torneto.underwaterphonescreen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.torneto.underwaterphonescreen.gl.IndexedMesh;
import com.torneto.underwaterphonescreen.gl.ShaderProgram;
import com.torneto.underwaterphonescreen.gl.ShaderSourceReader;
import com.torneto.underwaterphonescreen.gl.Texture;
import com.torneto.underwaterphonescreen.gl.VertexAttributes;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class RippleActivity extends Activity implements View.OnTouchListener {
	GLSurfaceView surfaceView = null;
	WaterRenderer renderer;
	/**
	 * Ripple radius in grid cells; onCreate forces it to at least 1, so addRipple never divides by
	 * zero.
	 */
	float rippleSize = 5f;
	int gridSize = 64;
	PreferenceStore preferences;
	/**
	 * Volatile so the rain thread sees the false written by onPause.
	 */
	public volatile boolean running = true;
	Thread rainThread;
	Runnable rain;
	/**
	 * Milliseconds the rain thread sleeps between drops.
	 */
	int rainDelay = 500;
	int fpsLimit;
	int backgroundResId;
	Random random;
	/**
	 * Multiplied into each cell's velocity and height every frame; values below 1 make waves fade
	 * out.
	 */
	float damping = 0.997f;
	int screenWidth, screenHeight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Point size = new Point();
		WindowManager w = getWindowManager();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			w.getDefaultDisplay().getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
		} else {
			Display d = w.getDefaultDisplay();
			screenWidth = d.getWidth();
			screenHeight = d.getHeight();
		}
		preferences = PreferenceStore.getInstance(this);
		// With the default setting of 32 the grid is 64 by 64 cells.
		gridSize = 32 + preferences.getInt("SHARED_WATER_QUALITY", 32);
		// Default 75 gives 100 + 25 * 15 = 475 ms; a setting of 100 gives 100 ms and 0 gives 1600
		// ms.
		rainDelay = 100 + (100 - preferences.getInt("SHARED_WATER_RAIN_SENS", 75)) * 15;
		// Default 10 gives 0.965 + 40 / 1500, about 0.9917; a higher setting lowers the factor, so
		// waves die out sooner.
		damping = 0.965f + (100 - preferences.getInt("SHARED_WATER_DUMPING", 10) - 50) / 1500f;
		rippleSize = Math.max(1, preferences.getInt("SHARED_WATER_RIPPLE_SIZE", 5));
		fpsLimit = preferences.getInt("SHARED_FPS_LIMIT", 0);

		// -1 selects the user's own picture, which onSurfaceCreated loads from a stored path.
		int index = preferences.getInt("SHARED_WATER_EFFECT_BCK_INDEX", 0);
		if (index == -1) {
			backgroundResId = -1;
		} else
			backgroundResId = SettingsActivity.backgroundResIds[index];
		surfaceView = new GLSurfaceView(getApplicationContext());
		surfaceView.setEGLContextClientVersion(2);
		surfaceView.setOnTouchListener(this);
		renderer = new WaterRenderer();
		surfaceView.setRenderer(renderer);
		setContentView(surfaceView);
		if (preferences.getBoolean("SHARED_WATER_RAIN")) {
			random = new Random(System.currentTimeMillis());
			// The Runnable is kept in rain so onResume can start a fresh thread with it after
			// onPause has stopped the old one.
			rainThread = new Thread(rain = new Runnable() {

				@Override
				public void run() {
					while (running) {
						// Drops are skipped until the renderer is ready; coordinates are screen
						// pixels, which addRipple maps to cells.
						if (renderer.ready)
							renderer.addRipple(random.nextInt(screenWidth), random.nextInt(screenHeight), rippleSize);
						try {
							Thread.sleep(rainDelay);
						} catch (Exception e) {
						}
					}
				}
			});

			rainThread.start();
		}

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (surfaceView != null) {
			surfaceView.onResume();
		}
		if (rainThread != null && !rainThread.isAlive()) {
			// onPause ended the rain, so it falls again on a new thread
			running = true;
			rainThread = new Thread(rain);
			rainThread.start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (rainThread != null) {
			// Clearing running and interrupting the sleep lets the loop exit; join waits up to 2 s
			// for the thread to end before the GL view pauses.
			running = false;
			rainThread.interrupt();
			try {
				rainThread.join(2000);
			} catch (InterruptedException e) {
			}
		}
		if (surfaceView != null) {
			surfaceView.onPause();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Each listed action adds a ripple under every pointer in the event; returning true keeps
		// the gesture's later events coming to this listener.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			final int pointerCount = event.getPointerCount();
			for (int i = 0; i < pointerCount; i++) {

				if (renderer.ready)
					renderer.addRipple(event.getX(i), event.getY(i), rippleSize);
			}

		}
		return true;
	}

	final class WaterRenderer implements GLSurfaceView.Renderer {
		/**
		 * Indexed [x][y]; previousHeights is the target of each step and is swapped with heights
		 * afterwards.
		 */
		float[][] heights, previousHeights, velocities;
		FloatBuffer normalBuffer;
		ShaderProgram shaderProgram;
		IndexedMesh mesh;
		Texture texture;
		float viewWidth, viewHeight, scale[];
		/**
		 * Inclusive range of cells the wave step updates, limited by onSurfaceChanged to the part
		 * of the grid that is visible.
		 */
		int minX, maxX, minY, maxY;
		boolean ready = false;

		/**
		 * Maps a pixel to a cell by normalising, centring, dividing by scale and returning to grid
		 * units; on a 720x1280 screen x = 0 gives ((0 - 0.5) / 1.78 + 0.5) * 64 = cell 14. The
		 * bump is a cosine bell, about 1.0001 at the centre and 0.0001 at or beyond the radius,
		 * scaled by 0.1, and loop bounds are clamped to the grid.
		 */
		public final synchronized void addRipple(float x, float y, float radius) {
			int cellRadius = (int) Math.ceil(radius);
			int cellx = (int) (((((x / viewWidth) - 0.5) / scale[0]) + 0.5) * gridSize);
			int celly = (int) (((((y / viewHeight) - 0.5) / scale[1]) + 0.5) * gridSize);
			int minY = Math.max(0, celly - cellRadius);
			int maxY = Math.min(gridSize, celly + cellRadius + 1);
			int minX = Math.max(0, cellx - cellRadius);
			int maxX = Math.min(gridSize, cellx + cellRadius + 1);

			for (int i = minY; i < maxY; i++)
				for (int j = minX; j < maxX; j++) {
					double bump = 0.5001 - Math.cos(Math.PI * Math.max(0.0f,
							1.0f - ((float) Math.hypot(j - cellx, i - celly) / radius))) * 0.5;
					heights[j][i] += bump * 0.1;
				}
		}

		@Override
		public final void onSurfaceCreated(final GL10 ignored, final EGLConfig config) {
			// New arrays on each surface creation, so any waves start again from flat.
			heights = new float[gridSize][gridSize];
			previousHeights = new float[gridSize][gridSize];
			velocities = new float[gridSize][gridSize];
			final float texRatio = 1.0f / (gridSize - 1);

			final String vertexShader = ShaderSourceReader.readRawResource(getApplicationContext(),
					R.raw.ripple_water_vs);
			final String fragShader = ShaderSourceReader.readRawResource(getApplicationContext(),
					R.raw.ripple_water_fs);
			shaderProgram = new ShaderProgram().loadVertexShader(vertexShader).loadFragmentShader(fragShader).link()
					.validate().addUniform("u_ratio").addUniform("u_image");
			// Each of the (gridSize - 1)^2 quads takes two triangles, six indices.
			mesh = new IndexedMesh(gridSize * gridSize).addAttribute(new VertexAttributes("a_position"))
					.addAttribute(new VertexAttributes("a_normal"))
					.allocateIndices((gridSize - 1) * 6 * (gridSize - 1));

			final FloatBuffer positionBuffer = mesh.findAttribute("a_position").asFloatBuffer();
			normalBuffer = mesh.findAttribute("a_normal").asFloatBuffer();
			// Vertex i * gridSize + j sits at (j, i) * texRatio, spanning 0 to 1, with z and all
			// normals starting at 0.
			for (int i = 0, num = 0; i < gridSize; i++) {
				for (int j = 0; j < gridSize; j++) {
					positionBuffer.put(num, j * texRatio);
					normalBuffer.put(num++, 0);
					positionBuffer.put(num, i * texRatio);
					normalBuffer.put(num++, 0);
					positionBuffer.put(num, 0);
					normalBuffer.put(num++, 0);
				}
			}
			positionBuffer.position(0);
			normalBuffer.position(0);
			final ShortBuffer indexes = mesh.getIndices();
			// Each quad splits along its diagonal into (i-1,j-1),(i-1,j),(i,j) and
			// (i,j),(i,j-1),(i-1,j-1).
			for (int i = 1, idx = 0; i < gridSize; i++) {
				for (int j = 1; j < gridSize; j++) {
					indexes.put(idx++, (short) ((i - 1) * gridSize + (j - 1)));
					indexes.put(idx++, (short) ((i - 1) * gridSize + j));
					indexes.put(idx++, (short) (i * gridSize + j));
					indexes.put(idx++, (short) (i * gridSize + j));
					indexes.put(idx++, (short) (i * gridSize + (j - 1)));
					indexes.put(idx++, (short) ((i - 1) * gridSize + (j - 1)));
				}
			}
			indexes.position(0);

			shaderProgram.use().bindAttributes(mesh);
			GLES20.glUseProgram(0);

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inScaled = false;
			Bitmap tmp = null;
			if (backgroundResId == -1) {
				String path = preferences.getString("SHARED_WATER_CUSTOM_BCK_PATH");
				if (path != null)
					tmp = SettingsActivity.loadBitmapFile(path);
				// Falls back to the first built-in background when no path is stored or the file
				// cannot be decoded.
				if (tmp == null) {
					// the first built-in background, also when the own picture can't be read
					tmp = BitmapFactory.decodeResource(getResources(), SettingsActivity.backgroundResIds[0], opts);
				}
			} else
				tmp = BitmapFactory.decodeResource(getResources(), backgroundResId, opts);

			int degrees = preferences.getInt("SHARED_WATER_EFFECT_BCK_ROTATION", 0);
			Matrix matrix = new Matrix();
			if (degrees != 0)
				matrix.postRotate(degrees);
			// Rotation is applied first, then a vertical flip.
			matrix.postScale(1, -1);
			Bitmap bitmap = Bitmap.createBitmap(tmp, 0, 0, tmp.getWidth(), tmp.getHeight(), matrix, true);
			// One grid cell's worth of screen height in pixels, e.g. 1280 / 63, about 20.3.
			float bitmapMargin = screenHeight * texRatio;
			float screenRatio = (float) screenWidth / screenHeight;
			int bitmapWidth = bitmap.getWidth(), bitmapHeight = bitmap.getHeight();

			// Bitmap width when its height is stretched to the 1024 texture
			int bitmapWidthNative = (int) ((bitmapWidth / (float) bitmapHeight) * 1024);
			int texWidthNative = (int) (screenRatio * 1024);
			// On 720x1280 with a 1080x1920 picture both native widths are 576, and 576 < 576 +
			// 40.6, so the picture is drawn 616 wide starting at x = 204; otherwise it keeps its
			// native width, always centred and full height.
			boolean rescale = texWidthNative < (bitmapWidthNative + bitmapMargin * 2);
			if (rescale) {
				bitmapWidth = bitmapWidthNative + (int) (bitmapMargin * 2);
			}
			Bitmap texture = Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(texture);
			canvas.drawColor(android.graphics.Color.TRANSPARENT);
			Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			if (rescale) {
				Rect dst = new Rect((1024 - bitmapWidth) / 2, 0, (1024 - bitmapWidth) / 2 + bitmapWidth, 1024);
				canvas.drawBitmap(bitmap, src, dst, null);
			} else {
				Rect dst = new Rect((1024 - bitmapWidthNative) / 2, 0, (1024 - bitmapWidthNative) / 2 + bitmapWidthNative,
						1024);
				canvas.drawBitmap(bitmap, src, dst, null);
			}
			bitmap.recycle();

			GLES20.glEnable(GLES20.GL_TEXTURE_2D);
			// this.texture is needed because the local Bitmap named texture hides the field; the
			// bitmap is recycled once uploaded.
			this.texture = new Texture().generate().bind().setLinearFilter().uploadBitmap(texture);
			texture.recycle();

			normalBuffer = mesh.findAttribute("a_normal").asFloatBuffer();
			GLES20.glClearColor(1.0f, 0.0f, 0.0f, 0.0f);
		}

		@Override
		public final void onSurfaceChanged(final GL10 ignored, final int width, final int height) {
			// Calculate the scale used to fill the window with the grid in
			// such a way that X axis and Y axis have the same scale
			float maxW = Math.max(width, height);
			// Scales the shorter axis up so both share one scale: 720x1280 gives [1.78, 1],
			// 1280x720 gives [1, 1.78].
			scale = new float[] { maxW / width, maxW / height };
			viewWidth = width;
			viewHeight = height;
			minX = 0;
			maxX = gridSize - 1;
			minY = 0;
			maxY = gridSize - 1;
			// In 1280x720, visiblePart is 0.5625, so rows run from floor(32 * 0.4375) = 14 to
			// ceil(32 * 1.5625) = 50.
			if (viewWidth > viewHeight) {

				float visiblePart = 1.0f / scale[1];
				minY = (int) Math.floor((0.5 * gridSize) * (1.0f - visiblePart));
				maxY = Math.min(gridSize - 1, (int) Math.ceil((0.5 * gridSize) * (1.0f + visiblePart)));
			} else {
				float visiblePart = 1.0f / scale[0];
				minX = (int) Math.floor((0.5 * gridSize) * (1.0f - visiblePart));
				maxX = Math.min(gridSize - 1, (int) Math.ceil((0.5 * gridSize) * (1.0f + visiblePart)));
			}
			// Set last, since addRipple and onDrawFrame need scale, view size and the cell window
			// from this method.
			ready = true;
		}

		@Override
		public final synchronized void onDrawFrame(final GL10 ignored) {
			if (ready) {
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

				// The mesh is drawn before the step, so each frame shows the heights from the
				// previous step.
				texture.activateAndBind();

				shaderProgram.use().draw(mesh)
						.setVec2Uniform("u_ratio", scale[0], scale[1])
						.setIntUniform("u_image").drawElements(mesh.getIndexCount());
				GLES20.glUseProgram(0);

				// Four-neighbour sum minus four times the cell drives velocity; at the window edge
				// the missing neighbour is the edge cell itself. New heights go into
				// previousHeights so every cell reads old values.
				for (int i = minY; i <= maxY; i++) {
					int prevY = i == minY ? minY : i - 1;
					int nextY = i == maxY ? maxY : i + 1;
					for (int j = minX; j <= maxX; j++) {
						int prevX = j == minX ? minX : j - 1;
						int nextX = j == maxX ? maxX : j + 1;
						final float vel = heights[prevX][i] + heights[nextX][i] + heights[j][prevY] + heights[j][nextY]
								- 4 * heights[j][i];
						velocities[j][i] += vel * 0.5f;
						velocities[j][i] *= damping;
						previousHeights[j][i] = heights[j][i] + 0.7f * velocities[j][i];
						previousHeights[j][i] *= damping;
					}

				}
				// The swap makes the new heights current and reuses the old array as the next
				// step's target.
				final float[][] temp = heights;
				heights = previousHeights;
				previousHeights = temp;

				// Normals are forward differences in x and y using the same i * gridSize + j
				// layout as positions; on the last row or column the difference is 0, and the
				// skipped third component stays 0 from setup.
				for (int i = 0, idx = 0; i < gridSize; i++) {
					final int ny = i == gridSize - 1 ? gridSize - 1 : i + 1;

					for (int j = 0; j < gridSize; j++) {
						final int nx = j == gridSize - 1 ? gridSize - 1 : j + 1;

						// Calculate the normal of the current vertex on the
						// fly
						normalBuffer.put(idx++, heights[nx][i] - heights[j][i]);
						normalBuffer.put(idx++, heights[j][ny] - heights[j][i]);
						idx++;
					}
				}
			}
		}
	}
}
