package dk.evvabex.facelapse.stubs;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the store's in-app billing service, which these machines lack. It answers that
 * nothing is owned; only a test may record a purchase with setOwned.
 */
public class BillingService {
    private static final Set<String> owned = new HashSet<>();

    public static boolean isOwned(String sku) {
        synchronized (owned) {
            return owned.contains(sku);
        }
    }

    /**
     * For tests only: records or removes a purchase.
     */
    public static void setOwned(String sku, boolean isOwned) {
        synchronized (owned) {
            if (isOwned) owned.add(sku);
            else owned.remove(sku);
        }
    }
}
