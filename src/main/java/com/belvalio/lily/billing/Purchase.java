/*
 * Immutable record of one in-app purchase, created only through fromString, which parses a
 * purchase JSON string and pairs it with its signature. fromString reads the individual fields and
 * keeps the raw string and signature unchanged, so the exact signed text stays available next to
 * the parsed values. It then hands everything to the private constructor, and the getters expose
 * each value.
 */
package com.belvalio.lily.billing;

import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

final class Purchase {
    private final static String TAG = Purchase.class.getSimpleName();

    /**
     * The exact JSON text that was parsed; it is kept next to signature_ so the pair can be passed
     * on as received rather than rebuilt from the fields.
     */
    private final String data_;
    private final String signature_;
    private final String orderId_;
    private final String packageName_;
    private final String productId_;
    private final Date purchaseTime_;
    private final State purchaseState_;
    private final String developerPayload_;
    private final String purchaseToken_;

    private Purchase(
            String data, String signature, String orderId,
            String packageName, String productId, Date purchaseTime,
            State purchaseState, String developerPayload, String purchaseToken) {
        data_ = data;
        signature_ = signature;
        orderId_ = orderId;
        packageName_ = packageName;
        productId_ = productId;
        purchaseTime_ = purchaseTime;
        purchaseState_ = purchaseState;
        developerPayload_ = developerPayload;
        purchaseToken_ = purchaseToken;
    }

    /**
     * A missing or mistyped field read by getString, getLong or getInt makes this throw
     * JSONException; the signature is stored without being checked.
     */
    public static Purchase fromString(String str, String sig) throws JSONException {
        final JSONObject object = new JSONObject(str);

        // always present fields
        final String orderId = object.getString("orderId");
        final String packageName = object.getString("packageName");
        final String productId = object.getString("productId");
        final Date purchaseTime = new Date(object.getLong("purchaseTime"));
        // The integer is used directly as an index into State: 0 becomes Purchased, 1 Cancelled, 2
        // Refunded; any other value throws ArrayIndexOutOfBoundsException rather than
        // JSONException.
        final State purchaseState = State.values()[object.getInt("purchaseState")];
        // The payload is optional; when the key is absent it becomes the empty string instead of
        // raising an exception.
        final String developerPayload = object.optString("developerPayload", "");
        final String purchaseToken = object.getString("purchaseToken");

        Log.d(TAG, "Purchase: " + str + " / sign: "+sig);
        return new Purchase(str, sig, orderId, packageName, productId, purchaseTime, purchaseState, developerPayload, purchaseToken );
    }

    public String getData() {
        return data_;
    }
    public String getSignature() {
        return signature_;
    }

    public String getOrderId() {
        return orderId_;
    }

    public String getPackageName() {
        return packageName_;
    }

    public String getProductId() {
        return productId_;
    }

    public Date getPurchaseTime() {
        return purchaseTime_;
    }

    public State getPurchaseState() {
        return purchaseState_;
    }

    public String getDeveloperPayload() {
        return developerPayload_;
    }

    public String getPurchaseToken() {
        return purchaseToken_;
    }

    /**
     * The declaration order matters because fromString maps the numeric purchaseState to a
     * constant by its position.
     */
    public enum State {
        Purchased,
        Cancelled,
        Refunded
    }
}
