/*
 * Robolectric tests of the full-screen water activity and its WaterRenderer, with GPU shadows and
 * native graphics so that uploaded textures hold real pixels. openWater builds the activity and
 * then plays the GL thread's part by hand; the tests then touch the surface view, draw frames and
 * read the renderer's height grid, simulated window and last uploaded texture. Preferences saved
 * before openWater are what the activity reads.
 */
package com.torneto.underwaterphonescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GpuShadows.ValidatingGLES20.class, GpuShadows.TextureUpload.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RippleActivityTest {

    final PreferenceStore prefs = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
    ActivityController<RippleActivity> water;

    /** Opens the water screen and plays the GL thread's part for a surface of that size. */
    RippleActivity.WaterRenderer openWater(int width, int height) {
        water = Robolectric.buildActivity(RippleActivity.class).setup();
        RippleActivity.WaterRenderer renderer = water.get().renderer;
        renderer.onSurfaceCreated(null, null);
        // a touch before the surface's size is known is let go
        assertFalse(renderer.ready);
        touch(water.get().surfaceView, 0, 0);
        renderer.onSurfaceChanged(null, width, height);
        return renderer;
    }

    @After
    public void closeWater() {
        // Runs after each test; ownPictureIsReadFromItsFile closes once itself and then reopens,
        // so water holds an open controller here.
        water.pause().stop().destroy();
    }

    static void touch(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    // Sums absolute heights, so waves below and above rest both count and only a flat grid gives
    // 0; the wallpaper test uses it too.
    static float sum(float[][] heights) {
        float sum = 0;
        for (float[] column : heights)
            for (float height : column)
                sum += Math.abs(height);
        return sum;
    }

    @Test
    public void touchRaisesTheWaterUnderItAndTheFramesSpreadIt() {
        RippleActivity.WaterRenderer renderer = openWater(320, 640);
        assertTrue(renderer.ready);
        // the first built-in background, whose middle is sea blue
        assertEquals(Color.rgb(21, 101, 192), GpuShadows.TextureUpload.lastTexture.getPixel(512, 512));

        touch(water.get().surfaceView, 160, 320);
        // On the 64-cell grid, x 160 of 320 and y 320 of 640 both land on cell 32.
        assertEquals(0.1f, renderer.heights[32][32], 0.001f);
        assertEquals(0f, renderer.heights[42][32], 0f);

        for (int i = 0; i < 10; i++)
            renderer.onDrawFrame(null);
        // Cell [42][32] is ten cells from the touch, and ten frames carry the wave that far.
        assertNotEquals(0f, renderer.heights[42][32], 0f);
        float normals = 0;
        // The frames also fill the normal buffer from the heights, so it is no longer all zero.
        for (int i = 0; i < renderer.normalBuffer.capacity(); i++)
            normals += Math.abs(renderer.normalBuffer.get(i));
        assertTrue(normals > 0);
    }

    @Test
    public void touchAtTheViewsEdgeRaisesTheEdgeRowOnly() {
        RippleActivity.WaterRenderer renderer = openWater(320, 640);
        touch(water.get().surfaceView, 160, 639);
        // y 639 is the view's last pixel row and maps to row 63; y 700 lies outside the view, is
        // held to the same row, and the cell stays at 0.1.
        assertEquals(0.1f, renderer.heights[32][63], 0.001f);
        touch(water.get().surfaceView, 160, 700);
        assertEquals(0.1f, renderer.heights[32][63], 0.001f);
    }

    @Test
    public void onlyTheWaterInsideTheViewIsSimulated() {
        RippleActivity.WaterRenderer renderer = openWater(320, 640);
        // A 320 x 640 view covers all 64 rows but only half the width, 32 columns centred as 16 to
        // 48; the landscape surface swaps the two.
        assertEquals(16, renderer.minX);
        assertEquals(48, renderer.maxX);
        assertEquals(0, renderer.minY);
        assertEquals(63, renderer.maxY);

        renderer.onSurfaceChanged(null, 640, 320);
        assertEquals(0, renderer.minX);
        assertEquals(63, renderer.maxX);
        assertEquals(16, renderer.minY);
        assertEquals(48, renderer.maxY);

        renderer.onSurfaceChanged(null, 500, 500);
        // A square view covers the whole width, and a frame must then draw over it.
        assertEquals(63, renderer.maxX);
        renderer.onDrawFrame(null);
    }

    @Test
    public void rainDropsRipplesByItself() throws Exception {
        prefs.saveBoolean("SHARED_WATER_RAIN", true);
        prefs.saveInt("SHARED_WATER_RAIN_SENS", 100);
        RippleActivity.WaterRenderer renderer = openWater(320, 640);
        // Drops arrive from another thread, so this polls for up to 40 x 50 ms = 2 s.
        for (int wait = 0; wait < 40 && sum(renderer.heights) == 0; wait++)
            Thread.sleep(50);
        assertTrue(sum(renderer.heights) > 0);

        // and again after a pause
        water.pause().resume();
        // A fresh flat grid, so any height found afterwards comes from rain after the resume.
        renderer.heights = new float[64][64];
        for (int wait = 0; wait < 40 && sum(renderer.heights) == 0; wait++)
            Thread.sleep(50);
        assertTrue(sum(renderer.heights) > 0);
    }

    @Test
    public void ownPictureIsReadFromItsFile() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mine.png");
        Bitmap picture = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Index -1 and a saved path are what the settings screen stores after a picture is picked.
        prefs.saveInt("SHARED_WATER_EFFECT_BCK_INDEX", -1);
        prefs.saveString("SHARED_WATER_CUSTOM_BCK_PATH", file.getPath());

        openWater(320, 640);
        assertEquals(Color.MAGENTA, GpuShadows.TextureUpload.lastTexture.getPixel(512, 512));

        // a picture that can no longer be read gives the first built-in background
        closeWater();
        // Deleted after closing, so the next opening finds no file at the saved path.
        file.delete();
        openWater(320, 640);
        assertEquals(Color.rgb(21, 101, 192), GpuShadows.TextureUpload.lastTexture.getPixel(512, 512));
    }
}
