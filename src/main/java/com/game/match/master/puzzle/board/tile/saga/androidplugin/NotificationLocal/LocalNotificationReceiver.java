/*
 * Turns a broadcast's extras into one posted notification and updates the pending-reward records
 * kept in the player prefs. onReceive copies the extras into fields and sets prefs, and only then
 * calls startNotification, which reads both. startNotification compares the local reward coins
 * with the coins in the stored remote reward JSON. When the local amount is positive and larger,
 * it writes a local reward record and blanks the remote one. It then picks a channel from the
 * sound and badge flags, builds the notification, posts it, and removes this broadcast's request
 * code from the saved JSON list of pending codes.
 */
package com.game.match.master.puzzle.board.tile.saga.androidplugin.NotificationLocal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.game.match.master.puzzle.board.tile.saga.androidplugin.R;
import com.game.match.master.puzzle.board.tile.saga.androidplugin.activities.MainActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
  * Core local notification controller
*/

public class LocalNotificationReceiver extends BroadcastReceiver {

    /**
     * Assigned in onReceive before startNotification runs, so startNotification must never be
     * called first.
     */
    private SharedPreferences prefs;
    /**
     * These defaults survive only when the broadcast has no extras; with extras, a missing key
     * reads as null from the Bundle.
     */
    private String notificationTitle = "Tile Saga";
    private String notificationMessage = "Your bonus is ready!!";

    /**
     * A missing boolean extra reads as false, so an empty bundle gives the no-badge, no-sound
     * channel and the plain layout.
     */
    private boolean notificationSound, notificationBadge, notificationColor;
    /**
     * Only an image tag of 1 switches to the image layout; the request code picks which entry
     * leaves the saved pending list.
     */
    private int notificationImageTag, notificationRequestCode;
    private String notificationType, notificationRewardCoins;
   
    /**
     * Reloaded from prefs on every notification, so any earlier contents are overwritten before
     * use.
     */
    private static ArrayList<Integer> notificationRequestCodes;
    private static Gson gson = new Gson();

    private void startNotification(Context context) {

        // parse reward coins
        long rewardAmount = 0;
        try {
            // A null or non-numeric coin string leaves rewardAmount at 0, which later skips the
            // local reward write.
            rewardAmount = Long.parseLong(notificationRewardCoins);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }

        // create pending intent
        Intent intent = new Intent(context, MainActivity.class);
        // Request code 4 with FLAG_CANCEL_CURRENT cancels the previous pending intent for the same
        // target and code and replaces it; the remote path uses code 1, so the two don't cancel
        // each other.
        PendingIntent pIntent = PendingIntent.getActivity(context,
                4, intent,
                PendingIntent.FLAG_IMMUTABLE |
                        PendingIntent.FLAG_CANCEL_CURRENT);

        // get remote reward json and parse it and get coins
        String remoteRewardjson = prefs.getString("RemoteNotificationUserInfo", "");
        long remoteRewardCoins = 0;
        try {
            // The empty default makes the JSONObject constructor throw, which is caught, so a
            // missing remote record counts as 0 coins.
            JSONObject remoteRewardJSONObject = new JSONObject(remoteRewardjson);
            remoteRewardCoins = remoteRewardJSONObject.getLong("coins");
        } catch (Throwable t) {
            Log.e("My App", "Could not parse malformed remoteRewardjson : \"" + remoteRewardjson + "\"");
        }

        // check if pending local notification reward coins is greater than remote coins then local reward coins priority is higher
        if (rewardAmount > 0 && rewardAmount > remoteRewardCoins) {
            // Example: local "500" against remote 300 writes the local record; local "200" against
            // 300, or equal amounts, keep the remote record untouched.
            JSONObject rewardJSONObject = new JSONObject();
            try {
                rewardJSONObject.put("identifier", "tilesaga12345");
                rewardJSONObject.put("type", notificationType);
                // Stores the original extra string rather than the parsed long.
                rewardJSONObject.put("coins", notificationRewardCoins);

                // update the local reward and reset the remote reward
                prefs.edit().putString("LocalNotificationUserInfo", rewardJSONObject.toString()).apply();
                // Blanking the remote record leaves at most one reward pending; the remote service
                // does the mirror image for the local record.
                prefs.edit().putString("RemoteNotificationUserInfo", "").apply();

                System.out.println("TSAndroid: startNotification jsonObject : "+rewardJSONObject.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        Resources res = context.getResources();
        // Any tag other than 1, such as 0 or 2, uses the text-only custom layout.
        boolean isImageNotification = notificationImageTag == 1;
        int iconId = res.getIdentifier("app_icon_silhoutte", "drawable", context.getPackageName());
        int contentId = res.getIdentifier(!isImageNotification ? "custom_notification" : "custom_image_notification", "layout", context.getPackageName());
        int contentTitleId = res.getIdentifier("title", "id", context.getPackageName());
        int contentTextId = res.getIdentifier("text", "id", context.getPackageName());
        int imageViewId = res.getIdentifier("iv_image_notif", "id", context.getPackageName());

        RemoteViews collapsedView = new RemoteViews(context.getPackageName(), contentId);

        collapsedView.setTextViewText(contentTitleId, notificationTitle);
        collapsedView.setTextViewText(contentTextId, notificationMessage);
        if (isImageNotification) {
            // With tag 1 this resolves the drawable named "cst_notif_image_1".
            int notifImageId = res.getIdentifier("cst_notif_image_" + notificationImageTag, "drawable", context.getPackageName());
            collapsedView.setImageViewResource(imageViewId, notifImageId);
        }
        NotificationManager notificationManager =
                (NotificationManager) (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? context.getSystemService(NotificationManager.class) :
                        context.getSystemService(Context.NOTIFICATION_SERVICE));


        // All Channel ID
        //TSAD_channel_10: Badge Icon & Sound
        //TSAD_channel_11: Sound
        //TSAD_channel_12: Badge Icon
        //TSAD_channel_13: No Badge & No Sound

        String CHANNEL_ID = "";
        // Example: sound true and badge false fall through to TSAD_channel_11, as the list above
        // shows.
        if(notificationBadge && notificationSound) {
            CHANNEL_ID  = "TSAD_channel_10";
        }
        else if( notificationSound ) {
            CHANNEL_ID  = "TSAD_channel_11";
        }
        else if( notificationBadge ) {
            CHANNEL_ID  = "TSAD_channel_12";
        }
        else {
            CHANNEL_ID  = "TSAD_channel_13";
        }

        System.out.println("TSAndroid: NotificationSound : "+notificationSound+" notificationColor "+notificationColor);

        // Android keeps a channel's sound and badge settings once it exists, so each flag
        // combination needs its own fixed ID rather than one reconfigured channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(CHANNEL_ID, "Tile Saga",
                            NotificationManager.IMPORTANCE_HIGH);


            channel.setShowBadge(notificationBadge);
            if(notificationBadge) {
                channel.setLightColor(Color.BLUE);
            }

            if(!notificationSound) {
                // Without this the channel would use the system default sound.
                channel.setSound(null, null);
            }

            notificationManager.createNotificationChannel(channel);
        }

        // the custom view is used only for coloured or image notifications
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.app_icon_silhoutte)
                .setContentIntent(pIntent)
                .setContent((!notificationColor && !isImageNotification ? null : collapsedView))
                .setContentTitle(notificationTitle)
                .setContentText(notificationMessage)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setSound(null)
                .setChannelId(CHANNEL_ID)
                .setPriority(Notification.PRIORITY_HIGH)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle());

