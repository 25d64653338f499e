/*
 * Wraps the bound billing service for this app's inapp items, passing API version 3 and the
 * package name read from the Context at construction on every call. Bundle answers go through
 * checked, which throws BillingException when RESPONSE_CODE is not
 * SpivActivity.BILLING_RESPONSE_RESULT_OK. The fetch and buy-intent calls catch that, a
 * RemoteException or a JSON parse error, and return it as a Left rather than throwing.
 * consumePurchase is the one call that throws its failures to the caller.
 */
package com.belvalio.lily.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.norrovia.functional.Either;
import org.norrovia.functional.Left;
import org.norrovia.functional.Right;

/**
 * Talks In-app Billing version 3 to the billing service for this app's "inapp" products.
 * A non-zero response code, a RemoteException or bad JSON gives Left.
 */
final class BillingWrapper {
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE = "inapp";

    private final String packageName_;
    private final IInAppBillingService service_;

    public BillingWrapper(Context context, IInAppBillingService service) {
        packageName_ = context.getPackageName();
        service_ = service;
    }

    /**
     * The ids are copied into an ArrayList because putStringArrayList only takes that type. Each
     * DETAILS_LIST entry is parsed on its own, and one entry without productId turns the whole
     * result into a Left, so no partial list is returned.
     */
    public Either<Exception, List<Product>> fetchProductDetails(List<String> ids) {
        try {
            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(ids));
            Bundle details = checked(service_.getSkuDetails(API_VERSION, packageName_, ITEM_TYPE, query));
            List<Product> products = new ArrayList<Product>();
            for (String json : details.getStringArrayList("DETAILS_LIST")) {
                products.add(Product.fromString(json));
            }
            return new Right<Exception, List<Product>>(products);
        } catch (RemoteException | JSONException | BillingException e) {
            return new Left<Exception, List<Product>>(e);
        }
    }

    public Either<Exception, List<Purchase>> fetchPurchases() {
        try {
            // The null continuation token asks for the first page of owned items.
            Bundle owned = checked(service_.getPurchases(API_VERSION, packageName_, ITEM_TYPE, null));
            List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            List<Purchase> purchases = new ArrayList<Purchase>();
            // Purchase data and signatures are paired by index, so entry i of each list must
            // describe the same purchase; the loop is bounded by the data list's size.
            for (int i = 0; i < data.size(); i++) {
                purchases.add(Purchase.fromString(data.get(i), signatures.get(i)));
            }
            return new Right<Exception, List<Purchase>>(purchases);
        } catch (RemoteException | JSONException | BillingException e) {
            return new Left<Exception, List<Purchase>>(e);
        }
    }

    /**
     * The int code is compared directly here instead of going through checked, because
     * consumePurchase answers with a code rather than a Bundle.
     */
    public void consumePurchase(Purchase purchase) throws RemoteException, BillingException {
        int code = service_.consumePurchase(API_VERSION, packageName_, purchase.getPurchaseToken());
        if (code != SpivActivity.BILLING_RESPONSE_RESULT_OK) {
            throw new BillingException(code);
        }
    }

    public Either<Exception, PendingIntent> createIntentFor(Product product, String developerPayload) {
        try {
            Bundle buy = checked(service_.getBuyIntent(API_VERSION, packageName_, product.getProductId(), ITEM_TYPE, developerPayload));
            return new Right<Exception, PendingIntent>(buy.getParcelable("BUY_INTENT"));
        } catch (RemoteException | BillingException e) {
            return new Left<Exception, PendingIntent>(e);
        }
    }

    private static Bundle checked(Bundle response) throws BillingException {
        // The code is read as a Number so that either an Integer or a Long is accepted, and a
        // missing code counts as success. For example, a Bundle holding 7 throws BillingException
        // with the message "Billing response code: 7".
        Object code = response.get("RESPONSE_CODE");
        int value = (code == null) ? SpivActivity.BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
        if (value != SpivActivity.BILLING_RESPONSE_RESULT_OK) {
            throw new BillingException(value);
        }
        return response;
    }

    static final class BillingException extends Exception {
        BillingException(int responseCode) {
            super("Billing response code: " + responseCode);
        }
    }
}
