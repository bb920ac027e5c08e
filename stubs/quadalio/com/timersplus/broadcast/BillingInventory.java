// Stand-in for the store's in-app billing service: the items the user owns.
package quadalio.com.timersplus.broadcast;

import java.util.HashMap;
import java.util.Map;

public class BillingInventory {
    private final Map<String, BillingPurchase> purchases = new HashMap<>();

    void addPurchase(BillingPurchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    /** The purchase of that item, or null when it is not owned. */
    public BillingPurchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
