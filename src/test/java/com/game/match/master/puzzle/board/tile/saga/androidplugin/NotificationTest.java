/*
 * Tests local notifications from scheduling to firing, and push messages as they arrive.
 * Scheduling stores request codes as a JSON array under "notification_request_codes", starting at
 * 1001 and growing by one per call. Firing removes its code, and cancelling all resets the list.
 * The reward shown by each kind is saved under LocalNotificationUserInfo or
 * RemoteNotificationUserInfo. A new reward is saved only when it is larger than the other kind's,
 * and saving it empties the other.
 */
package com.game.match.master.puzzle.board.tile.saga.androidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.game.match.master.puzzle.board.tile.saga.androidplugin.NotificationLocal.LocalNotificationReceiver;
import com.game.match.master.puzzle.board.tile.saga.androidplugin.NotificationRemote.RemoteNotificationRegistration;
import com.game.match.master.puzzle.board.tile.saga.androidplugin.activities.MainActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private Context context;
    private SharedPreferences prefs;
    /**
     * Shadows of the system services; they let the test read scheduled alarms and posted
     * notifications.
     */
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
        alarms = shadowOf(context.getSystemService(AlarmManager.class));
        notifications = shadowOf(context.getSystemService(NotificationManager.class));
        // As in a new process, no notification is scheduled yet.
        PluginClass.cancelAllNotifications(context);
    }

    /**
     * Title and text joined by "/", for a compact check.
     */
    private String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE) + "/" + notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void scheduledNotificationFiresWithItsReward() {
        // An earlier remote reward of 300, which the local reward of 500 should replace.
        prefs.edit().putString("RemoteNotificationUserInfo", "{\"coins\":\"300\"}").apply();
        long now = System.currentTimeMillis();
        // 5400 s is 5,400,000 ms, or 90 minutes, which the trigger check below expects.
        PluginClass.scheduleNotification(context, 5400, "Daily", "Title", "Msg", "500", true, false, false, 1);
        PluginClass.scheduleNotification(context, 7200, "Hourly", "Other", "Msg", "10", false, false, false, 0);
        // Codes are given in call order: 1001 for the first schedule, 1002 for the second.
        assertEquals("[1001,1002]", prefs.getString("notification_request_codes", ""));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        // 2000 ms of slack covers the time between reading the clock and scheduling.
        assertEquals(now + 90 * 60 * 1000, alarm.triggerAtTime, 2000);
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        // Local notifications are posted under the id the test expects here.
        Notification notification = notifications.getNotification(1598);
        assertEquals("Title/Msg", title(notification));
        assertEquals("TSAD_channel_11", notification.getChannelId());
        assertEquals(R.layout.custom_image_notification, notification.contentView.getLayoutId());
        assertEquals("{\"identifier\":\"tilesaga12345\",\"type\":\"Daily\",\"coins\":\"500\"}", prefs.getString("LocalNotificationUserInfo", ""));
        // Once the local reward is saved, the remote one is set to an empty string, not removed.
        assertEquals("", prefs.getString("RemoteNotificationUserInfo", null));
        // Only the code of the fired alarm is removed; the second alarm's code stays.
        assertEquals("[1002]", prefs.getString("notification_request_codes", ""));
    }

    @Test
    public void cancelAllCancelsEveryAlarm() {
        PluginClass.scheduleNotification(context, 600, "Daily", "Title", "Msg", "500", true, true, true, 0);
        PluginClass.scheduleNotification(context, 1200, "Daily", "Title", "Msg", "500", true, true, true, 0);

        PluginClass.cancelAllNotifications(context);

        // Every alarm scheduled so far has its pending intent cancelled.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertTrue(shadowOf(alarm.operation).isCanceled());
        }
        assertEquals("[]", prefs.getString("notification_request_codes", ""));
        PluginClass.scheduleNotification(context, 600, "Daily", "Title", "Msg", "500", true, true, true, 0);
        // After cancelling all, numbering starts again from 1001.
        assertEquals("[1001]", prefs.getString("notification_request_codes", ""));
    }

    /**
     * Calls the receiver directly with the extras an alarm would carry. Each call posts under the
     * same id and replaces the previous notification.
     */
    private Notification receiveLocal(boolean sound, boolean badge, boolean color, String coins) {
        Intent intent = new Intent(context, LocalNotificationReceiver.class)
                .putExtra("notification_title", "Title").putExtra("notification_message", "Msg")
                .putExtra("notification_reward_coins", coins).putExtra("notification_type", "Daily")
                .putExtra("notification_sound", sound).putExtra("notification_badge", badge)
                .putExtra("notification_color", color).putExtra("notification_image_tag", 0);
        new LocalNotificationReceiver().onReceive(context, intent);
        return notifications.getNotification(1598);
    }

    @Test
    public void localChannelAndViewFollowTheSettings() {
        // The channel depends on the sound and badge settings.
        assertEquals("TSAD_channel_10", receiveLocal(true, true, false, "5").getChannelId());
        assertEquals("TSAD_channel_12", receiveLocal(false, true, false, "5").getChannelId());
        Notification plain = receiveLocal(false, false, false, "5");
        assertEquals("TSAD_channel_13", plain.getChannelId());
        // With every option off, no custom view is set.
        assertNull(plain.contentView);
        // The color option alone picks the custom layout.
        assertEquals(R.layout.custom_notification, receiveLocal(false, false, true, "5").contentView.getLayoutId());
    }

    @Test
    public void localRewardIsSavedOnlyWhenItBeatsTheRemoteOne() {
        prefs.edit().putString("RemoteNotificationUserInfo", "{\"coins\":\"300\"}").apply();
        // 300 does not beat the remote 300, so a tie is not saved.
        receiveLocal(true, true, false, "300");
        // A non-numeric reward is not saved.
        receiveLocal(true, true, false, "lots");
        // A missing reward is not saved either.
        receiveLocal(true, true, false, null);
        assertEquals("", prefs.getString("LocalNotificationUserInfo", ""));
        assertEquals("{\"coins\":\"300\"}", prefs.getString("RemoteNotificationUserInfo", ""));
    }

    private Notification push(String key, String value) {
        Map<String, String> data = new HashMap<>();
        data.put("title", "Push");
        data.put("message", "Coins");
        data.put(key, value);
        // Clears earlier notifications, so getNotification below is null if this push posts
        // nothing.
        context.getSystemService(NotificationManager.class).cancelAll();
        // setupService creates the service and calls onCreate before the message is delivered.
        Robolectric.setupService(RemoteNotificationRegistration.class).onMessageReceived(new RemoteMessage(data));
        return notifications.getNotification(1234);
    }

    @Test
    public void pushPostsNotificationAndKeepsTheBiggerReward() {
        prefs.edit().putString("LocalNotificationUserInfo", "{\"coins\":\"500\"}").apply();

        // The push reward of 700 beats the saved local 500.
        Notification notification = push("userInfo", "{\"color\":1,\"coins\":\"700\",\"badge\":\"0\",\"bg_image\":\"1\",\"sound\":1}");

        assertEquals("Push/Coins", title(notification));
        assertEquals("TSAD_channel_21", notification.getChannelId());
        assertEquals(R.layout.custom_image_notification, notification.contentView.getLayoutId());
        // The saved record is written as type Remote with the push's coins.
        assertEquals("{\"identifier\":\"tilesaga12345\",\"type\":\"Remote\",\"coins\":\"700\"}", prefs.getString("RemoteNotificationUserInfo", ""));
        assertEquals("", prefs.getString("LocalNotificationUserInfo", null));
    }

    @Test
    public void pushRewardRules() {
        prefs.edit().putString("LocalNotificationUserInfo", "{\"coins\":\"500\"}").apply();
        // A push reward equal to the local 500 leaves the local record in place.
        push("userInfo", "{\"color\":0,\"coins\":\"500\",\"badge\":\"0\",\"bg_image\":\"0\",\"sound\":0}");
        assertEquals("{\"coins\":\"500\"}", prefs.getString("LocalNotificationUserInfo", ""));

        // userInfo that is not valid JSON still posts a notification, on the plain channel, and
        // saves no reward.
        Notification malformed = push("userInfo", "{\"coins\":");
        assertEquals("TSAD_channel_23", malformed.getChannelId());
        assertNull(malformed.contentView);
        assertEquals("", prefs.getString("RemoteNotificationUserInfo", ""));
        // coins outside userInfo is not read as a reward, so the plain channel is used.
        assertEquals("TSAD_channel_23", push("coins", "900").getChannelId());

        // A message carrying this key posts no notification at all.
        assertNull(push("af-uinstall-tracking", "true"));
    }

    @Test
    public void newTokenGoesToAppsFlyer() {
        // A new push token is handed straight to AppsFlyer for uninstall tracking.
        Robolectric.setupService(RemoteNotificationRegistration.class).onNewToken("token-1");
        assertEquals("token-1", AppsFlyerLib.getInstance().uninstallToken);
    }

    @Test
    public void registeringSavesAndSendsTheToken() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        UnityPlayer.messages.clear();

        // Registering saves the token in preferences and sends the same token to the engine.
        PluginClass.registerUserNotifications(activity);
        shadowOf(Looper.getMainLooper()).idle();

        String token = prefs.getString("RemoteNotifDeviceToken", "");
        assertTrue(token.length() > 0);
        assertEquals(List.of("AppDelegate.DidRegisterForRemoteNotificationsWithDeviceToken(" + token + ")"), UnityPlayer.messages);
    }
}
