// Stand-in for the ad network's SDK, which is not rebuilt here: no network, no real ads.
// An ad is ready as soon as it is loaded; showing one puts up a short toast in its place.
package com.startapp.android.publish;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.startapp.android.publish.splash.SplashConfig;

public class StartAppAd extends Ad {

    private final Context context;

    public StartAppAd(Context context) {
        this.context = context;
    }

    /** Has no splash to show. */
    public static void showSplash(Activity activity, Bundle savedInstanceState, SplashConfig config) {
    }

    public void loadAd() {
        ready = true;
    }

    public void loadAd(AdEventListener listener) {
        loadAd();
        // Calls back at once and never fails, unlike the real network load.
        listener.onReceiveAd(this);
    }

    public boolean showAd() {
        if (!ready)
            return false;
        ready = false;
        Toast.makeText(context, "Ad", Toast.LENGTH_SHORT).show();
        return true;
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
