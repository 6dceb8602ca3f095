package dk.evvabex.facelapse.Handler;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import dk.evvabex.facelapse.R;

/**
 * Hands out an interstitial ad that has been asked to load, so that show() may be called.
 */
public class AdManager {
    private final Activity activity;

    public AdManager(Activity activity) {
        this.activity = activity;
    }

    public InterstitialAd getAd() {
        InterstitialAd ad = new InterstitialAd(activity);
        ad.setAdUnitId(activity.getString(R.string.ad_unit_id));
        ad.loadAd(new AdRequest.Builder().build());
        return ad;
    }
}
