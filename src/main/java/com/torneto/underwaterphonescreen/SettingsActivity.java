/*
 * Settings screen that writes each control straight to the shared preferences as it changes, so
 * the water screens read the latest values when they next start. onCreate loads each stored value
 * into its control before attaching that control's listener, the four seek bars going through
 * bindSeekBar. A picture of the user's own goes out as a content request and comes back in
 * onActivityResult, which copies it into the app's files, saves the copy's path and stores
 * background index -1 to mean no built-in choice.
 */
package com.torneto.underwaterphonescreen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SettingsActivity extends Activity {

    /** The built-in backgrounds, in the order of the choices on the settings screen. */
    static int[] backgroundResIds = new int[]{R.drawable.background_0, R.drawable.background_1, R.drawable.background_2};

    /**
     * Request code for the picture request; onActivityResult ignores any result that does not
     * carry it.
     */
    static final int PICK_PICTURE = 1;

    PreferenceStore prefs;
    /**
     * Kept as a field so that onActivityResult can clear the choice after a picture of the user's
     * own is picked.
     */
    RadioGroup backgrounds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        prefs = PreferenceStore.getInstance(this);

        bindSeekBar(R.id.quality, "SHARED_WATER_QUALITY", 32);
        bindSeekBar(R.id.rain_sensitivity, "SHARED_WATER_RAIN_SENS", 75);
        bindSeekBar(R.id.ripple_size, "SHARED_WATER_RIPPLE_SIZE", 5);
        bindSeekBar(R.id.damping, "SHARED_WATER_DUMPING", 10);

        CheckBox rain = (CheckBox) findViewById(R.id.rain);
        rain.setChecked(prefs.getBoolean("SHARED_WATER_RAIN"));
        rain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                prefs.saveBoolean("SHARED_WATER_RAIN", checked);
            }
        });

        backgrounds = (RadioGroup) findViewById(R.id.backgrounds);
        int index = prefs.getInt("SHARED_WATER_EFFECT_BCK_INDEX", 0);
        // Index -1 is stored after a picture is picked, and then no built-in choice is shown
        // checked.
        if (index >= 0)
            ((RadioButton) backgrounds.getChildAt(index)).setChecked(true);
        backgrounds.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A checked id of -1 means no choice and is skipped, so the -1 stored for a picked
                // picture is not overwritten; any other id is saved as its position among the
                // group's children, which follows the order of backgroundResIds.
                if (checkedId != -1)
                    prefs.saveInt("SHARED_WATER_EFFECT_BCK_INDEX", group.indexOfChild(group.findViewById(checkedId)));
            }
        });

        showRotation(prefs.getInt("SHARED_WATER_EFFECT_BCK_ROTATION", 0));
    }

    private void bindSeekBar(int viewId, final String key, int defaultValue) {
        SeekBar bar = (SeekBar) findViewById(viewId);
        // The stored value is set before the listener is attached, so opening the screen saves
        // nothing back.
        bar.setProgress(prefs.getInt(key, defaultValue));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                prefs.saveInt(key, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void showRotation(int degrees) {
        ((Button) findViewById(R.id.rotate)).setText(getString(R.string.rotate_picture, degrees));
    }

    public void onClick_rotate(View v) {
        // Steps a quarter turn and wraps, so 270 + 90 = 360 gives 0; from a start of 0 only 0, 90,
        // 180 and 270 come out.
        int degrees = (prefs.getInt("SHARED_WATER_EFFECT_BCK_ROTATION", 0) + 90) % 360;
        prefs.saveInt("SHARED_WATER_EFFECT_BCK_ROTATION", degrees);
        showRotation(degrees);
    }

    public void onClick_pickPicture(View v) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Nothing changes when the picker was cancelled, answered another request, or returned no
        // content address.
        if (requestCode != PICK_PICTURE || resultCode != RESULT_OK || data == null || data.getData() == null)
            return;
        // A copy of our own, so that the picture can be read by path whenever the water is drawn
        File copy = new File(getFilesDir(), "custom_background");
        try (InputStream in = getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KiB chunks until read reports the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        } catch (IOException e) {
            // On a failed read or write nothing is saved, so the previous background choice stays
            // in effect.
            return;
        }
        // cleared first: unchecking a choice reports it to the listener once more
        backgrounds.clearCheck();
        prefs.saveString("SHARED_WATER_CUSTOM_BCK_PATH", copy.getAbsolutePath());
        // -1 makes the water screen load the saved path instead of a built-in background.
        prefs.saveInt("SHARED_WATER_EFFECT_BCK_INDEX", -1);
    }

    /** The picture at that path, or null when it can't be read. */
    static Bitmap loadBitmapFile(String path) {
        // Decodes with default options, so the picture comes back at its full size.
        return BitmapFactory.decodeFile(path);
    }
}
