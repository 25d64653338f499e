/*
 * Initialises the offer-wall SDK on the current game activity and then opens its offer wall with
 * the given secret id.
 */
package com.belvalio.lily;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import net.metaps.sdk.Factory;

import org.cocos2dx.lib.Cocos2dxHelper;

public class MetapsLauncher {
    private static final String TAG = "MetapsLauncher";
    public static void launch(String userId,String appName,String appSecret,String secretId) {
    	Log.d(TAG,"Start launching...");
    	Activity act = Cocos2dxHelper.getActivity();
    	Log.d(TAG,"Metaps Initializing...");
    	// The debug flag is 1 when the application info carries FLAG_DEBUGGABLE and 0 otherwise.
    	Factory.initialize(act, null, userId, appName, appSecret, isDebugMode(act) ? 1 : 0);
    	Log.d(TAG,"Start overfall launching...");
    	Factory.launchOfferWall(act, secretId, "");
    }
    private static boolean isDebugMode(final Context ctx) {
    	return (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
