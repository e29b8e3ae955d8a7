// Stand-in for Google Play Billing's purchase record: only the getters the app calls.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Unlike Play Billing's Purchase, which is built from the purchase JSON and a signature, this
 * class is built from its fields and writes its own JSON from only four of them.
 */
public class Purchase {

    private final String orderId;
    private final ArrayList<String> skus = new ArrayList<String>();
    private final long purchaseTime;
    private final String purchaseToken;
    private final String signature;
    private final String originalJson;

    public Purchase(String orderId, String productId, long purchaseTime, String purchaseToken, String signature) {
        this.orderId = orderId;
        this.skus.add(productId);
        this.purchaseTime = purchaseTime;
        this.purchaseToken = purchaseToken;
        this.signature = signature;
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", orderId);
            json.put("productId", productId);
            json.put("purchaseTime", purchaseTime);
            json.put("purchaseToken", purchaseToken);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        this.originalJson = json.toString();
    }

    public String getOrderId() {
        return orderId;
    }

    public ArrayList<String> getSkus() {
        return skus;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
