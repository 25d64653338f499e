/*
 * Checks that SpivRestoreActivity, started through restore with a handle, reads the store's owned
 * purchases and hands them back through ShadowLilySpivResponse with that handle and the token that
 * restore returned. With only premium recorded, the restore must carry exactly one purchase, and
 * it must be in the Purchased state.
 */
package com.belvalio.lily.billing;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.melvenor.rnhotaru.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpivRestoreActivityTest {
    @Test
    public void restoreHandsTheOwnedPurchasesToTheGameWithItsToken() throws Exception {
        Activity game = GameHost.startGame();
        InAppBillingServiceStandIn store = GameHost.bindStore();
        store.recordPurchase("premium");

        int token = SpivRestoreActivity.restore(0x5678L);
        GameHost.open(game, SpivRestoreActivity.class);
        GameHost.idleUntil(() -> !ShadowLilySpivResponse.restores.isEmpty());

        ShadowLilySpivResponse.Restore r = ShadowLilySpivResponse.restores.get(0);
        assertEquals(0x5678L, r.handle);
        assertEquals(token, r.token);
        assertEquals(1, r.purchases.size());
        assertEquals("premium", r.purchases.get(0).getProductId());
        assertEquals(Purchase.State.Purchased, r.purchases.get(0).getPurchaseState());
    }
}
