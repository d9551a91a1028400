/*
 * Checks what MainActivity does on launch, on a new intent, on the back key and when sharing.
 * Saved notification payloads are kept in the "<package>.v2.playerprefs" preferences, and the
 * activity forwards them to the engine. Launch also clears posted notifications, saves an
 * advertising id and asks for notification permission. Messages to the engine are read from
 * UnityPlayer.messages, which is cleared before each test.
 */
package com.game.match.master.puzzle.board.tile.saga.androidplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.KeyEvent;

import com.game.match.master.puzzle.board.tile.saga.androidplugin.activities.InappActivity;
import com.game.match.master.puzzle.board.tile.saga.androidplugin.activities.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The preferences file the tests expect the plugin to read and write.
        prefs = context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
        UnityPlayer.messages.clear();
        // The advertising id lookup runs at once instead of on a background thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Posts one notification so a test can check that launch clears it.
     */
    private void showNotification() {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.notify(7, new Notification());
    }

    @Test
    public void launchSendsSavedPayloadsAndSetsUp() {
        // Both payloads are set before launch, and the launch should pass them on as they are.
        prefs.edit().putString("LocalNotificationUserInfo", "{\"coins\":\"500\"}")
                .putString("RemoteNotificationUserInfo", "{\"coins\":\"700\"}").apply();
        showNotification();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks the launch posted to the main thread before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[AppDelegate.DidReceiveLocalNotification({\"coins\":\"500\"}), "
                + "AppDelegate.DidReceiveRemoteNotification({\"coins\":\"700\"})]", UnityPlayer.messages.toString());
        // Every posted notification is cancelled on launch.
        assertEquals(0, shadowOf(context.getSystemService(NotificationManager.class)).size());
        // This is filled in during setup only because the executor override runs the lookup
        // inline.
        assertNotNull(prefs.getString("AdvertisementId", null));
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void relaunchSendsPayloadsAgain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Drops the launch messages, so only those from the new intent are checked.
        UnityPlayer.messages.clear();
        showNotification();

        controller.newIntent(new Intent(context, MainActivity.class));

        // With no payload saved, both messages are still sent, with an empty argument.
        assertEquals("[AppDelegate.DidReceiveLocalNotification(), AppDelegate.DidReceiveRemoteNotification()]",
                UnityPlayer.messages.toString());
        assertEquals(0, shadowOf(context.getSystemService(NotificationManager.class)).size());
    }

    /**
     * Sends a full press, down then up, since the activity acts on key up. Every press should
     * bring up the quit dialog.
     */
    private AlertDialog pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to quit the game?", shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void backKeyAsksBeforeQuitting() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog dialog = pressBack(activity);
        assertFalse(activity.isFinishing());
        // The negative button only closes the dialog; the activity keeps running.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // A second press with the positive button finishes the activity.
        pressBack(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * Launches the activity and can register one app that answers a plain-text ACTION_SEND, so
     * sharing has a target.
     */
    private MainActivity launchWithShareTarget(boolean target) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (target) {
            ResolveInfo whatsapp = new ResolveInfo();
            whatsapp.activityInfo = new ActivityInfo();
            whatsapp.activityInfo.packageName = "com.whatsapp";
            whatsapp.activityInfo.name = "com.whatsapp.ShareActivity";
            // Registered after launch, as nothing in launch needs it.
            shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), whatsapp);
        }
        shadowOf(activity).clearNextStartedActivities(); // the notification permission request
        UnityPlayer.messages.clear();
        return activity;
    }

    @Test
    public void shareStartsPickerAndThePickedApp() {
        MainActivity activity = launchWithShareTarget(true);

        PluginClass.shareAppLink(activity, "Share", "Subject", "Body");

        // The plugin first starts a picker for a result, with the request code the test expects.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3232, picker.requestCode);
        assertEquals(Intent.ACTION_PICK_ACTIVITY, picker.intent.getAction());
        // The registered target is offered as the first initial intent.
        assertEquals("com.whatsapp", ((Intent) picker.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getPackage());

        Intent picked = new Intent(Intent.ACTION_SEND).setComponent(new ComponentName("com.whatsapp", "com.whatsapp.ShareActivity"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Simulates the user choosing that target.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, picked);

        // After a pick, the engine is told the share succeeded and the chosen intent is started.
        assertEquals("[AppDelegate.HandleShareActivity(true)]", UnityPlayer.messages.toString());
        assertEquals(picked, shadowOf(activity).getNextStartedActivity());
        // The read-URI grant flag is removed from the chosen intent before it is started.
        assertEquals(0, picked.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void shareDoesNothingWithoutATargetOrAPick() {
        MainActivity activity = launchWithShareTarget(false);
        PluginClass.shareAppLink(activity, "Share", "Subject", "Body");
        // With no app able to take the share, no picker is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        activity = launchWithShareTarget(true);
        PluginClass.shareAppLink(activity, "Share", "Subject", "Body");
        Intent picker = shadowOf(activity).getNextStartedActivity();
        // A cancelled pick starts nothing and sends nothing.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, new Intent());
        // A result naming one of this app's own screens is not started either.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setComponent(new ComponentName(activity, InappActivity.class)));
        assertTrue(UnityPlayer.messages.isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
