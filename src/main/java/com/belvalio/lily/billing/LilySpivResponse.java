/*
 * Loads the cocos2dcpp native library and declares native callbacks that pass purchase results and
 * restored purchase lists to native code.
 */
package com.belvalio.lily.billing;

import java.util.List;

public class LilySpivResponse {
    static {
        System.loadLibrary("cocos2dcpp");
    }
    public static final native void onResponse(long handle, int token, String order, String prod, String data, String sig, int res);
    public static final native void onRestore(long handle, int token, List<Purchase> purchases);
}
