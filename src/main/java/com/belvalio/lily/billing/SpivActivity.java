/*
 * A short-lived activity that carries out one in-app purchase of a single product requested from
 * native code and reports the outcome through LilySpivResponse. request starts it with a random
 * token, the native pointer and the product id; onResume binds the Play billing service, and the
 * first connection runs start once. start queries product details and owned purchases on a worker
 * thread. An existing purchase is answered at once; otherwise the buy intent is launched on the
 * main thread and its result arrives in onActivityResult. The outcomes handled here end with
 * response followed by finish.
 */
package com.belvalio.lily.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.norrovia.functional.Either;
import org.norrovia.functional.Func;
import org.norrovia.functional.Left;
import org.norrovia.functional.Right;

public class SpivActivity extends Activity{
    private final static String TAG = SpivActivity.class.getSimpleName();

    // The Google Play response codes as listed in Google's documentation

    // Successful response
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    // User pressed back or canceled a dialog
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    // Billing API version is not supported for the type requested
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    // Requested product is not available for purchase
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    // Invalid arguments provided to the API. This error can also
    // indicate that the application was not correctly signed or
    // properly set up for in-app billing in Google Play, or does
    // not have the necessary permissions in its manifest
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    // Fatal error during the API action
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    // Failure to purchase since item is already owned
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    // Failure to consume since item is not owned
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;


