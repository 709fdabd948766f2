/*
 * Robolectric tests that the settings screen keeps its controls in the shared preferences, that
 * the water activity takes them up, and that a picked picture is copied and made the background.
 * Preferences start empty in each test, so a single click on the rain box turns rain on.
 */
package com.torneto.underwaterphonescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.SeekBar;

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
public class SettingsActivityTest {

    final PreferenceStore prefs = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());

    static SeekBar seekBar(Activity screen, int id) {
        return (SeekBar) screen.findViewById(id);
    }

    @Test
    public void controlsSetWhatTheNextWaterScreenReads() {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity screen = settings.get();
        // Each control is moved as a user would move it, and the listeners save each change at
        // once.
        seekBar(screen, R.id.quality).setProgress(16);
        seekBar(screen, R.id.rain_sensitivity).setProgress(100);
        seekBar(screen, R.id.ripple_size).setProgress(3);
        seekBar(screen, R.id.damping).setProgress(50);
        screen.findViewById(R.id.rain).performClick();
        ((RadioGroup) screen.findViewById(R.id.backgrounds)).getChildAt(2).performClick();
        screen.findViewById(R.id.rotate).performClick();
        // Two quarter turns, 0 to 90 to 180.
        screen.findViewById(R.id.rotate).performClick();
        // Destroyed and built anew, so the reopened screen can show only what was stored.
        settings.pause().stop().destroy();

        SettingsActivity reopened = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(16, seekBar(reopened, R.id.quality).getProgress());
        assertTrue(((CheckBox) reopened.findViewById(R.id.rain)).isChecked());
        assertEquals("Turn picture (180°)", ((Button) reopened.findViewById(R.id.rotate)).getText().toString());

        ActivityController<RippleActivity> water = Robolectric.buildActivity(RippleActivity.class).setup();
        RippleActivity ripple = water.get();
        // Expected: grid size 48 for quality 16, rain delay 100 for sensitivity 100, ripple size
        // 3, damping 0.965 for a setting of 50, and the third built-in background for choice 2.
        assertEquals(48, ripple.gridSize);
        assertEquals(100, ripple.rainDelay);
        assertEquals(3f, ripple.rippleSize, 0f);
        assertEquals(0.965f, ripple.damping, 1e-6f);
        assertEquals(SettingsActivity.backgroundResIds[2], ripple.backgroundResId);
        ripple.renderer.onSurfaceCreated(null, null);
        ripple.renderer.onSurfaceChanged(null, 320, 640);
        // the third background's white square, at the top of the picture, is at its bottom when
        // turned half round: flipped for upload, that is near the texture's first rows
        assertEquals(Color.rgb(250, 250, 250), GpuShadows.TextureUpload.lastTexture.getPixel(512, 282));
        water.pause().stop().destroy();
    }

    @Test
    public void pickedPictureIsCopiedAndBecomesTheBackground() throws Exception {
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        screen.findViewById(R.id.pick_picture).performClick();
        // The button only starts a content request; the result is fed back below as a picker would
        // send it.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());

        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        shadowOf(Looper.getMainLooper()).idle();
        // The original is deleted before the checks, so the 30-pixel width read next must come
        // from the app's own copy.
        picked.delete();
        assertEquals(-1, prefs.getInt("SHARED_WATER_EFFECT_BCK_INDEX", 0));
        assertEquals(30, SettingsActivity.loadBitmapFile(prefs.getString("SHARED_WATER_CUSTOM_BCK_PATH")).getWidth());
        // After a picked picture no built-in choice stays checked.
        assertEquals(-1, ((RadioGroup) screen.findViewById(R.id.backgrounds)).getCheckedRadioButtonId());
    }
}
