// Stand-in for the ad network's SDK, which is not rebuilt here: no network, no real ads.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppSDK {

    /** Has no network to register with. */
    public static void init(Context context, String appId, boolean returnAds) {
    }
}
