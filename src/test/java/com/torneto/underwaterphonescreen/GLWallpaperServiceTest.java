/*
 * Robolectric tests of the live wallpaper's engine and ripple renderer, with GpuShadows in place
 * of a GPU. createEngine plays the host and the GL thread by hand, and each test then feeds
 * touches, frames or visibility changes and reads the renderer's height grid. Settings are written
 * to the shared preferences before the point where the engine reads them: before createEngine for
 * rain, before the wallpaper is shown again for quality.
 */
package com.torneto.underwaterphonescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GpuShadows.ValidatingGLES20.class)
public class GLWallpaperServiceTest {

    final PreferenceStore prefs = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
    WallpaperService.Engine engine;
    GLWallpaperService.RippleRenderer renderer;

    /** Plays the wallpaper host's part, then the GL thread's for a surface of 320 x 640. */
    void createEngine() throws Exception {
        engine = Robolectric.setupService(GLWallpaperService.class).onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        renderer = (GLWallpaperService.RippleRenderer) engineField("renderer");
        renderer.onSurfaceCreated(null, null);
        // a touch before the surface's size is known is let go
        assertFalse(renderer.ready);
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        renderer.onSurfaceChanged(null, 320, 640);
    }

    /** A field of the engine, whose class is private to the service. */
    Object engineField(String name) throws Exception {
        Field field = engine.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(engine);
    }

    @Test
    public void touchRaisesTheWaterThereAndTheFramesSpreadIt() throws Exception {
        createEngine();
        assertTrue(renderer.ready);
        Field flags = WallpaperService.Engine.class.getDeclaredField("mWindowFlags");
        flags.setAccessible(true);
        // Reads the engine's window flags by reflection to check that it has not made itself
        // untouchable, which would keep touches from reaching it.
        assertEquals(0, flags.getInt(engine) & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 320, 0));
        // On the default 64-cell grid, the centre of a 320 x 640 surface maps to cell [32][32];
        // cell [42][32], ten cells away, stays flat until frames carry the wave there.
        assertEquals(0.1f, renderer.heights[32][32], 0.001f);
        assertEquals(0f, renderer.heights[42][32], 0f);
        for (int i = 0; i < 10; i++)
            renderer.onDrawFrame(null);
        assertNotEquals(0f, renderer.heights[42][32], 0f);

        // A square surface after a portrait one, followed by a frame, must draw without failing.
        renderer.onSurfaceChanged(null, 500, 500);
        renderer.onDrawFrame(null);
        engine.onDestroy();
    }

    @Test
    public void rainStartsWhenTheWallpaperIsShown() throws Exception {
        prefs.saveBoolean("SHARED_WATER_RAIN", true);
        prefs.saveInt("SHARED_WATER_RAIN_SENS", 100);
        createEngine();
        engine.onVisibilityChanged(true);
        // Drops come from the engine's loop thread, so this polls for up to 40 x 50 ms = 2 s.
        for (int wait = 0; wait < 40 && RippleActivityTest.sum(renderer.heights) == 0; wait++)
            Thread.sleep(50);
        assertTrue(RippleActivityTest.sum(renderer.heights) > 0);
        engine.onDestroy();
    }

    @Test
    public void aNewQualityRebuildsTheGridWhenShownAgain() throws Exception {
        createEngine();
        engine.onVisibilityChanged(true);
        assertEquals(64, renderer.heights.length);

        // Quality 16 gives a 48-cell grid, against 64 for the default of 32; it takes effect only
        // once the wallpaper is hidden and shown again.
        prefs.saveInt("SHARED_WATER_QUALITY", 16);
        engine.onVisibilityChanged(false);
        engine.onVisibilityChanged(true);
        // rebuilt on the GL thread, which then tells the new surface's size
        for (int wait = 0; wait < 40 && GpuShadows.ValidatingGLES20.caller == Thread.currentThread(); wait++)
            Thread.sleep(50);
        assertNotSame(Thread.currentThread(), GpuShadows.ValidatingGLES20.caller);
        assertEquals(48, renderer.heights.length);
        // 47 x 47 quads lie between 48 x 48 points, each of two triangles of three indices.
        assertEquals(47 * 47 * 6, renderer.mesh.getIndexCount());
        renderer.onSurfaceChanged(null, 320, 640);
        assertTrue(renderer.ready);
        engine.onDestroy();
    }

    @Test
    public void destroyEndsTheRainLoop() throws Exception {
        createEngine();
        Thread loop = (Thread) engineField("loopThread");
        assertTrue(loop.isAlive());
        engine.onDestroy();
        // Checked straight after onDestroy, so onDestroy must not return before the loop thread
        // has ended.
        assertFalse(loop.isAlive());
    }
}
