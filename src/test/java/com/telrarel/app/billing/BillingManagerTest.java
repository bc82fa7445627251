/*
 * Checks BillingManager's ad answer and its handling of purchases against a billing client whose
 * purchases each test records with recordPurchaseForTest. checkAdsRemoved answers through a
 * callback: true when nothing is purchased, and false once "ads_remove" is recorded. Purchase
 * updates are fed to the private onPurchasesUpdated by reflection, as the client's listener would
 * deliver them. The tests also check which "ads_remove" purchases get acknowledged, how often the
 * constructor's callback runs, and that calls after dispose throw.
 */
package com.telrarel.app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * BillingManager on the billing stand-in in stubs/, which answers unpaid unless the test records
 * a purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    @After
    public void forgetPurchases() {
        // Recorded purchases are dropped after each test, so none carry over into the next.
        BillingClient.clearPurchasesForTest();
    }

    private static List<Boolean> checkAdsRemoved(BillingManager manager) {
        List<Boolean> answers = new ArrayList<>();
        // The tests expect exactly one answer as soon as this returns, so the callback runs before
        // checkAdsRemoved returns.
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

    /** Hands purchases to the manager as the client's purchase listener would. */
    private static void purchasesUpdated(BillingManager manager, Purchase... purchases) {
        // Response code 0 is the billing library's OK code, and the debug message is empty.
        BillingResult ok = ReflectionHelpers.callConstructor(BillingResult.class,
                ClassParameter.from(int.class, 0), ClassParameter.from(String.class, ""));
        // The private method is found by its name and its exact parameter types, BillingResult and
        // List.
        ReflectionHelpers.callInstanceMethod(manager, "onPurchasesUpdated",
                ClassParameter.from(BillingResult.class, ok),
                ClassParameter.from(List.class, Arrays.asList(purchases)));
    }

    @Test
    public void firstUnacknowledgedAdRemovalIsAcknowledged() {
        int[] refreshes = new int[1];
        BillingManager manager = new BillingManager(() -> refreshes[0]++);
        Purchase other = BillingClient.recordPurchaseForTest("other");
        Purchase first = BillingClient.recordPurchaseForTest("ads_remove");
        // Only the "ads_remove" purchase is acknowledged; the "other" purchase is left alone.
        purchasesUpdated(manager, other, first);
        assertFalse(other.isAcknowledged());
        assertTrue(first.isAcknowledged());

        Purchase second = BillingClient.recordPurchaseForTest("ads_remove");
        Purchase third = BillingClient.recordPurchaseForTest("ads_remove");
        // first is already acknowledged, so second is the first unacknowledged "ads_remove" in
        // this batch and third stays as it was. The count of 2 matches two batches, each of which
        // acknowledged one purchase.
        purchasesUpdated(manager, first, second, third);

        assertTrue(second.isAcknowledged());
        assertFalse(third.isAcknowledged());
        assertEquals(2, refreshes[0]);
    }
}
