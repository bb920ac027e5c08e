// Stand-in for the store's in-app billing service: one owned item.
package quadalio.com.timersplus.broadcast;

public class BillingPurchase {
    private final String sku;

    BillingPurchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
