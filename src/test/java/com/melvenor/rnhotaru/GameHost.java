/*
 * Gives the tests their shared setup and a run method that walks each feature once. startGame
 * comes first: it grants READ_PHONE_STATE, sets an IMEI and the lily.senderId property, builds a
 * plain Activity for Cocos2dxHelper and resets the recorded billing answers. The code under test
 * starts screens through that activity, and open builds each one from the intent it recorded.
 * Background work reaches the tests through the main looper, which idleUntil runs until a
 * condition holds or ten seconds pass.
 */
package com.melvenor.rnhotaru;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.webkit.WebView;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.belvalio.lily.BabelCompanion;
import com.belvalio.lily.Entrypoint;
import com.belvalio.lily.Identifer;
import com.belvalio.lily.MetapsLauncher;
import com.belvalio.lily.MyWebView;
import com.belvalio.lily.Shareman;
import com.belvalio.lily.billing.ShadowLilySpivResponse;
import com.belvalio.lily.billing.SpivActivity;
import com.belvalio.lily.billing.SpivRestoreActivity;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import net.metaps.sdk.Factory;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;

import standin.DeviceApiServer;

/**
 * The start: does the part of the engine, the game's C++ side and the device, then calls each
 * job's entry point once as the game would and prints what came back.
 * Run it with: mvn -q test -Dtest=GameHost
 */
@RunWith(RobolectricTestRunner.class)
public class GameHost {
    /**
     * bindStore maps an Intent with this action to the store, so the billing code must bind with
     * this same action to reach it.
     */
    public static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    /** The game's activity, handed to the engine's helper, on a device with an IMEI. */
    public static Activity startGame() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before the device id is set and read.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        // Registration needs this sender id; CloudTest clears it to make registration fail.
        System.setProperty("lily.senderId", "123456789012");
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Cocos2dxHelper.init(game);
        // The answers are held in static fields, so each startGame resets them for the next test.
        ShadowLilySpivResponse.reset();
        return game;
    }

    /** The store's billing service, bound to the billing intent, with a small catalogue. */
    public static InAppBillingServiceStandIn bindStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        InAppBillingServiceStandIn store = new InAppBillingServiceStandIn(app);
        store.addProduct("coin100", "100 coins", "$0.99");
        store.addProduct("premium", "Premium", "$4.99");
        // Binding with BILLING_BIND now connects to this store under the billing service's
        // component name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(BILLING_BIND),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
        return store;
    }

    /** Creates the screen that the game last started, as Android would. */
    public static <T extends Activity> T open(Activity from, Class<T> screen) {
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // opened only once.
        return Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** Runs the main thread's queue until the condition holds (background work posts to it). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline makes a condition that never holds fail the test instead of hanging the
        // run.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // idle runs whatever background threads have posted so far, and the short sleep gives
            // them time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Calls a static method as JNI does, whatever its access. */
    public static String jni(Class<?> owner, String method) throws Exception {
        Method m = owner.getDeclaredMethod(method);
        // setAccessible allows a private method, the null receiver fits a static method, and the
        // cast expects a String return.
        m.setAccessible(true);
        return (String) m.invoke(null);
    }

    @Test
    public void run() throws Exception {
        // Sends Android log output to the console alongside the printed results.
        ShadowLog.stream = System.out;
        Activity game = startGame();
        InAppBillingServiceStandIn store = bindStore();
        DeviceApiServer server = new DeviceApiServer();
        // Device API posts go to the local server for this run.
        System.setProperty("lily.deviceApi", server.url());
        try {
            System.out.println("locale: " + jni(BabelCompanion.class, "getCurrentLocaleCountry") + " / " + jni(BabelCompanion.class, "getCurrentLocaleLanguage"));
            System.out.println("identifier: " + Identifer.getIdentifier() + " (salted: " + Identifer.getIdentifier("game") + ")");

            Entrypoint.onStartup("project-1");
            idleUntil(() -> !server.registrations.isEmpty());
            System.out.println("registered at the device API: " + server.registrations.get(0));

            Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "Hotaru").putExtra("text", "New stage!");
            game.sendBroadcast(push);
            shadowOf(Looper.getMainLooper()).idle();
            // Id 0 is the notification that a plain push posts, as CloudReceiverTest checks.
            Notification n = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
            System.out.println("notification 0: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));

            MyWebView.launch("https://example.com/news", false);
            MyWebView web = open(game, MyWebView.class);
            Menu menu = new RoboMenu(web);
            web.onCreateOptionsMenu(menu);
            // Items 0 and 1 are the menu's first two entries, printed by title.
            System.out.println("web view loaded: " + shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl()
                    + ", menu: " + menu.getItem(0).getTitle() + " / " + menu.getItem(1).getTitle());

            // Types 0 and 1 are the ones that start a share screen for open to build.
            for (int type = 0; type < 2; type++) {
                Shareman.launch(type, "I cleared stage 3! https://example.com/game");
                Shareman share = open(game, Shareman.class);
                System.out.println("share type " + type + ": " + shadowOf((WebView) share.findViewById(R.id.webView1)).getLastLoadedUrl());
            }

            MetapsLauncher.launch("player-1", "rnhotaru", "app-secret", "secret-id");
            System.out.println("offer wall: " + Factory.launches.get(Factory.launches.size() - 1));

            int token = SpivActivity.request(0x1234L, "premium");
            SpivActivity buy = open(game, SpivActivity.class);
            idleUntil(() -> shadowOf(buy).getLastIntentSenderRequest() != null);
            InAppBillingServiceStandIn.cancelBuyFlow(buy);
            // The answer is read straight after cancelBuyFlow, without idling the looper.
            ShadowLilySpivResponse.Response r = ShadowLilySpivResponse.responses.get(0);
            System.out.println("request token " + token + " -> onResponse token " + r.token + ", product " + r.product
                    + ", state " + r.state + (r.state == 0 ? " (purchased)" : " (not purchased)"));

            token = SpivRestoreActivity.restore(0x5678L);
            // The restore screen reads the owned purchases and answers through the restores list,
            // which is awaited next.
            open(game, SpivRestoreActivity.class);
            idleUntil(() -> !ShadowLilySpivResponse.restores.isEmpty());
            System.out.println("restore token " + token + " -> onRestore token " + ShadowLilySpivResponse.restores.get(0).token
                    + ", purchases: " + ShadowLilySpivResponse.restores.get(0).purchases.size());
        } finally {
            // The server is stopped even when an earlier step fails.
            server.stop();
        }
    }
}
