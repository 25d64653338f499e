/*
 * Checks BillingWrapper's failure paths against the store bound by GameHost.bindStore, whose
 * catalogue holds only coin100 and premium. Asking for a buy intent for gems must give a Left.
 * Consuming a purchase whose token the store never recorded must make consumePurchase throw
 * BillingException.
 */
package com.belvalio.lily.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.melvenor.rnhotaru.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingWrapperTest {
    @Test
    public void aNonZeroResponseCodeGivesLeftOrThrows() throws Exception {
        BillingWrapper billing = new BillingWrapper(RuntimeEnvironment.getApplication(), GameHost.bindStore());

        assertFalse(billing.createIntentFor(Product.fromString("{\"productId\":\"gems\"}"), "").isRight());
        Purchase notOwned = Purchase.fromString("{\"orderId\":\"o\",\"packageName\":\"com.melvenor.rnhotaru\",\"productId\":\"coin100\","
                + "\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"unknown\"}", "sig");
        assertThrows(BillingWrapper.BillingException.class, () -> billing.consumePurchase(notOwned));
    }
}
