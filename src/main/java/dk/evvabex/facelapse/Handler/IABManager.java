package dk.evvabex.facelapse.Handler;

import android.app.Activity;

import dk.evvabex.facelapse.stubs.BillingService;

/**
 * Asks the billing service whether the premium upgrade is owned.
 */
public class IABManager {
    public static final String SKU_PREMIUM = "premium";

    public IABManager(Activity activity) {
    }

    public boolean isPremium() {
        return BillingService.isOwned(SKU_PREMIUM);
    }
}
