/*
 * Runs a live wallpaper that shows a background picture through a rippling water surface,
 * simulated as heights on a square grid. Each engine owns a GL view drawing into the wallpaper's
 * own surface, a renderer that keeps the simulation, mesh and texture, and a thread that adds
 * random drops while rain is on. Touch events and the rain thread both call addDrop, which shares
 * the renderer's lock with onDrawFrame and applySettings, so grid arrays are not replaced in the
 * middle of a step. Settings sit in the outer service's fields; onCreate reads them first, and
 * they are read again on the GL thread each time the wallpaper becomes visible.
 */
package com.torneto.underwaterphonescreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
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

public class GLWallpaperService extends WallpaperService {

    PreferenceStore settings;
    Random random;

    int screenWidth, screenHeight;
    /**
     * Points per side of the grid; onCreate replaces it with the stored quality plus 32, so a
     * stored 32 gives 64.
     */
    int gridSize = 64;
    /**
     * A value of -1 means the picture comes from a custom file path in settings instead of a
     * built-in resource.
     */
    int backgroundResId;
    /**
     * applySettings sets it to 0.965 + (50 - s) / 1500 for the stored setting s, so the default 10
     * gives about 0.9917.
     */
    float damping = 0.997f; // 1.0 == no damping
    int fpsLimit;
    float rippleRadius = 5f;
    /**
     * applySettings sets it to (100 - sensitivity) * 15 + 100, so the default sensitivity 75 gives
     * 475 ms between drops.
     */
    int rainDelayMs = 500;

    /**
     * Static, so every engine of every service instance in the process gets the next id.
     */
    static int engineCount = 0;

    @Override
    public Engine onCreateEngine() {

        // per Engine
        return new WaterEngine(GLWallpaperService.this, engineCount++);
    }

    /**
     * One wallpaper instance: wires a GL view and renderer to this engine's surface, forwards
     * touches as drops, and runs the rain thread until onDestroy.
     */
    private final class WaterEngine extends Engine {

        private EngineGlView glView;
        RippleRenderer renderer;
        Thread loopThread;
        boolean raining = false;
        public volatile boolean running = true;

        private Context context;
        private int engineId;

        public WaterEngine (Context context, int ID){
            super();
            this.engineId = ID;
            this.context = context;
        }

        /**
         * getHolder returns the engine's surface holder, so GLSurfaceView renders into the
         * wallpaper surface and not a window of its own; detachFromWindow exposes the protected
         * detach hook so onDestroy can end the view's rendering.
         */
        final class EngineGlView extends GLSurfaceView {

            EngineGlView(Context context){
                super(context);
            }

            public final SurfaceHolder getHolder() {
                return WaterEngine.this.getSurfaceHolder();
            }

            public final void detachFromWindow() {
                super.onDetachedFromWindow();
            }
        }

        @Override
        public final void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            setTouchEventsEnabled(true);

            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            Point size = new Point();
            // Older platforms read the size from the Display getters; newer ones fill the Point.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            {
                Display display = windowManager.getDefaultDisplay();
                screenWidth = display.getWidth();
                screenHeight = display.getHeight();
            }
            else
            {
                windowManager.getDefaultDisplay().getSize(size);
                screenWidth = size.x;
                screenHeight = size.y;
            }

            settings = PreferenceStore.getInstance(context);
            // init settings
            gridSize = settings.getInt("SHARED_WATER_QUALITY", 32) + 32;
            int bckId = settings.getInt("SHARED_WATER_EFFECT_BCK_INDEX", 0);
            // -1 is kept as the custom-picture marker; any other stored value is an index into
            // SettingsActivity.backgroundResIds.
            backgroundResId = bckId == -1 ? -1 : SettingsActivity.backgroundResIds[bckId];

