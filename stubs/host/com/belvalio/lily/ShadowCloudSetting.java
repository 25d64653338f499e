/*
 * Stand-in for the game's native library (cocos2dcpp) under Robolectric: CloudSetting loads no
 * library, and the GCM sender id comes from the setting "lily.senderId" that the host sets.
 */
package com.belvalio.lily;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CloudSetting.class)
public class ShadowCloudSetting {
	@Implementation
	protected static void __staticInitializer__() {}

	@Implementation
	protected static String getSenderId() {
		return System.getProperty("lily.senderId");
	}
}
