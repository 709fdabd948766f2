// Stand-in for the ad network's SDK, which is not rebuilt here: no network, no real ads.
package com.startapp.android.publish.splash;

/** How the splash would look; the stand-in shows no splash. */
public class SplashConfig {

    public enum Theme { OCEAN }

    public SplashConfig setTheme(Theme theme) {
        return this;
    }

    public SplashConfig setLogo(int logo) {
        return this;
    }
}
