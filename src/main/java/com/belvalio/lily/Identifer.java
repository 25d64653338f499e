/*
 * Builds an opaque device secret by joining a salt to a device label and hashing the result with
 * MD5 into lowercase hex. The label prefers the telephony device id and falls back to the Wi-Fi
 * MAC address.
 */
package com.belvalio.lily;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.cocos2dx.lib.Cocos2dxHelper;

public class Identifer {
    /**
     * getBytes uses the platform default charset.
     */
    private static String md5hash(String input) {
    	return md5hash(input.getBytes());
    }
    /**
     * Returns null if the MD5 algorithm is unavailable.
     */
    private static String md5hash(byte[] bytes) {
        String hash = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(bytes);
			byte[] digestRaw = digest.digest();
			 
	        StringBuilder sb = new StringBuilder();
	        for (int i = 0; i < digestRaw.length; i++) {
	            // Masking turns a signed byte such as -1 into 255, and values below 0x10 get a
	            // leading zero, so 0x0a prints as 0a and the 16-byte digest always gives 32
	            // characters.
	            int b = digestRaw[i] & 0xFF;
	            if (b < 0x10) sb.append('0');
	            sb.append( Integer.toHexString(b) );
	        }
	        hash = sb.toString();
		} catch (NoSuchAlgorithmException _e) {
		}
        return hash;
    }
    /**
     * Returns null when neither id is available, and string concatenation in getIdentifier then
     * hashes the text null.
     */
    private static String getDeviceID(Context context) {
    	String id = getIMEI(context);
    	if( id != null ) {
    		return "IMEI: " + id;
    	} else {
        	id = getMACAddress(context);
    		if( id != null ) {
        		return  "MAC: " + id;
    		}
    	}
    	return null;
    }
    private static String getIMEI(Context context) {
    	TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }
    private static String getMACAddress(Context context) {
    	WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    	WifiInfo info = manager.getConnectionInfo();
    	return info.getMacAddress();
    }
    public static String getIdentifier(String salt) {
    	// The device label is read through the current Cocos2d activity.
    	return md5hash(salt + " / " + getDeviceID(Cocos2dxHelper.getActivity()));
    }
    public static String getIdentifier() {
    	return getIdentifier("SALT_PLACEHOLDER");
    }
}
