// Stand-in for the ad network's SDK, which is not rebuilt here: no network, no real ads.
package com.startapp.android.publish.splash;

public class SplashConfig {

    public enum Theme { OCEAN }

    private Theme theme;
    private int logo;

    public SplashConfig setTheme(Theme theme) {
        this.theme = theme;
        return this;
    }

    public SplashConfig setLogo(int logo) {
        this.logo = logo;
        return this;
    }
}
