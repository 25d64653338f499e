/*
 * Runs a purchase restore for a native caller in its own activity. The static restore starts this
 * activity from the Cocos2dx activity with a random token and a native pointer, and returns that
 * token. Each resume binds the in-app billing service. On connection a wrapper is built and
 * purchases are fetched on a worker thread. The list is then handed with pointer and token to
 * LilySpivResponse.onRestore, and the activity finishes; each pause unbinds.
 */
package com.belvalio.lily.billing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.norrovia.functional.Either;
import org.norrovia.functional.Func;
import org.norrovia.functional.Right;

public class SpivRestoreActivity extends Activity {
	private static final String TAG = "SpivActivity";
	private long ptr;
	private int token;
	private final ExecutorService executor_ = Executors.newCachedThreadPool();
	private Handler handler_ = new Handler();
	private BillingWrapper billing_ = null;
	private ServiceConnection serviceConnection_ = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Missing extras fall back to 0 for both token and pointer.
		token = getIntent().getIntExtra("token", 0);
		ptr = getIntent().getLongExtra("ptr", 0);
		Log.d(TAG, String.format("Created for restore / token:%s ptr:%x", token, ptr));
	}

	/**
	 * Needs billing_ set first, so it is called only from onServiceConnected; the fetch runs off
	 * the UI thread.
	 */
	private void start(){
		executor_.submit(new Runnable() {
			public void run() {
				billing_.fetchPurchases().bind(new Func<List<Purchase>, Either<Exception, Void>>() {
					public Either<Exception, Void> apply(final List<Purchase> purchases) {
						// The result is delivered and the activity finishes on the thread that
						// created handler_.
						handler_.post(new Runnable() {
							public void run() {
								LilySpivResponse.onRestore(ptr, token, purchases);
								finish();
							}
						});
						// Void carries no value, so the success result wraps null.
						return new Right<Exception, Void>(null);
					}
				});
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		serviceConnection_ = new ServiceConnection() {
			public void onServiceConnected(final ComponentName name, final IBinder service) {
				Log.d(TAG, "ServiceConnected: " + name);
				billing_ = new BillingWrapper(SpivRestoreActivity.this, IInAppBillingService.Stub.asInterface(service));
				start();
			}

			public void onServiceDisconnected(final ComponentName name) {
				Log.d(TAG, "ServiceDisconnected: " + name);
				billing_ = null;
			}
		};
		// Binding happens on every resume, so a resume after a pause reconnects and fetches again.
		bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND"), serviceConnection_, BIND_AUTO_CREATE);
		Log.d(TAG, "Bind service: InAppBillingService");
	}

	@Override
	protected void onPause() {
		// The null check stops a second unbind on repeated pauses, which unbindService would
		// reject for an unregistered connection.
		if(null != serviceConnection_ ) {
			unbindService(serviceConnection_);
			Log.d(TAG, "Unbind service: InAppBillingService");
			serviceConnection_ = null;
		}
		super.onPause();
	}

	/**
	 * The random token lets the caller match the later onRestore call to this request, for example
	 * token 42 comes back with the purchases.
	 */
	public final static int restore (long ptr){
		try {
			Log.d(TAG, String.format(Locale.JAPAN, "Spiv Restore from %016x", ptr));
			Random r = new Random();
			Activity act = Cocos2dxHelper.getActivity();
			Log.d(TAG, String.format(Locale.JAPAN, "Cocos2dx Activity: %s", act==null? "(null)":act.toString()));
			int token = r.nextInt();
			Log.d(TAG, String.format(Locale.JAPAN, "Token: %d", token));
			Intent intent = new Intent(act, SpivRestoreActivity.class);
			intent.putExtra("token", token);
			intent.putExtra("ptr", ptr);
			act.startActivity(intent);
			Log.d(TAG, String.format(Locale.JAPAN, "Activity started: %s", SpivRestoreActivity.class.toString()));
			return token;
		}catch(RuntimeException e){
			Log.e(TAG, "Error was occured", e);
			// Errors are logged and then rethrown unchanged to the caller.
			throw e;
		}
	}
}
