/*
 * Stand-in for the cocos2d-x engine's Cocos2dxHelper (the engine is not rebuilt here): it only
 * keeps the game's activity, which the engine's host hands in with init().
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxHelper {
	private static Activity sActivity;

	public static void init(Activity activity) {
		sActivity = activity;
	}

	public static Activity getActivity() {
		return sActivity;
	}
}
