/*
 * Exposes the push sender id from the native library, which is loaded when the class initialises.
 */
package com.belvalio.lily;

public class CloudSetting {
	static {
		System.loadLibrary("cocos2dcpp");
	}
	public final static native String getSenderId();
}
