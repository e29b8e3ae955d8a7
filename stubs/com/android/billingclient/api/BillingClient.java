// Stand-in for Google Play Billing (not its API): it answers every purchase as unpaid, so the
// purchase is cancelled and no Purchase is delivered. Only a test may set answerPaid to true;
// then a purchase delivers a Purchase with a generated order id and token, and consuming it
// answers OK. Nothing in the app sets answerPaid. Answers arrive on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class BillingClient {

    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int ITEM_NOT_OWNED = 8;
    public static final int DISCONNECTED = -1;

    /** Set by tests only: true answers purchases as paid. */
    public static boolean answerPaid = false;

    public interface Listener {
        void onConnected();

        /** purchase is null unless responseCode is OK. */
        void onPurchaseResult(int responseCode, Purchase purchase);

        void onConsumed(String purchaseToken, int responseCode);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<String> unconsumedTokens = new HashSet<String>();
    private Listener listener;
    private boolean connected = false;

    public BillingClient(Context context, Listener listener) {
        this.listener = listener;
    }

    public void connect() {
        handler.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    connected = true;
                    listener.onConnected();
                }
            }
        });
    }

    public void launchPurchase(Activity activity, final String productId, String type) {
        final int code;
        final Purchase purchase;
        if (!connected) {
            code = DISCONNECTED;
            purchase = null;
        } else if (answerPaid) {
            String token = UUID.randomUUID().toString();
            String orderId = "GPA.STANDIN-" + UUID.randomUUID().toString().substring(0, 18);
            purchase = new Purchase(orderId, productId, System.currentTimeMillis(), token, "");
            unconsumedTokens.add(token);
            code = OK;
        } else {
            code = USER_CANCELED;
            purchase = null;
        }
        handler.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onPurchaseResult(code, purchase);
                }
            }
        });
    }

    public void consume(final String purchaseToken) {
        final int code;
        if (!connected) {
            code = DISCONNECTED;
        } else if (unconsumedTokens.remove(purchaseToken)) {
            code = OK;
        } else {
            code = ITEM_NOT_OWNED;
        }
        handler.post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onConsumed(purchaseToken, code);
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }
}
