// Stand-in for Google Play billing, which is not available here. The client connects at once
// and answers on the main looper; it owns nothing and takes no payment, so every billing flow ends
// as canceled by the user.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private static final String TAG = "BillingClient";
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int connectionState;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * In this stub the connection always succeeds on the next main-looper turn without any
     * service; Google Play billing binds to the Play service and can fail.
     */
    public void startConnection(BillingClientStateListener listener) {
        connectionState = CONNECTING;
        handler.post(() -> {
            connectionState = CONNECTED;
            listener.onBillingSetupFinished(ok());
        });
    }

    /** DISCONNECTED 0, CONNECTING 1, CONNECTED 2. */
    public int getConnectionState() {
        return connectionState;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            found.add(new ProductDetails(product.productId, product.productType));
        }
        handler.post(() -> listener.onProductDetailsResponse(ok(), found));
    }

    /**
     * In this stub no purchase screen opens: the parameters are logged, OK is returned, and a
     * USER_CANCELED update is always posted, unlike Google Play billing, which shows the purchase
     * flow.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        StringBuilder flow = new StringBuilder("launchBillingFlow");
        for (BillingFlowParams.ProductDetailsParams product : params.productDetailsParamsList) {
            flow.append(" productId=").append(product.productDetails.getProductId())
                    .append(" offerToken=").append(product.offerToken);
        }
        flow.append(" accountId=").append(params.obfuscatedAccountId)
                .append(" profileId=").append(params.obfuscatedProfileId);
        BillingFlowParams.SubscriptionUpdateParams update = params.subscriptionUpdateParams;
        if (update != null) {
            flow.append(" oldPurchaseToken=").append(update.oldPurchaseToken)
                    .append(" originalExternalTransactionId=").append(update.originalExternalTransactionId)
                    .append(" prorationMode=").append(update.replaceSkusProrationMode)
                    .append(" replacementMode=").append(update.subscriptionReplacementMode);
        }
        Log.i(TAG, flow.toString());
        handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(
                BillingResponseCode.USER_CANCELED, "Payments can't be taken here: the flow was canceled."), null));
        return ok();
    }

    /**
     * Every token gets ITEM_NOT_OWNED in this stub, unlike Google Play billing, which consumes an
     * owned purchase.
     */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        handler.post(() -> listener.onConsumeResponse(notOwned(params.purchaseToken), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        handler.post(() -> listener.onAcknowledgePurchaseResponse(notOwned(params.purchaseToken)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        handler.post(() -> listener.onQueryPurchasesResponse(ok(), new ArrayList<>()));
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        handler.post(() -> listener.onPurchaseHistoryResponse(ok(), new ArrayList<>()));
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private static BillingResult notOwned(String purchaseToken) {
        return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Nothing is owned here: no purchase has the token " + purchaseToken + ".");
    }
}
