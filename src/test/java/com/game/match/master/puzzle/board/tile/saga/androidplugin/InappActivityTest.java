/*
 * Runs the purchase flow end to end under Robolectric. The plugin call starts InappActivity from
 * MainActivity, and the test builds that activity from the started intent. It then drains the main
 * looper and checks the messages sent to the engine, which UnityPlayer.messages records as
 * "Object.Method(argument)". BillingClient.answerNextFlow sets the store's reply for the next
 * purchase flow only.
 */
package com.game.match.master.puzzle.board.tile.saga.androidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.game.match.master.puzzle.board.tile.saga.androidplugin.activities.InappActivity;
import com.game.match.master.puzzle.board.tile.saga.androidplugin.activities.MainActivity;
import com.game.match.master.puzzle.board.tile.saga.androidplugin.inapp.Security;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InappActivityTest {

    /**
     * A product the flow accepts, in contrast to the unknown id used in one test.
     */
    private static final String COINS = "com.game.match.master.puzzle.board.tile.saga.product_coin_1";

    private MainActivity game;

    @Before
    public void setUp() {
        // A fully created MainActivity, which the purchase call needs in order to start
        // InappActivity.
        game = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The message list is static, so it is cleared to keep one test's messages out of the
        // next.
        UnityPlayer.messages.clear();
    }

    // Buys as the game does and returns the purchase activity once billing has answered.
    private InappActivity buy(String productId) {
        PluginClass.purchaseProductWithIdentifier(game, productId);
        // The intent the plugin started carries the product, so building InappActivity from it
        // reproduces the real launch.
        InappActivity activity = Robolectric.buildActivity(InappActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        // Runs the work queued on the main thread, so the billing replies have arrived before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void unpaidPurchaseIsReportedAsCancelled() {
        InappActivity activity = buy(COINS);
        assertEquals(List.of("InAppManager.OnInAppFailed(User cancelled in-app purchase)"), UnityPlayer.messages);
        assertTrue(activity.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void storeAnswersReachUnity() {
        // Each reply is used by exactly one buy, so the three failure messages come out in the
        // order the replies were set.
        BillingClient.answerNextFlow(BillingClient.BillingResponseCode.OK, Purchase.PurchaseState.PURCHASED);
        buy(COINS);
        BillingClient.answerNextFlow(BillingClient.BillingResponseCode.OK, Purchase.PurchaseState.PENDING);
        buy(COINS);
        BillingClient.answerNextFlow(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, Purchase.PurchaseState.UNSPECIFIED_STATE);
        buy(COINS);
        assertEquals(List.of("InAppManager.OnInAppFailed(Error : Invalid Purchase)",
                "InAppManager.OnInAppFailed(Purchase is Pending. Please complete Transaction)",
                "InAppManager.OnInAppFailed(Item already owned.)"), UnityPlayer.messages);
    }

    @Test
    public void unknownProductStartsNoFlow() {
        // For an unknown product nothing is sent to the engine and the activity stays open.
        InappActivity activity = buy("com.example.unknown");
        assertTrue(UnityPlayer.messages.isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void offlinePurchaseClosesWithAToast() {
        // Makes the active network a disconnected Wi-Fi one, so the connection check reports
        // offline.
        shadowOf(game.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        InappActivity activity = buy(COINS);
        assertEquals("Please Check your internet connection", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void verifyPurchaseAcceptsOnlyATrueSignature() throws Exception {
        // A fresh key pair per run, so the only valid signature is the one made just below.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // Encoded without line breaks; verifyPurchase decodes it with DEFAULT, which accepts that
        // form.
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update("{\"productId\":\"coins\"}".getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        assertTrue(Security.verifyPurchase(key, "{\"productId\":\"coins\"}", signature));
        // Same signature, but the data is changed.
        assertFalse(Security.verifyPurchase(key, "{\"productId\":\"gems\"}", signature));
        // Valid base64, but not a signature of the data.
        assertFalse(Security.verifyPurchase(key, "{\"productId\":\"coins\"}", "c2lnbmF0dXJl"));
        // Empty data is rejected before the key is used.
        assertFalse(Security.verifyPurchase(key, "", signature));
        // A key that is not X.509 throws instead of returning false.
        assertThrows(IOException.class, () -> Security.verifyPurchase("bm90IGEga2V5", "{\"productId\":\"coins\"}", signature));
    }
}
