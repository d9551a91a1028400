// Stand-in for the Play Billing library's client (an outside billing service; no store is asked).
// The connection is always set up; SKU details are answered for each id asked; the purchases this
// store holds are answered, consumed and acknowledged. A billing flow answers unpaid
// (USER_CANCELED) unless a test's own call to answerNextFlow sets another answer. Purchases are
// signed with this stand-in's own key, which is not the app's, so they never pass the app's check.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONObject;

import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    private static final List<Purchase> owned = new ArrayList<>();
    private static PrivateKey storeKey;
    private static int nextFlowCode = BillingResponseCode.USER_CANCELED;
    private static int nextFlowState;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: the next billing flow answers this code, with OK a purchase in this state. */
    public static void answerNextFlow(int responseCode, int purchaseState) {
        nextFlowCode = responseCode;
        nextFlowState = purchaseState;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        handler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku));
        }
        handler.post(() -> detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    /**
     * skuType is ignored, so every held purchase is answered; the real client answers only
     * purchases of the asked type.
     */
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener purchasesListener) {
        List<Purchase> purchases = new ArrayList<>(owned);
        handler.post(() -> purchasesListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases));
    }

    /**
     * Answers OK even when no held purchase has this token, where the real client reports the item
     * as not owned.
     */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        owned.removeIf(purchase -> purchase.getPurchaseToken().equals(params.getPurchaseToken()));
        handler.post(() -> consumeListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK), params.getPurchaseToken()));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener acknowledgeListener) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                purchase.acknowledged = true;
            }
        }
        handler.post(() -> acknowledgeListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
    }

    /**
     * Neither this nor the other calls check isReady; the real client answers SERVICE_DISCONNECTED
     * when it is not connected.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        int code = nextFlowCode;
        int state = nextFlowState;
        answerNextFlow(BillingResponseCode.USER_CANCELED, Purchase.PurchaseState.UNSPECIFIED_STATE);
        List<Purchase> purchases = null;
        if (code == BillingResponseCode.OK) {
            Purchase purchase = sell(params.getSkuDetails().getSku(), state);
            owned.add(purchase);
            purchases = Collections.singletonList(purchase);
        }
        List<Purchase> answer = purchases;
        handler.post(() -> listener.onPurchasesUpdated(new BillingResult(code), answer));
        return new BillingResult(BillingResponseCode.OK);
    }

    private static Purchase sell(String sku, int state) {
        try {
            if (storeKey == null) {
                storeKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
            }
            String json = new JSONObject()
                    .put("productId", sku)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("purchaseState", state)
                    .toString();
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(storeKey);
            signer.update(json.getBytes());
            return new Purchase(json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * build checks nothing here; the real builder throws when no listener was set or pending
         * purchases were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }
}
