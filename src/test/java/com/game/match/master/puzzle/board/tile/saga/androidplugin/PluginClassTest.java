/*
 * Tests the static helpers of PluginClass against a launched MainActivity and its preferences
 * file. The helpers covered are the get-or-set preference keys, device facts, the signing-key hash
 * log, the store page, the review flow, the connectivity check, toasts and AppsFlyer events.
 */
package com.game.match.master.puzzle.board.tile.saga.androidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.game.match.master.puzzle.board.tile.saga.androidplugin.activities.MainActivity;
import com.google.android.play.core.review.ReviewManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PluginClassTest {

    private MainActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        prefs = activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
    }

    @Test
    public void firstValueForAKeyStays() {
        prefs.edit().putString("k", "").apply();
        // The first value stored for a key is returned, and later values are ignored.
        assertEquals("a", PluginClass.GetSetSpecificKeyToPref(activity, "k", "a"));
        assertEquals("a", PluginClass.GetSetSpecificKeyToPref(activity, "k", "b"));
        assertEquals("a", prefs.getString("k", ""));
    }

    @Test
    public void firstDeviceIdStays() {
        // The device id follows the same rule, under the MyDeviceID key.
        assertEquals("id-1", PluginClass.GetSetUDIDToKeychain(activity, "id-1"));
        assertEquals("id-1", PluginClass.GetSetUDIDToKeychain(activity, "id-2"));
        assertEquals("id-1", prefs.getString("MyDeviceID", ""));
    }

    @Test
    public void deviceFacts() {
        ShadowBuild.setManufacturer("Maker");
        ShadowBuild.setModel("Phone 9");
        ShadowBuild.setVersionRelease("15");
        assertEquals("29", PluginClass.GetBuildNumber(activity));
        assertEquals("Phone 9", PluginClass.GetDeviceModel());
        assertEquals("15", PluginClass.GetDeviceOSVersion());
        // Manufacturer and model are joined by a space.
        assertEquals("Maker Phone 9", PluginClass.GetDeviceSystemName());
    }

    @Test
    public void logHashKeyPrintsTheSigningKeyHash() {
        // Replaces the package's signatures with one known certificate, so the printed hash is
        // fixed.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[]{new Signature("01020304")};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // LogHashKey prints rather than returns, so standard output is captured. The finally block
        // restores it for the tests that follow.
        System.setOut(new PrintStream(out, true));
        try {
            PluginClass.LogHashKey(activity);
        } finally {
            System.setOut(console);
        }
        // SHA-1 of the bytes 01 02 03 04, in base64
        assertTrue(out.toString(), out.toString().contains("EtraH/9NR4et4zMxRyAsO0Q+N28="));
    }

    @Test
    public void ratingPageOpensTheStoreAppOrTheWeb() {
        // With nothing able to handle the market scheme, the web store page opens.
        PluginClass.RedirectToAppStoreRatingPage(activity);
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()),
                shadowOf(activity).getNextStartedActivity().getData());

        Uri market = Uri.parse("market://details?id=" + activity.getPackageName());
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.Details";
        // Once an app answers the market intent, that intent is used instead.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, market), store);
        PluginClass.RedirectToAppStoreRatingPage(activity);
        assertEquals(market, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void deleteLocalNotificationKeyRemovesTheReward() {
        prefs.edit().putString("LocalNotificationUserInfo", "{\"coins\":\"500\"}").apply();
        PluginClass.deleteLocalNotificationKey(activity);
        assertFalse(prefs.contains("LocalNotificationUserInfo"));
    }

    @Test
    public void reviewFlowStartsOnlyOnceTheRequestIsGranted() throws Exception {
        // As in a new process, where no review request has completed yet.
        java.lang.reflect.Field reviewInfo = PluginClass.class.getDeclaredField("reviewInfo");
        reviewInfo.setAccessible(true);
        // reviewInfo is static and an earlier launch could have set it, so it is reset here.
        reviewInfo.set(null, null);
        int launched = ReviewManager.flowsLaunched;

        PluginClass.googleInAppReview(activity);
        // Without review info, no flow is launched.
        assertEquals(launched, ReviewManager.flowsLaunched);

        // A new launch completes the review request, so the next call launches exactly one flow.
        Robolectric.buildActivity(MainActivity.class).setup();
        PluginClass.googleInAppReview(activity);
        assertEquals(launched + 1, ReviewManager.flowsLaunched);
    }

    @Test
    public void internetAvailabilityFollowsTheConnection() {
        // Robolectric's default network is connected.
        assertTrue(PluginClass.isInternetAvailableNative(activity));
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(PluginClass.isInternetAvailableNative(activity));
    }

    @Test
    public void toastShowsTheMessageLong() {
        PluginClass.showToastMessage(activity, "Hello");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void appsFlyerEventCarriesTheRevenue() {
        // The value is sent as a one-entry map keyed by the given name.
        PluginClass.trackAppsFlyerEventsAndroid(activity, "af_purchase", "af_revenue", "1.99");
        assertEquals("af_purchase", AppsFlyerLib.getInstance().lastEventName);
        assertEquals(Map.of("af_revenue", "1.99"), AppsFlyerLib.getInstance().lastEventValues);
    }
}
