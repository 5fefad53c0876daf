package app.blocklist;

import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import pt.easyandroid.callblocker.R;

/**
 * Google Play Billing and Service Application Programming Interface for in-app billing.
 */
public final class BillingManager {

    // Google Play Billing Library Client.
    public BillingClient client;
    // The purchase made by user.
    public Purchase purchase = null;
    // Startup parameters to launch Google Play Billing UI.
    public BillingFlowParams flowParams = null;
    // Application context reference.
    public final Context context;
    // Only one instance of this singleton class is needed.
    public static BillingManager instance;
    // Checked callback.
    public ResultListener listener = null;
    // Listener for consumption results.
    public final ConsumeResponseListener consumeListener;

    /**
     * Field initializers run before this body, so stateListener is already set when
     * startConnection uses it. The product query and the owned-purchase check both start from its
     * callbacks.
     */
    public BillingManager(Context context) {
        consumeListener = new PurchaseConsumeListener(this);
        // BillingManager must not hold on to the activity reference.
        this.context = context.getApplicationContext();
        // Listener that is called during client creation.
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                // Check the response code (result) and call the appropriate process method.
                // Send purchase result as a toast message.
                int responseCode = billingResult.getResponseCode();
                int messageId;

                // Play can report OK with a null purchase list, so both conditions are required
                // before unlocking.
                if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                    // Save the purchase and unlock once it is completed.
                    Purchase purchased = firstPurchased(purchases);
                    // A pending purchase gives null here. The app then stays locked, while the
                    // thank-you toast still shows for the OK response.
                    if (purchased != null) {
                        purchase = purchased;
                        setUnlocked(true);
                    }
                    messageId = R.string.aa_billing_thanks_for_your_support; // paid successfully
                } else {
                    // Get errors from BillingResult.
                    messageId = responseCode == BillingClient.BillingResponseCode.USER_CANCELED ? R.string.aa_billing_canceled : R.string.aa_billing_error;
                }

                // Toast of purchase outcome.
                Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
            }
        };
        // Init Google Play Billing Library (GPBL).
        // Enable pending purchases on the client.
        client = BillingClient.newBuilder(context).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
        // Start Google Play Billing Library connection.
        client.startConnection(stateListener);
    }

    // Initialize an instance of BillingManager object.
    public static synchronized BillingManager getInstance(Context context) {
        // Synchronized so concurrent callers get one instance. release() clears it, and the next
        // call builds a new manager and client.
        if (instance == null) {
            instance = new BillingManager(context);
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    // Connect to Google Play Store to check status and query the product details.
    public final BillingClientStateListener stateListener = new BillingClientStateListener() {
        @Override
        public void onBillingServiceDisconnected() {
            // On disconnect, no reconnect is attempted; the listener only gets the stored license
            // state.
            notifyListener();
        }

        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            int responseCode = billingResult.getResponseCode();

            // Any other setup result leaves flowParams null.
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                // Make the query to get item detail info.
                List<String> skuList = new ArrayList<>(1);
                // Only one product id is queried, and the first returned detail drives the
                // purchase flow.
                skuList.add("mcb_freemium_lic");
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

                client.querySkuDetailsAsync(
                        params.build(), skuDetailsListener);
            }
        }
    };

    // After connection establish and receive query response from Google Play Store.
    private void onSkuDetailsResult(BillingResult result, List<SkuDetails> skuDetails) {
        int responseCode = result.getResponseCode();

        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // Process the result
            if (skuDetails != null && !skuDetails.isEmpty()) {
                // flowParams stays null until product details arrive.
                flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails.get(0))
                        .build();

                // Check for existing purchase with this Play account.
                client.queryPurchasesAsync(BillingClient.SkuType.INAPP, purchasesListener);

                // Update button icon and color.
                notifyListener();
            }

        }
    }

    // Listeners that are called during the billing flow.
    public final SkuDetailsResponseListener skuDetailsListener = this::onSkuDetailsResult;

    // Receives the owned in-app purchases.
    public final PurchasesResponseListener purchasesListener = this::onPurchasesResult;

    private void onPurchasesResult(BillingResult result, List<Purchase> purchases) {
        // The result code is not checked. A null list, an empty list or a list without a PURCHASED
        // entry all store locked.
        purchase = firstPurchased(purchases);
        setUnlocked(purchase != null);
        notifyListener();
    }

    // Returns the first completed purchase, skipping pending ones.
    private static Purchase firstPurchased(List<Purchase> purchases) {
        if (purchases != null) {
            for (Purchase p : purchases) {
                // Only the PURCHASED state counts, so pending purchases are skipped.
                if (p != null && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    return p;
                }
            }
        }
        return null;
    }

    // Disconnection and release any stale reference.
    public void release() {
        // Clears the static instance, so a later getInstance starts a fresh connection.
        clearListener();
        if (client != null) {
            client.endConnection();
            client = null;
        }
        BillingManager.instance = null;
    }

    public void reset() {
    }

    // Set listener.
    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    // Clear listener.
    public final void clearListener() {
        listener = null;
    }


    // Reports the license state to the listener.
    public void notifyListener() {
        if (listener != null) {
            // Reports the flag stored in TrialPrefs, not the live purchase object.
            listener.onChecked(TrialPrefs.isFreemium(getContext()));
        }
    }

    // Stores the license state and acknowledges an unacknowledged purchase.
    public void setUnlocked(boolean unLock) {
        TrialPrefs.setFreemium(context, unLock);
        // Acknowledges only once per purchase. Play refunds purchases that are never acknowledged.
        if (unLock && purchase != null && !purchase.isAcknowledged()) {
            client.acknowledgePurchase(
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), acknowledgeListener);
        }
        // onClose fires on every call, whether locking or unlocking.
        if (listener != null)
            listener.onClose();
    }

    // Called when the purchase acknowledgement finishes.
    public final AcknowledgePurchaseResponseListener acknowledgeListener = BillingManager::onAcknowledged;

    // Function to handle in-app purchase.
    public void launchPurchaseFlow(FragmentActivity activity, Preference buyButton) {
        // Set the button title and open the in-app purchase dialog on click.
        buyButton.setTitle(R.string.aa_billing_unlock_full_version);
        buyButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // flowParams is read at click time, not when the handler is attached.
                client.launchBillingFlow(activity, flowParams);
                // Returning true marks the click as handled.
                return true;
            }
        });
    }

    /* Acknowledgement result is not used. */
    public static void onAcknowledged(BillingResult billingResult) {
    }
}
