/*
 * Stand-in for the in-app billing helper and the store's billing service behind it (billing is
 * not rebuilt here). It answers unpaid: setup succeeds, the inventory owns nothing and a purchase
 * flow fails. Only a test's own call to answerPaidForTest makes the next purchase succeed; the
 * bought item is then owned until it is consumed. Every listener is called back later on the main
 * thread, never inside the call.
 */
package com.cyrinia.rtac.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class IabHelper {
    private static final String TAG = "IabHelper";
    private static boolean sNextPurchasePaid = false;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Purchase> mOwned = new HashMap<String, Purchase>();
    private boolean mDebugLog = false;
    private boolean mDisposed = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * For tests only: the next purchase flow answers that the item was bought.
     */
    public static void answerPaidForTest(boolean paid) {
        sNextPurchasePaid = paid;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(true, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory(new HashMap<String, Purchase>(mOwned));
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(true, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) {
        final boolean paid = sNextPurchasePaid;
        sNextPurchasePaid = false;
        final Purchase purchase = paid ? new Purchase(sku) : null;
        if (paid) {
            mOwned.put(sku, purchase);
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(paid ? new IabResult(true, "Success.")
                        : new IabResult(false, "No billing service here: not paid."), purchase);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final boolean owned = mOwned.remove(purchase.getSku()) != null;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, owned ? new IabResult(true, "Successful consume of sku " + purchase.getSku())
                        : new IabResult(false, "Item not owned: " + purchase.getSku()));
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // No purchase screen is ever started, so no result belongs to this helper.
        return false;
    }

    public void dispose() {
        mDisposed = true;
        mHandler.removeCallbacksAndMessages(null);
    }

    private void post(Runnable runnable) {
        if (!mDisposed) {
            if (mDebugLog) {
                Log.d(TAG, "answer posted");
            }
            mHandler.post(runnable);
        }
    }
}
