/*
 * Stand-in for the game's native library (cocos2dcpp) under Robolectric: LilySpivResponse loads no
 * library, and what the game would receive is logged and kept for the host and the tests.
 */
package com.belvalio.lily.billing;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(LilySpivResponse.class)
public class ShadowLilySpivResponse {
	private static final String TAG = "GameStandIn";

	public static final class Response {
		public final long handle;
		public final int token;
		public final String order, product, data, signature;
		public final int state;

		Response(long handle, int token, String order, String product, String data, String signature, int state) {
			this.handle = handle;
			this.token = token;
			this.order = order;
			this.product = product;
			this.data = data;
			this.signature = signature;
			this.state = state;
		}
	}

	public static final class Restore {
		public final long handle;
		public final int token;
		public final List<Purchase> purchases;

		Restore(long handle, int token, List<Purchase> purchases) {
			this.handle = handle;
			this.token = token;
			this.purchases = purchases;
		}
	}

	public static final List<Response> responses = new ArrayList<Response>();
	public static final List<Restore> restores = new ArrayList<Restore>();

	@Implementation
	protected static void __staticInitializer__() {}

	@Implementation
	protected static void onResponse(long handle, int token, String order, String prod, String data, String sig, int res) {
		Log.d(TAG, String.format("onResponse %x token:%d order:%s product:%s state:%d data:%s", handle, token, order, prod, res, data));
		responses.add(new Response(handle, token, order, prod, data, sig, res));
	}

	@Implementation
	protected static void onRestore(long handle, int token, List<Purchase> purchases) {
		Log.d(TAG, String.format("onRestore %x token:%d purchases:%d", handle, token, purchases.size()));
		for (Purchase p : purchases) {
			Log.d(TAG, "  " + p.getProductId() + " " + p.getPurchaseState() + " " + p.getData());
		}
		restores.add(new Restore(handle, token, purchases));
	}

	@Resetter
	public static void reset() {
		responses.clear();
		restores.clear();
	}
}
