/*
 * Drives SpivActivity's purchase flow against the bound store and reads the answers that
 * ShadowLilySpivResponse collects. request takes a handle and a product id and returns a token,
 * and the screen answers once with the handle, token and product, using state 0 for purchased and
 * 1 for not. An unknown or already owned product gets no buy intent. An owned coin100 is answered
 * and then consumed, but it stays owned while another product is being bought.
 */
package com.belvalio.lily.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.melvenor.rnhotaru.GameHost;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SpivActivityTest {
    private Activity game;
    private InAppBillingServiceStandIn store;
    private int token;

    @Before
    public void setUp() throws Exception {
        game = GameHost.startGame();
        store = GameHost.bindStore();
    }

    private SpivActivity requested(String productId) {
        // The returned token is kept so that the answer can be matched against it.
        token = SpivActivity.request(0x1234L, productId);
        return GameHost.open(game, SpivActivity.class);
    }

    private SpivActivity buyFlowFor(String productId) throws Exception {
        SpivActivity screen = requested(productId);
        // The buy intent is sent only after the background billing calls finish, so the test waits
        // until the shadow has recorded an intent-sender request.
        GameHost.idleUntil(() -> shadowOf(screen).getLastIntentSenderRequest() != null);
        return screen;
    }

    private ShadowLilySpivResponse.Response answerTo(SpivActivity screen) throws Exception {
        GameHost.idleUntil(() -> !ShadowLilySpivResponse.responses.isEmpty());
        // Every answered flow must give exactly one answer and leave the screen finishing.
        assertEquals(1, ShadowLilySpivResponse.responses.size());
        assertTrue(screen.isFinishing());
        return ShadowLilySpivResponse.responses.get(0);
    }

    @Test
    public void aBuyFlowThatEndsUnpaidAnswersStateOneWithTheRequestsToken() throws Exception {
        SpivActivity screen = buyFlowFor("premium");
        InAppBillingServiceStandIn.cancelBuyFlow(screen);

        ShadowLilySpivResponse.Response r = answerTo(screen);
        assertEquals(0x1234L, r.handle);
        assertEquals(token, r.token);
        assertEquals("premium", r.product);
        assertEquals(1, r.state);
    }

    @Test
    public void aCompletedBuyFlowAnswersStateZeroWithThePurchase() throws Exception {
        SpivActivity screen = buyFlowFor("premium");
        String data = new JSONObject().put("orderId", "order.9").put("packageName", "com.melvenor.rnhotaru").put("productId", "premium")
                .put("purchaseTime", 1L).put("purchaseState", 0).put("purchaseToken", "t9").toString();
        // The result goes back with the request code the screen used, so the screen can match it
        // to its own flow; the extras use the billing service's buy-result keys.
        shadowOf(screen).callOnActivityResult(shadowOf(screen).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK,
                new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "sig"));

        ShadowLilySpivResponse.Response r = answerTo(screen);
        assertEquals("order.9", r.order);
        assertEquals(data, r.data);
        assertEquals("sig", r.signature);
        assertEquals(0, r.state);
    }

    @Test
    public void anOwnedProductAnswersStateZeroWithoutABuyIntent() throws Exception {
        store.recordPurchase("premium");
        SpivActivity screen = requested("premium");

        ShadowLilySpivResponse.Response r = answerTo(screen);
        assertEquals("premium", r.product);
        assertEquals(0, r.state);
        // No intent-sender request shows that the owned product skipped the buy screen.
        assertNull(shadowOf(screen).getLastIntentSenderRequest());
    }

    @Test
    public void aBuyScreenClosedWithoutResultDataAnswersStateOne() throws Exception {
        SpivActivity screen = buyFlowFor("premium");
        // A cancelled result with null data must still produce an answer, with state 1.
        shadowOf(screen).callOnActivityResult(shadowOf(screen).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);

        assertEquals(1, answerTo(screen).state);
    }

    @Test
    public void resumingAfterTheBuyScreenClosesNeitherBuysNorAnswersAgain() throws Exception {
        SpivActivity.request(0x1234L, "premium");
        // The controller is kept so the screen can be paused and resumed around the end of the buy
        // flow.
        ActivityController<SpivActivity> controller = Robolectric.buildActivity(SpivActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        SpivActivity screen = controller.get();
        GameHost.idleUntil(() -> shadowOf(screen).getLastIntentSenderRequest() != null);
        ShadowActivity.IntentSenderRequest flow = shadowOf(screen).getLastIntentSenderRequest();
        controller.pause();
        InAppBillingServiceStandIn.cancelBuyFlow(screen);
        controller.resume();
        // idleUntil cannot wait for something that must not happen, so the queue is run for about
        // a second (50 × 20 ms) to give a second buy or a second answer time to appear.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        // The same request object shows that no new buy intent was sent on resume.
        assertSame(flow, shadowOf(screen).getLastIntentSenderRequest());
        assertEquals(1, ShadowLilySpivResponse.responses.size());
    }

    @Test
    public void anUndeliveredCoinPurchaseIsAnsweredThenConsumed() throws Exception {
        store.recordPurchase("coin100");
        SpivActivity screen = requested("coin100");

        ShadowLilySpivResponse.Response r = answerTo(screen);
        assertEquals("coin100", r.product);
        assertEquals(0, r.state);
        // The store's owned list is empty, so coin100 was consumed after the answer was given.
        assertTrue(ownedProducts().isEmpty());
    }

    @Test
    public void anUndeliveredCoinPurchaseStaysWhenAnotherProductIsBought() throws Exception {
        store.recordPurchase("coin100");
        // Waiting until premium's buy intent is sent lets the screen get past its owned-item
        // checks before coin100 is looked at.
        buyFlowFor("premium");

        assertEquals(Arrays.asList("coin100"), ownedProducts());
    }

    private List<String> ownedProducts() throws Exception {
        // Asks the store directly, with API 3 and type inapp, for the product ids of owned items.
        return store.getPurchases(3, "com.melvenor.rnhotaru", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    }

    @Test
    public void anUnknownProductAnswersStateOne() throws Exception {
        SpivActivity screen = requested("gems");

        ShadowLilySpivResponse.Response r = answerTo(screen);
        assertEquals("gems", r.product);
        assertEquals(1, r.state);
        // No buy intent is sent for a product that is not in the catalogue.
        assertNull(shadowOf(screen).getLastIntentSenderRequest());
    }
}
