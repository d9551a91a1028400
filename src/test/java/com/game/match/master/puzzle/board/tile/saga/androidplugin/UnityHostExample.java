/*
 * Plays one game session under Robolectric and prints what happens, asserting nothing, so it fails
 * only if a call throws. MainActivity is started, PluginClass gets the game's calls, the next
 * alarm the alarm manager holds is fired, and every notification then held is printed with its
 * title, text and channel before a new intent is handed to the running activity.
 */
package com.game.match.master.puzzle.board.tile.saga.androidplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.game.match.master.puzzle.board.tile.saga.androidplugin.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The start: Android (Robolectric) launches the game, and the game's C# calls the plug-in as it
 * would in play. Each UnitySendMessage is printed by the engine's stand-in as "UnityPlayer: ...".
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void playOneSession() {
        // setup() takes the activity through create, start and resume, so the plug-in calls below
        // see a running activity.
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = game.get();

        PluginClass.registerUserNotifications(activity);
        System.out.println("Game: device id " + PluginClass.GetSetUDIDToKeychain(activity, "device-1"));
        PluginClass.scheduleNotification(activity, 5400, "Daily", "Tile Saga", "Your bonus is ready!!", "500", true, true, false, 1);
        // Robolectric runs work queued on the main thread only when its looper is idled; each idle
        // finishes what the step before it queued.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        for (Notification notification : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("Posted: " + notification.extras.getString(Notification.EXTRA_TITLE) + " - "
                    + notification.extras.getString(Notification.EXTRA_TEXT) + " on " + notification.getChannelId());
        }

        // The player taps the notification, which brings the game back.
        game.newIntent(new Intent(activity, MainActivity.class));
    }
}