        // The builder sound matters below Android O, where no channel is created and the
        // notification carries its own settings.
        if(notificationSound)
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // The badge count is 1 when badges are on and 0 otherwise.
        int countItemBadge = (notificationBadge)? 1: 0;
        notificationBuilder.setNumber(countItemBadge);

        Notification notification = notificationBuilder.build();
        notification.contentIntent = pIntent;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.when = System.currentTimeMillis();
        // A fixed ID makes each local notification replace one still shown; remote notifications
        // use a different ID, so they stay separate.
        int id = 1598;

        notificationManager.notify(id, notification);

        // Remove this notification's request code from the saved list

        String jsonGson = gson.toJson(new ArrayList<>());
        // If the key is absent, an empty JSON list is parsed instead.
        notificationRequestCodes = gson.fromJson(prefs.getString("notification_request_codes", jsonGson), new TypeToken<ArrayList<Integer>>(){}.getType());
        // Boxing selects remove(Object), so code 3 removes the value 3 rather than the element at
        // index 3; only the first match goes.
        notificationRequestCodes.remove(new Integer(notificationRequestCode));

        // Saving all local notification codes ..
        String json = gson.toJson(notificationRequestCodes);
        prefs.edit().putString("notification_request_codes", json).apply();


        System.out.println("TSAndroid: startNotification notification code : "+notificationRequestCodes);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        System.out.println("TSAndroid: Local Notificartion Service....");

       // This prefs file name is the same one the remote service opens, which lets both sides see
       // each other's reward records.
       prefs = context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);

        // Without extras, the fields keep their initial values, and the null coin string later
        // parses to 0.
        if(intent != null && intent.getExtras() != null) {
            notificationTitle = intent.getExtras().getString("notification_title");
            notificationMessage = intent.getExtras().getString("notification_message");

            // get reward
            notificationRewardCoins = intent.getExtras().getString("notification_reward_coins");
            notificationType = intent.getExtras().getString("notification_type");

            // get local settings
            notificationSound = intent.getExtras().getBoolean("notification_sound");
            notificationBadge = intent.getExtras().getBoolean("notification_badge");
            notificationColor = intent.getExtras().getBoolean("notification_color");
            notificationImageTag = intent.getExtras().getInt("notification_image_tag");
            notificationRequestCode = intent.getExtras().getInt("notification_request_code");
            
        }

        startNotification(context);
    }
}