    /**
     * Random value generated in request and passed unchanged to every onResponse call made by this
     * activity; it is 0 if the intent lacks it.
     */
    private int token;
    /**
     * Native handle supplied by request; Java code only carries it and passes it back as the first
     * argument of onResponse.
     */
    private long ptr;
    private String productId;
    /**
     * Runs start's billing queries off the main thread; their results are sent back through
     * handler_.
     */
    private final ExecutorService executor_ = Executors.newCachedThreadPool();
    /**
     * Bound to the looper of the thread that constructs the activity, so runnables posted here run
     * where finish and the buy intent are invoked.
     */
    private Handler handler_ = new Handler();
    /**
     * Set when the billing service connects and cleared on disconnect; start, isProductPurchased,
     * startBilling and response all call through it.
     */
    private BillingWrapper billing_ = null;
    private ServiceConnection serviceConnection_ = null;
    /**
     * Each onResume binds again and gets a new onServiceConnected, so this flag keeps a second
     * purchase flow from being launched.
     */
    private boolean started_ = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing extras default to 0 for token and ptr and to null for productId.
        token = getIntent().getIntExtra("token", 0);
        ptr = getIntent().getLongExtra("ptr", 0);
        productId = getIntent().getStringExtra("productId");
        Log.d(TAG, String.format("Created for prod:%s token:%s ptr:%x", productId, token, ptr));
    }

    /**
     * Chains dependent steps on the worker thread: product details, then owned purchases, then the
     * ownership check. Each step runs only on the value produced by the one before, and an
     * exception carried by any step ends up in the ifLeft handler at the end.
     */
    private void start(){
        Log.d(TAG, "Start");
        // A single-element list, so only the requested product's details are fetched.
        final List<String> ids = Arrays.asList(productId);

        executor_.submit(new Runnable(){
            @Override
            public void run() {
                billing_.fetchProductDetails(ids)
                    .bind(new Func<List<Product>, Either<Exception,Void>>() {
                        @Override
                        public Either<Exception, Void> apply(final List<Product> products) {
                          Log.d(TAG, "Products fetched.");
                          // Purchases are fetched only after the product details succeed, which
                          // keeps both lists in scope for the ownership check.
                          return billing_.fetchPurchases().bind(new Func<List<Purchase>, Either<Exception,Void>>() {
                              @Override
                              public Either<Exception, Void> apply(final List<Purchase> purchases) {
                                  Log.d(TAG, "Purchase fetched.");
                                  return isProductPurchased(products,purchases).bind(new Func<Purchase, Either<Exception, Void>>() {
                                      @Override
                                      public Either<Exception, Void> apply(final Purchase purchase) {
                                          // isProductPurchased yields a null value when nothing
                                          // matching is owned, so null here means the purchase
                                          // flow has to start.
                                          if(purchase != null){
                                              Log.d(TAG, "Already Purchased: "+purchase.getData());
                                              // response and finish are posted to the main thread,
                                              // and the worker returns Right immediately so the
                                              // error handler below does not also fire.
                                              handler_.post(new Runnable(){
                                                  @Override
                                                  public void run() {
                                                      try{
                                                        response(purchase);
                                                      }finally{
                                                          finish();
                                                      }
                                                  }
                                              });
                                              return new Right<Exception, Void>(null);
                                          }else{
                                              Log.d(TAG, "Not purchased yet: "+productId);
                                              // filterProduct checks ownership again; if it fails,
                                              // its error flows to the ifLeft handler, which
                                              // reports failure.
                                              return filterProduct(products,purchases).bind(new Func<Product, Either<Exception, Void>>() {
                                                  @Override
                                                  public Either<Exception, Void> apply(final Product product) {
                                                      // startBilling is posted to the main thread, where
                                                      // the activity's own callbacks and onActivityResult
                                                      // also run.
                                                      handler_.post(new Runnable(){
                                                          @Override
                                                          public void run() {
                                                              Log.d(TAG, "Start billing..."+productId);
                                                              startBilling(product);
                                                          }
                                                      });
                                                      return new Right<Exception, Void>(null);
                                                  }

                                              });
                                          }
                                      }
                                  });
                              }
                          });
                        }


                    })
                    .ifLeft(new Func<Exception, Void>() {
                        @Override
                        public Void apply(final Exception error) {
                            // Reached when the details or purchases can't be fetched, the product
                            // is missing from the details, or filterProduct refuses; in each case
                            // native code receives result 1 with empty order, data and signature.
                            Log.e(TAG, "Exception on updating catalog: ", error);
                            handler_.post(new Runnable(){
                                @Override
                                public void run() {
                                    try{
                                        response(null);
                                    }finally{
                                        finish();
                                    }
                                }
                            });
                            return null;
                        }
                    });
            }
        });
    }

    /**
     * Finds the requested product in the fetched details and confirms that it is not already
     * owned. If ids repeat, the last match is kept. Example: products [coin100], no purchases,
     * productId coin100 gives Right(coin100); adding a Purchased coin100 purchase gives a Left
     * instead.
     */
    private Either<Exception,Product> filterProduct(List<Product> products, List<Purchase> purchases){
        Product product = null;
        for(Product p : products){
            if(productId.equals(p.getProductId())){
                product = p;
            }
        }
        if(product == null){
            return new Left<Exception, Product>(new IllegalStateException("Product not found: "+productId));
        }
        for(Purchase p : purchases){
            if(p.getPurchaseState() == Purchase.State.Purchased && p.getProductId().equals(productId)){
                return new Left<Exception, Product>(new IllegalStateException("Already purchased: "+productId+ " at :"+p.getPurchaseTime().toString()));
            }
        }
        return new Right<Exception, Product>(product);
    }

    /**
     * Returns Left only when the product is absent from the details. Otherwise it returns Right
     * holding the first Purchased purchase of the requested product, or Right(null). While
     * scanning, coin purchases not in the Purchased state are consumed and skipped. A failed
     * consume is only logged; that purchase still reaches the ownership test, which it can't pass
     * because its state is not Purchased.
     */
    private Either<Exception, Purchase> isProductPurchased(List<Product> products, List<Purchase> purchases){
        Product product = null;
        for(Product p : products){
            if(productId.equals(p.getProductId())){
                product = p;
            }
        }
        if(product == null){
            return new Left<Exception, Purchase>(new IllegalStateException("Product not found: "+productId));
        }
        for(Purchase p : purchases) {
            try{
                // coin items are consumables: an undelivered purchase is answered when its product is
                // requested and consumed then; one that did not complete is consumed here
                if(p.getProductId().startsWith("coin") && p.getPurchaseState() != Purchase.State.Purchased){
                    billing_.consumePurchase(p);
                    Log.d(TAG, "Consuming: "+p.getProductId());
                    continue;
                }
            }catch(Exception e){
                Log.e(TAG, "Error on consuming: ", e);
            }
            if (p.getPurchaseState() == Purchase.State.Purchased && p.getProductId().equals(productId)) {
                return new Right<Exception, Purchase>(p);
            }

        }
        // Not owning the product is a normal outcome that leads to the purchase flow, so it is a
        // Right rather than a Left.
        return new Right<Exception, Purchase>(null);
    }

    /**
     * Wraps the product in Right only to reuse the bind and ifLeft chain. A failure to create the
     * pending intent or to send it logs the error, reports failure to native code and closes the
     * activity.
     */
    private void startBilling(final Product product){
        new Right<Exception, Product>(product).bind(new Func<Product, Either<Exception,Void>>() {
            @Override
            public Either<Exception, Void> apply(final Product p) {
                Log.d(TAG, "Create intent for "+p.getProductId());
                return billing_.createIntentFor(p,"").bind(new Func<PendingIntent, Either<Exception,Void>>() {
                    @Override
                    public Either<Exception, Void> apply(PendingIntent pi) {
                        try {
                            Log.d(TAG, "Start intent for "+p.getProductId());
                            // Request code 0 and an empty fill-in intent; the store's answer comes
                            // back through onActivityResult, which does not examine the request
                            // code.
                            startIntentSenderForResult(pi.getIntentSender(), 0, new Intent(), 0, 0, 0);
                            return new Right<Exception, Void>(null);
                        } catch (IntentSender.SendIntentException e) {
                            return new Left<Exception, Void>(e);
                        }
                    }
                });
            }
        }).ifLeft(new Func<Exception, Void>() {
            @Override
            public Void apply(final Exception error) {
                Log.e(TAG, "Error on start buy intent: ", error);
                try{
                    response(null);
                }finally{
                    finish();
                }
                return null;
            }
        });
    }



    /**
     * Reads RESPONSE_CODE from the result extras, accepting an Integer or a Long; a Long is
     * narrowed with a plain cast. Any other type throws, and since onActivityResult wraps this
     * call only in try/finally, the exception leaves it after finish has run.
     */
    int getResponseCodeFromIntent(Intent i) {
        final Object o = (i == null || i.getExtras() == null) ? null : i.getExtras().get("RESPONSE_CODE");
        if (o == null) {
            // a missing response code is treated as OK
            return BILLING_RESPONSE_RESULT_OK;
        } else if (o instanceof Integer) {
            return ((Integer)o).intValue();
        } else if (o instanceof Long) {
            return (int)((Long)o).longValue();
        } else {
            throw new RuntimeException("Unexpected type for intent response code: " + o.getClass().getName());
        }
    }
    /**
     * Reports one outcome to native code. For a purchase of the requested product, state is 0 when
     * Purchased and 1 otherwise; coin products are consumed first, and a failed consume lowers the
     * state to 1. A purchase of a different product is only logged and makes no native call. A
     * null purchase reports failure 1 with empty order, data and signature.
     */
    private void response(Purchase purchase) {
        if (purchase != null && purchase.getProductId().equals(productId)) {
            Log.d(TAG, "response / " + purchase.getData());
            int state = (purchase.getPurchaseState() == Purchase.State.Purchased)? 0:1;
            try {
                if (purchase.getProductId().startsWith("coin")) {
                    billing_.consumePurchase(purchase);
                    Log.d(TAG, "Consuming: " + purchase.getProductId());
                }
            } catch (Exception e) {
                Log.e(TAG, "Error on consuming: ", e);
                // still owned, so it is answered again on the next request
                state = 1;
            }
            Log.d(TAG, String.format(Locale.JAPAN, "Purchase for %s@%08x has %s.", productId, ptr, purchase.getPurchaseState().toString()));
            LilySpivResponse.onResponse(ptr, token, purchase.getOrderId(), purchase.getProductId(), purchase.getData(), purchase.getSignature(), state);
        }else if(purchase != null){
            Log.d(TAG, "response / " + purchase.getData());
            Log.e(TAG, "Product id does not match: "+productId +" != "+purchase.getProductId());
        } else {
            LilySpivResponse.onResponse(ptr, token, "", productId, "", "", 1);
        }
    }

    /**
     * Returns a parsed Purchase only when the activity result is RESULT_OK, the billing response
     * code is OK, and both data and signature are present and parse. Every other case logs and
     * returns null, which response turns into a failure. Example: RESULT_CANCELED with
     * RESPONSE_CODE 1 yields null.
     */
    private Purchase handleActivityResult(int requestCode, int resultCode, Intent data){
        int responseCode = this.getResponseCodeFromIntent(data);
        String purchaseData = (data == null) ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = (data == null) ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
        Purchase purchase = null;
        Log.d(TAG, "Handle result: "+responseCode);
        // A missing RESPONSE_CODE counts as OK, so the activity result alone decides when the
        // extra is absent.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                Log.e(TAG, "Purchase data or signature was null!!");
            } else {
                try {
                    purchase = Purchase.fromString(purchaseData, dataSignature);
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to parse purchase data.", e);
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            Log.e(TAG, "Result code was OK but in-app billing response was not OK: " + purchaseData);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Log.e(TAG, "Purchase canceled - Response: " + purchaseData);
        } else {
            Log.e(TAG, "Purchase failed. Result code: " + Integer.toString(resultCode) + ". Response: " + resultCode);
        }
        return purchase;
    }



    /**
     * finish sits in finally, so the activity closes even when parsing or the native call throws.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "Intent returned: "+resultCode);
        try {
            response(handleActivityResult(requestCode, resultCode, data));
        }finally{
            finish();
        }
    }

    /**
     * The connection object is rebuilt on each resume and released on each pause, while started_
     * keeps start from running more than once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        serviceConnection_ = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "ServiceConnected: "+name);
                billing_ = new BillingWrapper(SpivActivity.this, IInAppBillingService.Stub.asInterface(service));
                if (!started_) {
                    started_ = true;
                    start();
                }
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "ServiceDisconnected: "+name);
                billing_ = null;
            }
        };
        // Binding is asynchronous; billing_ can be used only after onServiceConnected has run.
        bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND"), serviceConnection_, Context.BIND_AUTO_CREATE);
        Log.d(TAG, "Bind service: InAppBillingService");
    }

    @Override
    protected void onPause() {
        // serviceConnection_ is non-null only while a bind made in onResume is outstanding, so
        // each bind is paired with one unbind.
        if (serviceConnection_ != null) {
            unbindService(serviceConnection_);
            Log.d(TAG, "Unbind service: InAppBillingService");
            serviceConnection_ = null;
        }
        super.onPause();
    }


    /**
     * Entry point called with a native pointer and a product id. It starts SpivActivity from the
     * current Cocos2dx activity and returns the token at once, before any purchase result exists;
     * the same token is later passed to onResponse. RuntimeExceptions are logged and rethrown
     * unchanged.
     */
    public static final int request(long nativePointer, String productId){
        try {
            Log.d(TAG, String.format(Locale.JAPAN, "Spiv Request: %s from %016x", productId, nativePointer));
            final Random r = new Random();
            final Activity act = Cocos2dxHelper.getActivity();
            Log.d(TAG, String.format(Locale.JAPAN, "Cocos2dx Activity: %s", (act == null) ? "(null)" : act.toString()));
            // Any int can come out here, including zero and negative values.
            int token = r.nextInt();
            Log.d(TAG, String.format(Locale.JAPAN, "Token: %d", token));
            final Intent intent = new Intent(act, SpivActivity.class);
            intent.putExtra("token", token);
            intent.putExtra("ptr", nativePointer);
            intent.putExtra("productId", productId);
            act.startActivity(intent);
            Log.d(TAG, String.format(Locale.JAPAN, "Activity started: %s", SpivActivity.class.toString()));
            return token;
        }catch(RuntimeException e){
            Log.e(TAG, "Error was occured", e);
            throw e;
        }
    }

}
