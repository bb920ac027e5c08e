// Stand-in for the store's in-app billing service, which can't be had here. It answers unpaid:
// setup succeeds, the inventory owns nothing, and a purchase flow ends in a failure result, as the
// store's purchase screen never opens. Only a test's own call (setOwnedForTest) makes an item
// owned. Results come back on the main thread, one operation at a time, never after dispose().
package quadalio.com.timersplus.broadcast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class BillingHelper {
    private static final Set<String> ownedSkus = new HashSet<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String publicKey;
    private boolean setupDone;
    private boolean disposed;
    private String asyncOperation;
    private int pendingRequestCode = -1;
    private PurchaseListener pendingPurchaseListener;

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onInventoryLoaded(BillingResult result, BillingInventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, BillingPurchase purchase);
    }

    public static class AsyncInProgressException extends Exception {
        AsyncInProgressException(String message) {
            super(message);
        }
    }

    public BillingHelper(Context context, String base64PublicKey) {
        publicKey = base64PublicKey;
    }

    /** Called only by tests: the store now reports the item as owned, or no longer does. */
    public static void setOwnedForTest(String sku, boolean owned) {
        if (owned) {
            ownedSkus.add(sku);
        } else {
            ownedSkus.remove(sku);
        }
    }

    public void startSetup(final SetupListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) {
                    return;
                }
                setupDone = publicKey != null && !publicKey.isEmpty();
                listener.onSetupFinished(setupDone
                        ? new BillingResult(BillingResult.RESPONSE_OK, "Setup successful.")
                        : new BillingResult(BillingResult.RESPONSE_SERVICE_UNAVAILABLE, "No public key."));
            }
        });
    }

    public void queryInventoryAsync(final InventoryListener listener) throws AsyncInProgressException {
        startAsync("refresh inventory");
        handler.post(new Runnable() {
            @Override
            public void run() {
                asyncOperation = null;
                if (disposed) {
                    return;
                }
                BillingInventory inventory = new BillingInventory();
                for (String sku : ownedSkus) {
                    inventory.addPurchase(new BillingPurchase(sku));
                }
                listener.onInventoryLoaded(new BillingResult(BillingResult.RESPONSE_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    /** No store screen opens: the pending purchase is answered as cancelled on the next loop. */
    public void launchPurchaseFlow(Activity activity, String sku, final int requestCode, PurchaseListener listener)
            throws AsyncInProgressException {
        startAsync("launchPurchaseFlow");
        pendingRequestCode = requestCode;
        pendingPurchaseListener = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                handleActivityResult(requestCode, Activity.RESULT_CANCELED, null);
            }
        });
    }

    /** True only for the request code of this helper's own pending purchase. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (pendingPurchaseListener == null || requestCode != pendingRequestCode) {
            return false;
        }
        PurchaseListener listener = pendingPurchaseListener;
        pendingPurchaseListener = null;
        asyncOperation = null;
        if (!disposed) {
            listener.onPurchaseFinished(new BillingResult(BillingResult.RESPONSE_USER_CANCELED,
                    "The purchase was not paid."), null);
        }
        return true;
    }

    public void dispose() {
        disposed = true;
        pendingPurchaseListener = null;
        handler.removeCallbacksAndMessages(null);
    }

    private void startAsync(String operation) throws AsyncInProgressException {
        if (disposed || !setupDone) {
            throw new IllegalStateException("Billing helper is not set up.");
        }
        if (asyncOperation != null) {
            throw new AsyncInProgressException("Can't start " + operation + " because " + asyncOperation + " is in progress.");
        }
        asyncOperation = operation;
    }
}
