/*
 * Receives consume results for the BillingManager, whose constructor creates one instance of this
 * listener, passing itself, and stores it as consumeListener.
 */
package app.blocklist;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;

/**
 * Consume response listener bound to the billing manager.
 */
public final class PurchaseConsumeListener implements ConsumeResponseListener {
    public final BillingManager billing;

    public PurchaseConsumeListener(BillingManager instance) {
        billing = instance;
    }

    /**
     * Has an empty body, so consume results and tokens are ignored.
     */
    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
    }
}
