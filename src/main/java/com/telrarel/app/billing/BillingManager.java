/*
 * Wraps a Play Billing client to report whether the ads_remove in-app item is owned, to launch its
 * purchase flow, and to acknowledge it once bought. Requests go through runWhenReady, which runs
 * the work at once on a connected client or queues it and starts a connection. The setup listener
 * then drains the queue in order. Purchase updates arrive through the listener set in the
 * constructor, which notifies the refresh listener and acknowledges the purchase. After dispose,
 * checkAdsRemoved and purchaseAdsRemoval throw IllegalStateException.
 */
package com.telrarel.app.billing;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.crashlytics.android.Crashlytics;
import com.telrarel.app.SBApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingManager {

    /**
     * Callback to notify when a Billing request has been resolved.
     */
    public interface ResultCallback<T> {
        void onResult(T result);
    }

    /**
     * Callback for those occasions in which your UI should refresh the data about your purchases.
     */
    public interface PurchaseRefreshListener {
        void onRefresh();
    }

    /**
     * Holds work deferred until the client connects; poll takes from the front, so tasks run in
     * the order they were queued.
     */
    private static class TaskQueue {
        private final List<Runnable> tasks = new ArrayList<>();

        void enqueue(Runnable task) {
            tasks.add(task);
        }

        boolean hasPending() {
            return tasks.size() != 0;
        }

        Runnable poll() {
            return tasks.remove(0);
        }

        void clear() {
            tasks.clear();
        }
    }

    private final BillingClient billingClient;
    private final TaskQueue tasks = new TaskQueue();
    /**
     * Shared by the constructor and every reconnect in runWhenReady. Queued tasks run only if the
     * client is ready after setup; after a failed setup they stay queued until a later connection
     * succeeds.
     */
    private final BillingClientStateListener purchaseListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult result) {
            reportResponse(result);
            if (billingClient.isReady()) {
                while (tasks.hasPending()) {
                    tasks.poll().run();
                }
            }

            // Logs when readiness and a response code of 0 (OK) disagree, for example a ready
            // client with a non-zero code.
            if (billingClient.isReady() != (result.getResponseCode() == 0)) {
                Crashlytics.logException(new Exception("False assumption"));
            }
        }

        @Override
        public void onBillingServiceDisconnected() {}
    };
    private final PurchaseRefreshListener refreshListener;
    private boolean disposed = false;

    public BillingManager(PurchaseRefreshListener refreshListener) {
        BillingClient.Builder builder = BillingClient
                .newBuilder(SBApplication.getAppContext());
        builder.enablePendingPurchases();
        // Routes every purchase update to onPurchasesUpdated, which refreshes the UI and
        // acknowledges an ads_remove purchase.
        builder.setListener((result, list) -> onPurchasesUpdated(result, list));
        billingClient = builder.build();

        this.refreshListener = refreshListener;

        // Connecting at once lets later calls usually find the client ready; if it is not,
        // runWhenReady queues the work and connects again.
        billingClient.startConnection(purchaseListener);

    }

    static void reportResponse(BillingResult result) {
        reportFailure(result);
    }

    private static void reportFailure(BillingResult result) {
        // Only code 7, named ITEM_ALREADY_OWNED by responseCodeName, is logged; every other code,
        // OK included, passes without a log.
        if (result.getResponseCode() == 7) {
            String msg = result.getDebugMessage();
            String codeName = responseCodeName(result.getResponseCode());
            Throwable ex = new Throwable("ResponseCode: " + codeName + ", msg: " + msg);
            Crashlytics.logException(ex);
        }
    }

    /**
     * Call this method to check if ads should be shown for this user. The callback receives
     * false when the ad removal has been purchased, true otherwise.
     *
     * @param callback results will be accessible through a Listener
     * @throws IllegalStateException if Billing facility is disposed
     */
    public void checkAdsRemoved(ResultCallback<Boolean> callback) {
        if (disposed) throw new IllegalStateException();
        runWhenReady(() -> {
            // Runs synchronously inside the task, so a queued check sees purchases as they stand
            // once the connection is up.
            List<Purchase> purchases = billingClient.queryPurchases("inapp").getPurchasesList();
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    // Any purchase matching "ads_remove" with getPurchaseState() == 1 (PURCHASED)
                    // answers false. A null or empty list answers true.
                    boolean isPurchaseAdsRemove = purchase.getSku().equals("ads_remove")
                            && purchase.getPurchaseState() == 1;
                    if (isPurchaseAdsRemove) {
                        callback.onResult(false);
                        return;
                    }
                }
            }

            callback.onResult(true);
        });
    }

    /**
     * This method triggers the flow for in-app purchases for ads removal.
     * If the sku details can't be fetched, the callback receives null; otherwise it receives
     * the result of launching the billing flow.
     *
     * @param activity the activity the billing flow is launched from
     * @param callback results will be accessible through a Listener
     */
    public void purchaseAdsRemoval(final Activity activity,
            final ResultCallback<BillingResult> callback) {
        querySkuDetails((result, skuDetailsList) -> {
            // A non-zero code means the sku query did not succeed; the caller gets null and the
            // list is not read.
            if (result.getResponseCode() != 0) {
                callback.onResult(null);
                Crashlytics.logException(new Exception("An error happen while trying to get sku details"));
            } else {
                // The query names the single sku ads_remove, so the first entry is taken as its
                // details.
                SkuDetails skuDetails = skuDetailsList.get(0);
                // Checked again because this callback arrives asynchronously and dispose may have
                // run since the query began.
                if (disposed) throw new IllegalStateException();
                runWhenReady(() -> {
                    BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                    builder.setSkuDetails(skuDetails);
                    final BillingFlowParams billingParams = builder.build();
                    BillingResult responseCode = billingClient
                            .launchBillingFlow(activity, billingParams);
                    callback.onResult(responseCode);
                });
            }
        });
    }

    /**
     * Asks for the details of the one in-app sku ads_remove and hands them to the given listener
     * when the asynchronous query completes.
     */
    private void querySkuDetails(final SkuDetailsResponseListener skuDetailListener) {
        if (disposed) throw new IllegalStateException();
        runWhenReady(() -> {
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setType("inapp");
            params.setSkusList(Collections.singletonList("ads_remove"));
            SkuDetailsParams skuDetailsParams = params.build();
            billingClient.querySkuDetailsAsync(skuDetailsParams, skuDetailListener);
        });
    }

    /**
     * Marks the manager disposed first so later requests throw, ends the connection, then drops
     * queued tasks so none of them runs afterwards.
     */
    public void dispose() {
        disposed = true;
        billingClient.endConnection();
        tasks.clear();
    }

    /**
     * The refresh listener is notified before the null check, so the UI refreshes even when an
     * update carries no purchases.
     */
    private void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        reportFailure(result);

        refreshListener.onRefresh();
        if (purchases == null) return;
        // Scans for the first ads_remove purchase not yet acknowledged; the break after the
        // request means at most one is acknowledged per update.
        for (Purchase purchase : purchases) {
            if (!purchase.getSku().equals("ads_remove")) continue;
            // Purchases already acknowledged are skipped and not acknowledged again here.
            if (purchase.isAcknowledged()) continue;

            // Acknowledge the ad removal purchase.
            AcknowledgePurchaseParams.Builder ackPurchaseParams =
                    AcknowledgePurchaseParams.newBuilder();
            ackPurchaseParams.setPurchaseToken(purchase.getPurchaseToken());
            ackPurchaseParams.setDeveloperPayload(purchase.getDeveloperPayload());
            AcknowledgePurchaseParams ackPurchaseParamsResult = ackPurchaseParams.build();
            billingClient.acknowledgePurchase(ackPurchaseParamsResult,
                    baseResult -> {
                        int responseCode = baseResult.getResponseCode();
                        // A failed acknowledge is only logged by its code name and is not retried
                        // here.
                        if (responseCode != 0) {
                            String codeName = responseCodeName(responseCode);
                            Crashlytics.logException(new Exception(codeName));
                        }
                    });
            break;
        }

    }

    // Runs the task right away when connected, otherwise queues it and reconnects.
    private void runWhenReady(final Runnable task) {
        if (billingClient.isReady()) {
            task.run();
        } else {
            tasks.enqueue(task);
            billingClient.startConnection(purchaseListener);
        }
    }

    /**
     * Maps Billing response codes to names for log messages; any code outside -3 to 8 gives
     * Unknown.
     */
    private static String responseCodeName(int code) {
        switch (code) {
            case -3:
                return "SERVICE_TIMEOUT";
            case -2:
                return "FEATURE_NOT_SUPPORTED";
            case -1:
                return "SERVICE_DISCONNECTED";
            case 0:
                return "OK";
            case 1:
                return "USER_CANCELED";
            case 2:
                return "SERVICE_UNAVAILABLE";
            case 3:
                return "BILLING_UNAVAILABLE";
            case 4:
                return "ITEM_UNAVAILABLE";
            case 5:
                return "DEVELOPER_ERROR";
            case 6:
                return "ERROR";
            case 7:
                return "ITEM_ALREADY_OWNED";
            case 8:
                return "ITEM_NOT_OWNED";
            default:
                return "Unknown";
        }
    }
}
