/*
 * Wraps one BillingClient for an activity. The constructor builds the client with a listener that
 * forwards the connection, purchase and consume callbacks to the caller's BillingUpdatesListener,
 * and then connects at once. initiatePurchaseFlow and consumeAsync pass requests straight to the
 * client. destroy disconnects the client and drops it, so both request methods do nothing
 * afterwards.
 */
package net.obdefen.util.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects to the billing service, starts purchases, and consumes them, passing each answer to
 * the screen's listener on the main thread.
 */
public class BillingManager {

    /**
     * The owner implements these callbacks; only the client listener built in the constructor
     * invokes them.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onPurchasesUpdated(List<Purchase> purchases);

        void onConsumeFinished(String token, int result);
    }

    private final Activity mActivity;
    private final BillingUpdatesListener mBillingUpdatesListener;
    /**
     * Not final because destroy sets it to null, and null is how every method knows the manager
     * was destroyed.
     */
    private BillingClient mBillingClient;

    public BillingManager(Activity activity, final BillingUpdatesListener updatesListener) {
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        mBillingClient = new BillingClient(activity, new BillingClient.Listener() {
            @Override
            public void onConnected() {
                mBillingUpdatesListener.onBillingClientSetupFinished();
            }

            @Override
            public void onPurchaseResult(int responseCode, Purchase purchase) {
                // A cancelled or failed purchase delivers nothing.
                if (responseCode == BillingClient.OK && purchase != null) {
                    // A fresh one-element list each time, so the listener gets only the purchase
                    // that just succeeded.
                    List<Purchase> purchases = new ArrayList<Purchase>();
                    purchases.add(purchase);
                    mBillingUpdatesListener.onPurchasesUpdated(purchases);
                }
            }

            @Override
            public void onConsumed(String purchaseToken, int responseCode) {
                // Unlike purchases, consume results are forwarded whatever the code, so the
                // listener must check the result itself.
                mBillingUpdatesListener.onConsumeFinished(purchaseToken, responseCode);
            }
        });
        // No separate start call exists; the connection begins as soon as the manager is
        // constructed.
        mBillingClient.connect();
    }

    // 購入フローを開始する
    public void initiatePurchaseFlow(String productId, String type) {
        // After destroy this is null, and a purchase request is silently dropped.
        if (mBillingClient != null) {
            mBillingClient.launchPurchase(mActivity, productId, type);
        }
    }

    // 購入済みアイテムを消費する
    public void consumeAsync(String purchaseToken) {
        if (mBillingClient != null) {
            mBillingClient.consume(purchaseToken);
        }
    }

    /**
     * A second call finds the client already null and does nothing.
     */
    public void destroy() {
        if (mBillingClient != null) {
            mBillingClient.disconnect();
            mBillingClient = null;
        }
    }
}
