/*
 * Stand-in for an ad SDK's offer wall (not rebuilt here): it remembers what it was initialised
 * with, refuses a launch before initialisation, and records and logs each launch.
 */
package net.metaps.sdk;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Factory {
	private static final String TAG = "OfferWallStandIn";

	/** The SDK's callback type; nothing is called back here. */
	public interface Listener {}

	/** Each launch as "userId/appName/mode/secretId/tag". */
	public static final List<String> launches = new ArrayList<String>();

	private static String userId_;
	private static String appName_;
	private static int mode_;

	public static void initialize(Activity activity, Listener listener, String userId, String appName, String appSecret, int mode) {
		userId_ = userId;
		appName_ = appName;
		mode_ = mode;
		Log.d(TAG, "Initialized for " + userId + " in " + appName + ", mode " + mode);
	}

	public static void launchOfferWall(Activity activity, String secretId, String tag) {
		if (userId_ == null) {
			throw new IllegalStateException("Offer wall launched before initialize");
		}
		String launch = userId_ + "/" + appName_ + "/" + mode_ + "/" + secretId + "/" + tag;
		launches.add(launch);
		Log.d(TAG, "Offer wall launched: " + launch);
	}
}
