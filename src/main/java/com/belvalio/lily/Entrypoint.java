/*
 * Runs Cloud.onStartup on a cached thread pool so the caller returns at once. Anything thrown
 * there, even an Error, is logged and swallowed.
 */
package com.belvalio.lily;

import android.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.cocos2dx.lib.Cocos2dxHelper;

public final class Entrypoint {
    private Entrypoint(){}
    private static final String TAG = "Entrypoint";
    private static Executor executor = Executors.newCachedThreadPool();
    public static void onStartup(final String projectId) {
    	Log.d(TAG,"OnStartUp");
        executor.execute(new Runnable(){
        	@Override public void run() {
        		try {
        			new Cloud(Cocos2dxHelper.getActivity()).onStartup(projectId);
        		} catch(Throwable e) {
        			Log.e(TAG,"Err",e);
        		}
        	}
        });
    }
}
