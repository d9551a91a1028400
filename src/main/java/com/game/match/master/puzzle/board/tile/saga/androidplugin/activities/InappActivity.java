/*
 * Runs a single in-app purchase for the Unity game and reports the result to the Unity object
 * "InAppManager". onCreate calls initInApp, which fills mSkuList from productIds and connects a
 * BillingClient. When setup succeeds, it shows the wait dialog, calls consume to settle purchases
 * the account already owns, and queries product details. The details callback calls startPurchase,
 * which copies the static item and launches the billing flow for the matching product. Results go
 * through onPurchasesUpdated, handlePurchase (signature check, acknowledge) and
 * onAcknowledgePurchaseResponse back into consume, which sends the receipt to Unity and finishes;
 * failure paths end through ShowErrorMessage or finish.
 */
package com.game.match.master.puzzle.board.tile.saga.androidplugin.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.game.match.master.puzzle.board.tile.saga.androidplugin.Utils.Utilities;
import com.game.match.master.puzzle.board.tile.saga.androidplugin.inapp.Security;
import com.game.match.master.puzzle.board.tile.saga.androidplugin.views.AbstractRelativeLayout;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class InappActivity extends Activity implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener, ConsumeResponseListener {
    /**
     * Used only by verifyValidSignature, which passes it to Security.verifyPurchase for every
     * signature check in consume and handlePurchase.
     */
    private String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqDEKoxSd6Y7kLdbjeoILQEJSQBHuF1iOsB51I8ynroq7DHR/wplsBMRQf6GEL2TLM38lXDm6xPUTijxL37Mu4TNq8DmzBV5LxXj3i5ROyVY7CJuK6wm9/aeoXX657lc99WZB/U6CJs2cQILAvUG1CtbxhYF+DNxCaXkkj/avU+L2IShFaujnOlp8egHpO3AU+oCmWvrGFA80tMfd0xNYfp5QN78h63PInv2uNG++f00tt0SmB+Go5C11GwYyIqo9AHXHFPpHIrQMvKszTKZx7wWoKVRlFfuzz74+b2+Jywy/8KaNk6OveuqUQQngCVhNlVD/Bmti3bDX7QxOI2wZcwIDAQAB";
    /**
     * Static, so the reference is shared across instances; setWaitScreen(false) dismisses whatever
     * dialog it holds and sets it back to null.
     */
    private static ProgressDialog ringProgressDialog;
    /**
     * Must be set before the billing setup in onCreate reaches startPurchase, which copies it into
     * itemForPurchase. inAppPurchase compares it without case, but consume compares it with case.
     */
    public static String item;
    private String itemForPurchase;
    private ViewSettingScreen mainView;
    private BillingClient billingClient;
    /**
     * initInApp copies these into mSkuList, and only these IDs are queried, so item has to name
     * one of them or inAppPurchase finds no details to launch.
     */
    private String[] productIds = new String[]{"com.game.match.master.puzzle.board.tile.saga.product_growth_bundle", "com.game.match.master.puzzle.board.tile.saga.product_deluxe_bundle", "com.game.match.master.puzzle.board.tile.saga.product_premium_bundle", "com.game.match.master.puzzle.board.tile.saga.product_piggy_bank", "com.game.match.master.puzzle.board.tile.saga.product_remove_ads", "com.game.match.master.puzzle.board.tile.saga.product_coin_1","com.game.match.master.puzzle.board.tile.saga.product_coin_2", "com.game.match.master.puzzle.board.tile.saga.product_coin_3"};

    /**
     * Replaced by the store's result in getAvailableProducts, then searched by inAppPurchase.
     */
    private List<SkuDetails> mSkuDetailsList = new ArrayList<>();
    private final List<String> mSkuList = new ArrayList<>();
    private String LOG_TAG = "LOG_TAG";

    /**
     * The empty body means the back key does nothing while this activity is shown, so a purchase
     * can't be abandoned that way.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Sends the text to Unity's OnInAppFailed, then closes the wait dialog and ends the activity,
     * so each caller uses it as the last step of a failure path.
     */
    private void ShowErrorMessage(String strMessage) {
        UnityPlayer.UnitySendMessage("InAppManager", "OnInAppFailed", strMessage);
        setWaitScreen(false);
        finish();
    }

    /**
     * Only logs the outcome; the success message to Unity is sent from consume, not from here.
     */
    @Override
    public void onConsumeResponse(BillingResult billingResult, String outToken) {
        String output;

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            output = "Purchase Token:" + outToken + "consumed";
        } else {
            output = "Error consuming purchase, responseCode:" + billingResult.getResponseCode();
        }
        Log.i("Payments", output);
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        // Only a successful acknowledgement goes on to consume, which settles and reports the
        // purchase.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            consume();
        }
    }

    private void consume() {
        // Queries every owned INAPP purchase instead of using the one handlePurchase saw, so
        // purchases left over from earlier runs are settled too; called once after billing setup
        // and again after each acknowledgement.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
                    for (Purchase purchase : purchases) {
                        // A purchase whose signature fails the check is skipped, neither consumed
                        // nor reported.
                        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
                            continue;
                        }
                        ConsumeParams consumeParams =
                                ConsumeParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        // Consumption starts before the product match below, so every verified
                        // purchase is consumed whether or not it is the item being bought; the
                        // result arrives in onConsumeResponse.
                        billingClient.consumeAsync(consumeParams,InappActivity.this);

                        // Only the first product ID is compared. Example: if itemForPurchase is
                        // product_coin_1 but the owned purchase is product_coin_2, the else branch
                        // runs and Unity gets OnInAppFailed.
                        String purchaseSKU = purchase.getSkus().get(0);
                        if (purchaseSKU.equals(itemForPurchase)) {
                            // Unity gets three messages in this order: receipt JSON, signature,
                            // then the order ID with the success call.
                            UnityPlayer.UnitySendMessage("InAppManager", "SetReceiptData", purchase.getOriginalJson());
                            UnityPlayer.UnitySendMessage("InAppManager", "SetSignature", purchase.getSignature());
                            UnityPlayer.UnitySendMessage("InAppManager", "OnInAppSuccessful", purchase.getOrderId());
                            setWaitScreen(false);
                            finish();
                            // Returning here ends the loop at the first match, so the remaining
                            // purchases in the list are not visited.
                            return;
                        } else {
                            System.out.println("TSAndroid: Error While Consuming.....");
                            ShowErrorMessage("Unable to process your request.");
                        }
                    }
                }
            }
        });
    }

    private void getAvailableProducts() {
        // A client that isn't ready ends the flow with this text and no query is made.
        if (!billingClient.isReady()) {
            ShowErrorMessage("PAYMENTS_MESSAGE_VERSION_NOT_COMPATIBLE");
        } else if (billingClient.isReady()) {

            SkuDetailsParams.Builder skuParams = SkuDetailsParams.newBuilder()
                    .setSkusList(mSkuList).setType(BillingClient.SkuType.INAPP);

            billingClient.querySkuDetailsAsync(skuParams.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                         List<SkuDetails> skuDetailsList) {
                            Log.i(LOG_TAG, "onSkuDetailsResponse: result.responseCode");
                            // A non-OK result closes without any message to Unity, whereas an OK
                            // result with an empty or null list reports "Purchase Item not Found".
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                    // Only products the store returned can be matched later by
                                    // inAppPurchase.
                                    mSkuDetailsList = skuDetailsList;
                                    startPurchase();
                                } else {
                                    ShowErrorMessage("Purchase Item not Found");
                                }

                            } else {
                                setWaitScreen(false);
                                finish();
                            }

                        }
                    }
            );
        }
    }

    private void handlePurchase(Purchase purchase) {
        // Only PURCHASED purchases are verified and acknowledged; PENDING and UNSPECIFIED_STATE
        // end the activity with a message to Unity.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
                ShowErrorMessage("Error : Invalid Purchase");
                return;
            }
            // An already acknowledged purchase leads to no call here, so this path does not reach
            // onAcknowledgePurchaseResponse or consume.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
            }
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            ShowErrorMessage("Purchase is Pending. Please complete Transaction");

        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            ShowErrorMessage("Purchase Status Unknown");

        }
    }

    private void initInApp() {
        System.out.println("TSAndroid: initInApp ");
        // mSkuList is a per-instance final list, so each new activity starts from an empty list
        // and fills it once here.
        for (int i = 0; i < productIds.length; i++) {
            mSkuList.add(productIds[i]);
        }
        // This activity is set as the purchases listener, so purchase results arrive in
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases()
                .setListener(this)
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.i(LOG_TAG, "Billing client successfully set up");
                    setWaitScreen(true);
                    // consume runs before products are queried so that owned purchases are settled
                    // first; both calls are asynchronous, so this code does not fix the order
                    // their callbacks arrive in.
                    consume();
                    getAvailableProducts();
                } else {
                    setWaitScreen(false);
                    finish();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is only logged; nothing here reconnects.
                Log.i(LOG_TAG, "Billing service disconnected");
            }
        });

    }

    private void startPurchase() {
        // This check runs after product details have loaded; going offline ends the activity with
        // a toast and no message to Unity.
        if (!Utilities.isOnline(InappActivity.this)) {
            Toast.makeText(InappActivity.this, "Please Check your internet connection", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Copying the value here means later changes to the static item don't change which product
        // consume matches.
        itemForPurchase = item;
        setWaitScreen(true);
        inAppPurchase();
    }

    /**
     * true creates and shows a new dialog and stores it in the static field, and false dismisses
     * and clears it; any exception from either is swallowed, so callers can use it in any window
     * state.
     */
    private void setWaitScreen(boolean set) {
        try {
            if (set) {
                ringProgressDialog = ProgressDialog.show(this, "Please wait ...", "Your purchase is in process...", true);
                // The dialog's default content is replaced by a bare ProgressBar on a transparent
                // background.
                ringProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                ProgressBar pbar = new ProgressBar(this);
                ringProgressDialog.setContentView(pbar);
            } else {
                if (ringProgressDialog != null) {
                    ringProgressDialog.dismiss();
                    ringProgressDialog = null;
                }

            }
        } catch (Exception e) {
        }
    }

    /**
     * A transparent placeholder used as the activity's content; its layout is built in initView,
     * which onCreate defers to the first layout pass.
     */
    private class ViewSettingScreen extends AbstractRelativeLayout {
        private Context mContext;

        public ViewSettingScreen(Context context) {
            super(context);
            mContext = context;

        }

        public void initView() {
            RelativeLayout mainLayout = new RelativeLayout(mContext);
            mainLayout.setLayoutParams(getParamsRelative(1280, 720, 0, 0));
            mainLayout.setBackgroundColor(Color.TRANSPARENT);
            addView(mainLayout);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainView = new ViewSettingScreen(this);
        setContentView(mainView);
        // The listener removes itself before calling initView, so initView runs only once, at the
        // first global layout.
        mainView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Utilities.removeOnGlobalLayoutListener(mainView, this);
                mainView.initView();
            }
        });
        // Billing setup starts right away and does not wait for the layout listener above.
        initInApp();
    }

    /**
     * Does a linear, case-insensitive search and launches the flow for the first match only; if
     * nothing matches, no flow is launched.
     */
    public void inAppPurchase() {
        try {
            for (int i = 0; i < mSkuDetailsList.size(); i++) {
                SkuDetails skuDetails = mSkuDetailsList.get(i);
                if (itemForPurchase.equalsIgnoreCase(skuDetails.getSku())) {
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .build();
                    // The returned result isn't checked here; the outcome arrives later in
                    // onPurchasesUpdated.
                    billingClient.launchBillingFlow(this, billingFlowParams);
                    break;
                }
            }
        } catch (Exception e) {
            setWaitScreen(false);
            finish();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // An OK code with a null list goes to the else branch and gets the generic message.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else {
            String message = "Unable to process your request.";
            // ITEM_ALREADY_OWNED maps to "Item already owned.", USER_CANCELED and DEVELOPER_ERROR
            // both map to the cancel text, and any other code keeps the generic text.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                message = "Item already owned.";
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED
                    || billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                message = "User cancelled in-app purchase";
            }
            ShowErrorMessage(message);

        }

    }

    /**
     * An IOException from Security.verifyPurchase counts as invalid, so consume skips that
     * purchase and handlePurchase rejects it.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            return Security.verifyPurchase(this.base64EncodedPublicKey, signedData, signature);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("TSAndroid: onActivityResult(" + requestCode + "," + resultCode + "," + data);
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // super.onDestroy runs first, and any exception from unbinding or ending the connection is
        // printed and swallowed; endConnection is called only if initInApp built the client.
        try {
            super.onDestroy();
            Utilities.unbindDrawables(mainView);
            System.gc();
            if (billingClient != null) {
                billingClient.endConnection();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
