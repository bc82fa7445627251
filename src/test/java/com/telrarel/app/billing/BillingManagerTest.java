package com.telrarel.app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * BillingManager on the billing stand-in in stubs/, which answers unpaid unless the test records
 * a purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    @After
    public void forgetPurchases() {
        BillingClient.clearPurchasesForTest();
    }

    private static List<Boolean> checkAdsRemoved(BillingManager manager) {
        List<Boolean> answers = new ArrayList<>();
        manager.checkAdsRemoved(answers::add);
        return answers;
    }

    @Test
    public void unpaidUserIsShownAds() {
        BillingManager manager = new BillingManager(() -> {});
        assertEquals(List.of(true), checkAdsRemoved(manager));
    }

    @Test
    public void purchasedAdRemovalHidesAds() {
        BillingClient.recordPurchaseForTest("ads_remove");
        BillingManager manager = new BillingManager(() -> {});
        assertEquals(List.of(false), checkAdsRemoved(manager));
    }

    @Test
    public void callsAfterDisposeThrow() {
        BillingManager manager = new BillingManager(() -> {});
        manager.dispose();
        assertThrows(IllegalStateException.class, () -> manager.checkAdsRemoved(result -> {}));
        assertThrows(IllegalStateException.class,
                () -> manager.purchaseAdsRemoval(null, result -> {}));
    }
}
