// Stand-in for the ad network's SDK, which is not rebuilt here: no network, no real ads.
package com.startapp.android.publish;

/** An ad that can be loaded and shown. */
public class Ad {

    boolean ready;

    public boolean isReady() {
        return ready;
    }
}
