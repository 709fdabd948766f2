/*
 * Main menu activity: shows a splash ad at start and interstitial ads through the ad library, and
 * passes eight icon view ids to MoreGames, which fills them on each resume. Buttons open the
 * ripple preview, settings, the publisher page and the live wallpaper picker, and each of the
 * first two sets a flag that the next onResume reads. Returning from either may show an ad at most
 * once per 45 seconds; returning from the preview with no ad may instead ask for a rating, at most
 * every 4 minutes, until the user agrees. On API 14 and above a background thread asks the UI
 * thread every 5 seconds to shake one random icon while the menu is visible.
 */
package com.torneto.underwaterphonescreen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.torneto.underwaterphonescreen.a.MoreGames;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.splash.SplashConfig;

import java.util.Random;

public class MainMenuActivity extends Activity {

    private StartAppAd ad = new StartAppAd(this);
    PreferenceStore prefs;
    /**
     * Set by the button handlers just before leaving and cleared by the next onResume, so only the
     * screen just closed counts.
     */
    boolean launchedRipple = false, launchedSettings = false;
    /**
     * Both start at 0, so the first checks of each pass as soon as the activity opens.
     */
    private long lastAdTime, lastDialogTime;
    IconShakeThread shakeThread;
    boolean visible;

    static final int[] iconIds = new int[]{R.id.og_1, R.id.og_2, R.id.og_3, R.id.og_4, R.id.og_5, R.id.og_6, R.id.og_7, R.id.og_8};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      
      super.onCreate(savedInstanceState);
      StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
      StartAppAd.showSplash(this, savedInstanceState, new SplashConfig()
      .setTheme(SplashConfig.Theme.OCEAN)

      .setLogo(R.drawable.icon_loading));
      setContentView(R.layout.activity_main_menu);
      prefs = PreferenceStore.getInstance(this);
      MoreGames.setViewIds(iconIds);
      
   }

    @Override
    public void onResume() {
        super.onResume();
        ad.onResume();
        MoreGames.populate(this);

        visible = true;

        if (launchedRipple) {
            launchedRipple = false;
            // maybeShowAd returns true whenever the 45-second window has passed, even when the ad
            // is still loading, so the rate dialog only comes up when no ad was attempted; 240000
            // ms is 4 minutes.
            if (!maybeShowAd() && System.currentTimeMillis() - lastDialogTime > 240000 && !prefs.getBoolean("RATE_WATER_EFFECT"))
            {
                showDialog(1); // rate
                lastDialogTime = System.currentTimeMillis();
            }
        } else if (launchedSettings){
            launchedSettings = false;
           maybeShowAd();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)    {
            // The null check keeps a single shake thread across many resumes; onDestroy clears it.
            if (shakeThread == null){
                shakeThread = new IconShakeThread();
                shakeThread.start();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        // Clearing the flag ends the loop, and the interrupt wakes the thread from its 5-second
        // sleep.
        shaking = false;
        if (shakeThread != null){
            shakeThread.interrupt();
            shakeThread = null;
        }
        }
    }

    /**
     * After 45000 ms, shows a loaded ad and preloads the next one, or loads one with a listener
     * that shows it on arrival. lastAdTime changes only when an ad is shown, so a failed load lets
     * the next return try again.
     */
    private boolean maybeShowAd() {
        if (System.currentTimeMillis() - lastAdTime > 15000 * 3) {
            if (ad.isReady()){
                ad.showAd();
                ad.loadAd();
                lastAdTime = System.currentTimeMillis();
            }
            else{
                // try loading async
                ad.loadAd(new AdEventListener() {
                    @Override
                    public void onReceiveAd(Ad ad) {
                        MainMenuActivity.this.ad.showAd();
                        MainMenuActivity.this.ad.loadAd();
                        lastAdTime = System.currentTimeMillis();
                    }
                    @Override
                    public void onFailedToReceiveAd(Ad ad) {
                    }});
            }
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        ad.onPause();
        visible = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch(id) {
            case 0:
                builder.setTitle(R.string.app_name);
                builder.setIcon(R.drawable.ic_launcher);
                builder.setMessage("");
                builder.setPositiveButton("", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}
                });
                dialog = builder.create();
                break;
            case 1:
                builder.setTitle(R.string.app_name);
                builder.setIcon(R.drawable.ic_launcher);
                builder.setMessage(R.string.rate_msg);
                builder.setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The stored flag stops onResume from offering the rate dialog again.
                        prefs.saveBoolean("RATE_WATER_EFFECT", true);
                        MoreGames.openMarketPage(MainMenuActivity.this, getPackageName());
                    }
                });
                builder.setNegativeButton(R.string.later, null);
                dialog = builder.create();
                break;
            default:
                dialog = null;
                break;
        }
        return dialog;
    }

    public void onClick_run(View v){
        startActivity(new Intent(this, RippleActivity.class));
        launchedRipple = true;
    }

    public void onClick_settings(View v) {
        launchedSettings = true;
        startActivity(new Intent(this, SettingsActivity.class));
    }

    public void onClick_otherGames(View v){
        MoreGames.openPublisherPage(this, "Example Games");
    }

    /**
     * On API 16 and above it first opens the preview for this wallpaper service; if that fails, or
     * on older versions, it opens the general chooser with a hint toast, and if that also fails it
     * shows a toast asking the user to set it by hand.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN) public void onClick_setWallpaper(View v){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            try {
                Intent intent = new Intent();
                intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        new ComponentName(MainMenuActivity.this, GLWallpaperService.class));
                startActivity(intent);
                return;
            }
            catch (Exception e){  }
        }
        try {
            Intent intent = new Intent();
            intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
            startActivity(intent);
            Toast.makeText(this, R.string.live_wallpaper_select,
                    Toast.LENGTH_LONG).show();
        }
        catch (Exception e){
            Toast.makeText(this, R.string.set_wallpaper_manuall,
                    Toast.LENGTH_LONG).show();
        }
    }

    final Handler uiHandler = new Handler();
    /**
     * Shared by the shake thread and onDestroy: the loop runs while it is true.
     */
    private boolean shaking = true;

    public final class IconShakeThread extends Thread {

        @Override
        public final void run() {
            // Set true on start, so a thread that was created anew shakes even after an earlier
            // onDestroy.
            shaking = true;

            while (shaking){

                try {
                    Thread.sleep(5000);

                    // Views may only be changed on the UI thread, so the thread posts the
                    // animation instead of running it here.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Skipped while paused; the thread keeps waking every 5 seconds either
                            // way.
                            if (visible) {
                                int i = new Random().nextInt(iconIds.length);
                                View theView = findViewById(iconIds[i]);
                                if (theView != null && theView.getVisibility() == View.VISIBLE)
                                    theView.startAnimation(AnimationUtils.loadAnimation(MainMenuActivity.this, R.anim.icon_shake));
                            }
                        }
                    });
                }
                catch (Exception e)
                {}
            }
        }
    }

}
