/*
 * Runs a single-item in-app donation through IabHelper. Setup starts in onCreate; once it
 * succeeds, an inventory query looks for an earlier donation purchase and consumes it, so the item
 * can be bought again. Pressing the button disables it and launches the purchase flow, whose
 * result comes back through onActivityResult to the helper; a successful purchase is consumed too.
 * The button is re-enabled after a successful consume, when no donation is owned, or when the
 * query fails, and the helper is disposed in onDestroy.
 */
package com.cyrinia.rtac;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cyrinia.rtac.app.RtacActivity;
import com.cyrinia.rtac.billing.IabHelper;
import com.cyrinia.rtac.billing.IabResult;
import com.cyrinia.rtac.billing.Inventory;
import com.cyrinia.rtac.billing.Purchase;
import com.cyrinia.rtac.tools.Utils;

public class DonateActivity extends RtacActivity implements IabHelper.OnIabSetupFinishedListener, IabHelper.OnIabPurchaseFinishedListener,
        IabHelper.OnConsumeFinishedListener, IabHelper.QueryInventoryFinishedListener {
    private static final String BILLING_DONATE_ID = "com.cyrinia.rtac_donate";

    private static final String BILLING_PUBLIC_KEY = "YOUR_BILLING_PUBLIC_KEY";

    /**
     * Passed to launchPurchaseFlow so the helper can recognise the purchase result when it arrives
     * in onActivityResult.
     */
    private static final int REQUEST_CODE = 10001;
    private IabHelper mHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup finishes asynchronously; its outcome arrives in onIabSetupFinished.
        mHelper = new IabHelper(this, BILLING_PUBLIC_KEY);
        mHelper.enableDebugLogging(BuildConfig.DEBUG);
        mHelper.startSetup(this);

        setContentView(R.layout.activity_donate);
        findViewById(R.id.donate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                donate();
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy() {
        if (mHelper != null) {
            mHelper.dispose();
            // Clearing the field makes a later onDestroy skip the dispose.
            mHelper = null;
        }
        super.onDestroy();
    }

    // Callback for when a purchase is finished
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper gets the result first; only results it does not handle go to the default
        // implementation.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void donate() {
        // The button stays disabled until a consume succeeds or an inventory query decides, so a
        // second purchase cannot be started from it meanwhile.
        findViewById(R.id.donate).setEnabled(false);
        mHelper.launchPurchaseFlow(this, BILLING_DONATE_ID, REQUEST_CODE, this, null);
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        if (!result.isSuccess()) {
            // Oh noes, there was a problem.
            Utils.log("Problem setting up In-app Billing: " + result);
        } else {
            // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
            mHelper.queryInventoryAsync(DonateActivity.this);
        }
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        if (result.isFailure()) {
            // Handle error
            Utils.log("Error purchasing: " + result);
            // After a failed purchase, the inventory is queried again so an owned donation is
            // consumed and the button re-enabled.
            mHelper.queryInventoryAsync(DonateActivity.this);
        } else if (purchase.getSku().equals(BILLING_DONATE_ID)) {
            // Consuming the donation lets it be bought again; onConsumeFinished then re-enables
            // the button.
            mHelper.consumeAsync(purchase, this);
        }
    }

    @Override
    public void onConsumeFinished(Purchase purchase, IabResult result) {
        if (purchase.getSku().equals(BILLING_DONATE_ID)) {
            // A failed consume leaves the button disabled.
            if (result.isSuccess()) {
                findViewById(R.id.donate).setEnabled(true);
            }
        }
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
        if (result.isSuccess()) {
            // An earlier donation that is still owned is consumed first, so the button is only
            // re-enabled after that consume succeeds.
            if (inv.hasPurchase(BILLING_DONATE_ID)) {
                Purchase purchase = inv.getPurchase(BILLING_DONATE_ID);
                mHelper.consumeAsync(purchase, this);
            } else {
                findViewById(R.id.donate).setEnabled(true);
            }
        } else {
            findViewById(R.id.donate).setEnabled(true);
        }
    }

}