            glView = new EngineGlView(GLWallpaperService.this);
            // Must come before setRenderer, which starts the GL thread with an OpenGL ES 2.0
            // context.
            glView.setEGLContextClientVersion(2);
            renderer = new RippleRenderer(engineId); // engine id
            glView.setRenderer(renderer);
            random = new Random(System.currentTimeMillis());
            running = true;
            // Rain loop: while running, and only when the renderer reports ready and rain is on,
            // it adds one drop at a random pixel inside the screen size, then sleeps rainDelayMs.
            loopThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    while (running){
                        if (renderer != null){

                            if (renderer.ready) {
                                if (raining)
                                    renderer.addDrop(random.nextInt(screenWidth), random.nextInt(screenHeight), rippleRadius);
                            }
                            // An interrupt from onDestroy cuts the sleep short, so the loop sees
                            // running == false at once instead of after a full delay.
                            try {
                                Thread.sleep(rainDelayMs);
                            }
                            catch(Exception e){}
                        }
                    }
                }
            });
            loopThread.start();
        }

        @Override
        public final void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            if(visible){
                // re-read settings, on the GL thread that draws with them
                glView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        renderer.applySettings();
                    }
                });
                raining = settings.getBoolean("SHARED_WATER_RAIN");
                glView.onResume();
            }
            else{
                // Stops rendering while hidden; the rain thread is not paused.
                glView.onPause();
            }
        }

        @Override
        public final void onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // One drop per pointer at its pixel position, for down, move and up alike; any
                // other action adds nothing.
                for (int i = 0, pointerCount = event.getPointerCount(); i < pointerCount; i++) {
                    if (renderer.ready)
                        renderer.addDrop(event.getX(i), event.getY(i), rippleRadius);
                }
                break;
            default:
            }
        }

        @Override
        public final void onDestroy() {
            super.onDestroy();

            // Ends the GL view's rendering before the rain thread is stopped.
            glView.detachFromWindow();

            // destroy thread
            if (loopThread != null) {
                // Clearing the flag ends the loop; the interrupt wakes the sleep; join waits at
                // most 2 seconds for the thread to finish.
                running = false;
                loopThread.interrupt();
                try {
                    loopThread.join(2000);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Keeps three grid arrays, the mesh and the texture on the GL thread; onSurfaceCreated builds
     * them, onSurfaceChanged sets the view ratio and visible bounds and sets ready, and
     * onDrawFrame draws then advances one simulation step.
     */
    final class RippleRenderer implements GLSurfaceView.Renderer {

        FloatBuffer normalBuffer;
        ShaderProgram program;
        Texture texture;
        IndexedMesh mesh;

        /**
         * Indexed as [column][row], that is [x][y]; each step writes the new heights into
         * prevHeights and then swaps the two arrays.
         */
        float[][] heights, prevHeights, velocities;
        float viewWidth, viewHeight;
        /**
         * max(width, height) divided by width and by height, so one entry is 1 and the other is at
         * least 1.
         */
        float[] ratio;
        /**
         * Inclusive grid range the simulation steps, limited to the part of the square grid that
         * the view shows.
         */
        int minX, maxX, minY, maxY;

        int engineId;

        /**
         * Stays false until onSurfaceChanged, and is cleared while applySettings rebuilds;
         * addDrop's callers and onDrawFrame check it first.
         */
        boolean ready = false;

        public RippleRenderer(int ID) {
            engineId = ID;
        }

        /**
         * Lays gridSize x gridSize vertices over the unit square, row by row, three floats each
         * with z and normals at zero, then two triangles per cell; for gridSize 64 that is 4096
         * vertices and 63 * 63 * 6 = 23814 indices. Indices are cast to short, so gridSize *
         * gridSize - 1 must not exceed 32767.
         */
        private void buildGrid(float spacing){
            mesh = new IndexedMesh(gridSize * gridSize)
                    .addAttribute(new VertexAttributes("a_position"))
                    .addAttribute(new VertexAttributes("a_normal"))
                    .allocateIndices((gridSize - 1) * 6 * (gridSize - 1));

            FloatBuffer vertexBuffer = mesh.findAttribute("a_position").asFloatBuffer();
            FloatBuffer normals = mesh.findAttribute("a_normal").asFloatBuffer();

            // vertices
            int vIndex = 0;
            for (int i = 0; i < gridSize; i++) {
                for (int j = 0; j < gridSize; j++) {
                    final float x = j * spacing, y = i * spacing;
                    vertexBuffer.put(vIndex, x);
                    normals.put(vIndex, 0f);
                    vIndex++;

                    vertexBuffer.put(vIndex, y);
                    normals.put(vIndex, 0f);
                    vIndex++;

                    vertexBuffer.put(vIndex, 0f);
                    normals.put(vIndex, 0f);
                    vIndex++;
                }
            }
            vertexBuffer.position(0);
            normals.position(0);

            // indices
            int index = 0;
            ShortBuffer indexBuffer = mesh.getIndices();
            for (int i = 1; i < gridSize; i++) {
                for (int j = 1; j < gridSize; j++) {
                    // two triangles sharing a square
                    indexBuffer.put(index++, (short) ((j - 1) + gridSize * (i - 1)));
                    indexBuffer.put(index++, (short) (j + gridSize * (i - 1)));
                    indexBuffer.put(index++, (short) (j + gridSize * i));
                    indexBuffer.put(index++, (short) (j + gridSize * i));
                    indexBuffer.put(index++, (short) ((j - 1) + gridSize * i));
                    indexBuffer.put(index++, (short) ((j - 1) + gridSize * (i - 1)));
                }
            }
            indexBuffer.position(0);

            // Binds the attributes while the program is in use, then unbinds it.
            program.use().bindAttributes(mesh);
            GLES20.glUseProgram(0);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;

            Bitmap image = null;

            // A custom path that is missing or can't be decoded falls back to the first built-in
            // background.
            if (backgroundResId == -1) {
                String path = settings.getString("SHARED_WATER_CUSTOM_BCK_PATH");
                if (path != null)
                    image = SettingsActivity.loadBitmapFile(path);
                if (image == null) {
                    // default background, also when the own picture can't be read
                    image = BitmapFactory.decodeResource(GLWallpaperService.this.getResources(), SettingsActivity.backgroundResIds[0], options);
                }
            } else {
                image = BitmapFactory.decodeResource(GLWallpaperService.this.getResources(), backgroundResId, options);
            }

            int rotation = settings.getInt("SHARED_WATER_EFFECT_BCK_ROTATION", 0);
            Matrix matrix = new Matrix();
            if (rotation!= 0)
                matrix.postRotate(rotation);
            // Applied after the rotation, so the picture is rotated first and then mirrored top to
            // bottom.
            matrix.postScale(1, -1); // flip vertically
            Bitmap rotatedImage = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
            // One grid cell's height in screen pixels, for example 1920 / 63 ≈ 30.5 at gridSize
            // 64.
            float pad = 1f / (gridSize - 1) * screenHeight;
            float aspect = (float)screenWidth/screenHeight;
            int maxSize = 1024;
            int iWidth = rotatedImage.getWidth(), iHeight = rotatedImage.getHeight();
            // Width of the picture once its height is scaled to 1024. For a 1080x1920 picture on a
            // 1080x1920 screen, w = 576; since 576 < 576 + 61, w grows to 637, drawn from x = 193
            // to 830 over the full height.
            int w = (int) (maxSize * (iWidth / (float)iHeight));
            if ((int)(aspect * maxSize) < w + pad * 2)
                w += (int) (pad * 2);

            // A transparent 1024x1024 square; the picture is drawn centered horizontally and
            // stretched to the full height.
            Bitmap paddedImage = Bitmap.createBitmap(maxSize, maxSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(paddedImage);
            canvas.drawColor(Color.TRANSPARENT);
            canvas.drawBitmap(rotatedImage,
                    new Rect(0, 0, iWidth, iHeight),
                    new Rect((maxSize - w) / 2, 0 , w + ((maxSize - w) / 2), maxSize),
                    null);

            rotatedImage.recycle();
            image = paddedImage;

            GLES20.glEnable(GLES20.GL_TEXTURE_2D);
            // Texture is made from the padded square; the bitmap is recycled right after the
            // upload.
            texture = new Texture().generate().bind().setLinearFilter().uploadBitmap(image);
            image.recycle();
            normalBuffer = mesh.findAttribute("a_normal").asFloatBuffer();
            GLES20.glClearColor(1.0f, 0, 0, 0);
        }

        /**
         * Derives rain delay, ripple radius, damping and frame limit from settings, and rebuilds
         * the arrays, mesh and texture only when the grid size or background differs from what is
         * loaded.
         */
        public synchronized void applySettings() {
            rainDelayMs = (100 - settings.getInt("SHARED_WATER_RAIN_SENS", 75)) * 15 + 100;
            // At least 1, so the division by radius in addDrop never divides by zero.
            rippleRadius = Math.max(1, settings.getInt("SHARED_WATER_RIPPLE_SIZE", 5));
            damping = 0.965f + (100 - settings.getInt("SHARED_WATER_DUMPING", 10) - 50 ) / 1500f;
            fpsLimit = settings.getInt("SHARED_FPS_LIMIT", 0);

            int cGridSize = settings.getInt("SHARED_WATER_QUALITY", 32) + 32;
            int cBckId =  settings.getInt("SHARED_WATER_EFFECT_BCK_INDEX", 0);
            int cBackgroundResId =  cBckId == -1 ? -1 : SettingsActivity.backgroundResIds[cBckId];

            if (cGridSize != gridSize || cBackgroundResId != backgroundResId) {

                ready = false;
                gridSize= cGridSize;
                backgroundResId =  cBackgroundResId;

                heights = new float[gridSize][gridSize];
                prevHeights = new float[gridSize][gridSize];
                velocities = new float[gridSize][gridSize];
                final float spacing = 1f / (gridSize - 1);
                GLES20.glUseProgram(0);
                buildGrid(spacing);
            }
        }

        /**
         * Maps a pixel to grid cells through the view ratio: on a 1080x1920 view, ratio[0] ≈
         * 1.778, so x = 540 gives column 32 and x = 0 gives 64 * (0.5 - 0.281) ≈ column 14 at
         * gridSize 64, matching minX from onSurfaceChanged.
         */
        public synchronized void addDrop(float x, float y, float radius) {

            // convert to grid coordinates
            final int iRadius = (int) Math.ceil(radius);
            final int cx = (int)(gridSize * (0.5d + ( (x / viewWidth) - 0.5d ) / ratio[0]));
            final int cy = (int)(gridSize * (0.5d + ( (y / viewHeight) - 0.5d ) / ratio[1]));

            // Clamps the square around the drop to the grid, so drops near or past an edge touch
            // only cells that exist.
            final int y0 = Math.max(0, cy - iRadius);
            final int y1 = Math.min(gridSize, cy + iRadius + 1);

            final int x0 = Math.max(0, cx - iRadius);
            final int x1 = Math.min(gridSize, cx + iRadius + 1);

            for (int i = y0; i < y1; i++) {
                for (int j = x0; j < x1; j++) {
                    // Weight falls linearly from 1 at the center to 0 at the radius; the added
                    // height is a cosine bump, 0.10001 at the center down to 0.00001 at and beyond
                    // the radius.
                    float weight = Math.max(0, 1 - ((float) Math.hypot(j - cx, i - cy) / radius));
                    heights[j][i] += (0.5001 - Math.cos(weight * Math.PI) * 0.5) * 0.1;
                }
            }
        }

        /**
         * Runs for each new GL context, so the arrays, shader program, mesh and texture are all
         * made afresh from the current gridSize.
         */
        @Override
        public final void onSurfaceCreated(GL10 gl, EGLConfig config) {

            // reset initial settings
            heights = new float[gridSize][gridSize];
            prevHeights = new float[gridSize][gridSize];
            velocities = new float[gridSize][gridSize];
            final float spacing = 1f / (gridSize - 1);

            // create GL program
            String fsSrc = ShaderSourceReader.readRawResource(getApplicationContext(), R.raw.ripple_water_fs);
            String vsSrc = ShaderSourceReader.readRawResource(getApplicationContext(), R.raw.ripple_water_vs);
            program = new ShaderProgram()
                    .loadVertexShader(vsSrc)
                    .loadFragmentShader(fsSrc)
                    .link()
                    .validate()
                    .addUniform("u_ratio")
                    .addUniform("u_image");

            buildGrid(spacing);
        }

        @Override
        public final void onSurfaceChanged(GL10 gl, int width, int height) {

            // For a 1080x1920 view, ratio = {1.778, 1}.
            float max = Math.max(width, height);
            ratio = new float[] {max / width, max / height};

            // calculate bounds for drawing
            viewWidth = width;
            viewHeight = height;
            minX = 0; maxX = gridSize - 1;
            minY = 0; maxY = gridSize - 1;

            // Only the longer axis of the view shows the whole grid, so the shorter one gets
            // narrower bounds: for 1080x1920 at gridSize 64, minX = floor(64 * 0.5 * 0.4375) = 14
            // and maxX = ceil(64 * 0.5 * 1.5625) = 50.
            if (viewWidth > viewHeight) {
                // landscape, wider than tall, update bounds on Y
                float invRatioY = 1f / ratio[1];
                minY = (int) Math.floor(gridSize * 0.5 * (1 - invRatioY));
                maxY = Math.min(gridSize - 1, (int) Math.ceil(gridSize * 0.5 * (1 + invRatioY)));
            } else {
                // portrait, taller then wide, update bounds on X
                float invRatioX = 1f / ratio[0];
                minX = (int) Math.floor(gridSize * 0.5 * (1 - invRatioX));
                maxX = Math.min(gridSize - 1, (int) Math.ceil(gridSize * 0.5 * (1 + invRatioX)));
            }
            ready = true;
        }

        /**
         * Draws the current heights, then advances the simulation and rewrites the normals, which
         * the next frame draws.
         */
        @Override
        public final synchronized void onDrawFrame(GL10 gl) {

            if (ready){
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT); // clear only color buffer
                texture.activateAndBind();
                // draw the meshes
                program.use()
                        .draw(mesh)
                        .setVec2Uniform("u_ratio", ratio[0], ratio[1])
                        .setIntUniform("u_image")
                        .drawElements(mesh.getIndexCount());

                GLES20.glUseProgram(0);

                // step simulation
                for (int i = minY; i <= maxY; i++) {

                    // At a bound, the missing neighbor is the cell itself, so that side adds zero
                    // to the force.
                    int t = i == minY ? minY : i - 1;
                    int b = i == maxY ? maxY : i + 1;

                    for (int j = minX; j <= maxX; j++) {

                        int l = j == minX ? minX : j - 1;
                        int r = j == maxX ? maxX : j + 1;

                        // Half the discrete Laplacian pushes the velocity; the new height is the
                        // old one plus 0.7 times the velocity, damped, and goes into prevHeights
                        // so this step reads only old values.
                        float force = (heights[l][i] + heights[r][i] + heights[j][t] + heights[j][b] - 4 * heights[j][i]) * 0.5f;
                        velocities[j][i] += force;
                        velocities[j][i] *= damping;

                        prevHeights[j][i] = heights[j][i] + velocities[j][i] * 0.7f;
                        prevHeights[j][i] *= damping;
                    }
                }

                // After the swap the new heights are current, and the old array becomes the next
                // step's write target.
                float[][] swap = heights;
                heights = prevHeights;
                prevHeights = swap;

                // calculate normals
                int index = 0;
                // Forward differences in x and y over the whole grid, in the same row-then-column
                // order as buildGrid's vertices; the last column and row use themselves and get
                // zero, and the z slot is skipped, so it keeps its zero.
                for (int i = 0; i < gridSize; i++) {

                    int t = i == gridSize - 1 ? gridSize - 1 : i + 1;

                    for (int j = 0; j < gridSize; j++) {

                        int r = j == gridSize - 1 ? gridSize - 1 : j + 1;

                        normalBuffer.put(index, heights[r][i] - heights[j][i]);
                        index++;
                        normalBuffer.put(index, heights[j][t] - heights[j][i]);
                        index++;
                        index++; // add 0 z
                    }
                }
            }
        }

    }
}
