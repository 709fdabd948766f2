// Stand-in for the ad network's SDK, which is not rebuilt here: no network, no real ads.
package com.startapp.android.publish;

public interface AdEventListener {

    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad);
}
