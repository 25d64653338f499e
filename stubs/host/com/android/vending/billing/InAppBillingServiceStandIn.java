/*
 * Stand-in for the Play Store's billing service (the store is not rebuilt here); the host binds it
 * to the intent com.android.vending.billing.InAppBillingService.BIND. It answers unpaid: details for
 * the products in its catalogue, no purchases, and a buy flow that the user leaves (cancelBuyFlow).
 * Only a test's own call to recordPurchase makes a product owned; consuming removes it.
 */
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

public class InAppBillingServiceStandIn extends IInAppBillingService.Stub {
	private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
			ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

	private final Context context_;
	private final KeyPair key_;
	/** product id -> details JSON */
	private final Map<String, String> catalogue_ = new LinkedHashMap<String, String>();
	/** purchase token -> purchase JSON */
	private final Map<String, JSONObject> owned_ = new LinkedHashMap<String, JSONObject>();

	public InAppBillingServiceStandIn(Context context) throws GeneralSecurityException {
		context_ = context;
		// Each instance signs with its own new RSA key, so no app's Play Console public key
		// verifies these signatures, unlike Play, which signs with the key pair behind that public
		// key.
		key_ = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	public void addProduct(String productId, String title, String price) throws JSONException {
		// Details hold only these four fields, while Play's details also carry description,
		// price_amount_micros and price_currency_code.
		catalogue_.put(productId, new JSONObject().put("productId", productId).put("type", "inapp")
				.put("title", title).put("price", price).toString());
	}

	/** For a test's own call only: the app's account now owns the product. */
	public void recordPurchase(String productId) throws JSONException {
		String token = UUID.randomUUID().toString();
		owned_.put(token, new JSONObject().put("orderId", "order." + (owned_.size() + 1))
				.put("packageName", context_.getPackageName()).put("productId", productId)
				.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", "").put("purchaseToken", token));
	}

	/** The store's buy dialog is not rebuilt: the user leaves it, and the activity gets that result. */
	public static void cancelBuyFlow(Activity activity) {
		ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
		shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED,
				new Intent().putExtra("RESPONSE_CODE", USER_CANCELED));
	}

	@Override public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		if (!supported(apiVersion, type)) {
			return code(BILLING_UNAVAILABLE);
		}
		ArrayList<String> details = new ArrayList<String>();
		for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (catalogue_.containsKey(id)) {
				details.add(catalogue_.get(id));
			}
		}
		Bundle b = code(OK);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	@Override public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!supported(apiVersion, type)) {
			return code(BILLING_UNAVAILABLE);
		}
		if (!catalogue_.containsKey(sku)) {
			return code(ITEM_UNAVAILABLE);
		}
		for (JSONObject p : owned_.values()) {
			if (sku.equals(p.optString("productId")) && packageName.equals(p.optString("packageName"))) {
				return code(ITEM_ALREADY_OWNED);
			}
		}
		Intent flow = new Intent("com.android.vending.billing.PURCHASE").putExtra("productId", sku)
				.putExtra("packageName", packageName).putExtra("developerPayload", developerPayload);
		Bundle b = code(OK);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context_, 0, flow, 0));
		return b;
	}

	@Override public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		if (!supported(apiVersion, type)) {
			return code(BILLING_UNAVAILABLE);
		}
		ArrayList<String> items = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (JSONObject p : owned_.values()) {
			if (packageName.equals(p.optString("packageName"))) {
				items.add(p.optString("productId"));
				data.add(p.toString());
				signatures.add(sign(p.toString()));
			}
		}
		// No INAPP_CONTINUATION_TOKEN is ever set and continuationToken is ignored, so every owned
		// product comes in one reply, whereas Play may split a long list over several calls.
		Bundle b = code(OK);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	@Override public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		JSONObject p = owned_.get(purchaseToken);
		if (p == null || !packageName.equals(p.optString("packageName"))) {
			return ITEM_NOT_OWNED;
		}
		owned_.remove(purchaseToken);
		return OK;
	}

	private static boolean supported(int apiVersion, String type) {
		// A subscription type gets BILLING_UNAVAILABLE here, while Play's version-3 service also
		// handles subs.
		return apiVersion >= 3 && "inapp".equals(type);
	}

	private static Bundle code(int responseCode) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", responseCode);
		return b;
	}

	private String sign(String data) {
		try {
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initSign(key_.getPrivate());
			s.update(data.getBytes("UTF-8"));
			return Base64.getEncoder().encodeToString(s.sign());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
