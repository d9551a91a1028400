/*
 * Handles Firebase data messages and token refreshes. A message supplies a title, a message and a
 * userInfo JSON, from which the coin reward, image tag, colour and sound flags are parsed. The
 * reward is compared with the local record in the shared player prefs, and a larger positive
 * remote reward replaces it. A notification is then posted on one of two channels chosen by the
 * sound flag. Messages with the AppsFlyer uninstall-tracking key end early and post nothing, and
 * new tokens are forwarded to AppsFlyer.
 */
package com.game.match.master.puzzle.board.tile.saga.androidplugin.NotificationRemote;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.appsflyer.AppsFlyerLib;
import com.game.match.master.puzzle.board.tile.saga.androidplugin.Utils.Utilities;
import com.game.match.master.puzzle.board.tile.saga.androidplugin.activities.MainActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteNotificationRegistration extends FirebaseMessagingService {
    public static final String REG_ID = "regId";
    private Gson gson = new Gson();

    @Override
    public void onMessageReceived(final RemoteMessage message) {
        super.onMessageReceived(message);
        System.out.println("TSAndroid: OnMessageReceived......");

		// Logs every key and value of the data payload.
		Map<String, String> messageData = message.getData();
    	for (Map.Entry<String,String> entry : messageData.entrySet()){
        	System.out.println("TSAndroid: key:" + entry.getKey() + " value:" + entry.getValue());
    	}
     
		//Intercept unistall tracking, return
		if(message.getData().containsKey("af-uinstall-tracking")){
			// Ends the handler here so the uninstall-tracking ping never reaches the prefs or the
			// notification code.
			return;
		}

        // A missing key gives null, and that null is passed on to the builder and the custom view.
        String notificationTitle = message.getData().get("title");
		String notificationMessage = message.getData().get("message");
		System.out.println("TSAndroid: notificationTitle => "+notificationTitle);
		System.out.println("TSAndroid: notificationMessage => "+notificationMessage);

		//Read userinfo JSON Object
		String jsonUserInfoStr = message.getData().get("userInfo");
		System.out.println("TSAndroid: jsonUserInfoStr => "+jsonUserInfoStr);
		boolean notificationColor = false;
		boolean notificationSound = false;
		int imageTag = 0;
		long rewardAmount = 0;
		
		try
		{
			// Each getter throws if its field is missing, and the logging lines run first. A
			// missing "badge" therefore skips all parsing, while a missing "sound" leaves only
			// sound at false. A missing userInfo reads as an empty object, so nothing is parsed.
			JSONObject jsonUserInfo = new JSONObject(jsonUserInfoStr == null ? "{}" : jsonUserInfoStr);
			System.out.println("TSAndroid: color => "+ jsonUserInfo.getInt("color"));
			System.out.println("TSAndroid: coins => " + jsonUserInfo.getString("coins"));
			System.out.println("TSAndroid: badge => "+ jsonUserInfo.getString("badge"));
			System.out.println("TSAndroid: bg_image => "+ jsonUserInfo.getString("bg_image"));


			// A coin string that isn't a plain number throws NumberFormatException; this is
			// caught, and the reward, image tag and flags stay at their defaults.
			rewardAmount = Long.parseLong(jsonUserInfo.getString("coins"));
			System.out.println("TSAndroid: Parsed rewardAmount => "+rewardAmount);

			imageTag = Integer.parseInt(jsonUserInfo.getString("bg_image"));
			// Clamps the tag, so for example 2 becomes 0 and only 1 selects the image layout.
			imageTag = (imageTag == 1 ? 1 : 0);
			notificationColor = jsonUserInfo.getInt("color") == 1;
			// Sound is read last, so a missing "sound" key still leaves the reward, tag and colour
			// already set.
			notificationSound = jsonUserInfo.getInt("sound") == 1;
			
		} catch (JSONException | NumberFormatException  e) {
			e.printStackTrace();
		} 

		System.out.println("TSAndroid: title : "+notificationTitle+" message : " + notificationMessage +
				 "Remote Message : "+message.getData().get("coins"));

		System.out.println("TSAndroid: Package Name : "+getPackageName());
		// Same prefs file the local receiver uses.
		SharedPreferences prefs = getSharedPreferences(getPackageName()+".v2.playerprefs", Context.MODE_PRIVATE);

		Resources res = getResources();
		boolean isImageNotification = imageTag == 1;
		int iconId = res.getIdentifier("app_icon_silhoutte", "drawable", getPackageName());
		int contentId = res.getIdentifier(!isImageNotification ? "custom_notification" : "custom_image_notification", "layout", getPackageName());
		int contentTitleId = res.getIdentifier("title", "id", getPackageName());
		int contentTextId = res.getIdentifier("text", "id", getPackageName());
		int imageViewId = res.getIdentifier("iv_image_notif", "id", getPackageName());
		
		// create pending intent
		Intent intent = new Intent(this, MainActivity.class);
		// Request code 1 keeps this pending intent apart from the local receiver's code 4.
		PendingIntent pIntent = PendingIntent.getActivity(this,
				1, intent,
				PendingIntent.FLAG_IMMUTABLE |
				PendingIntent.FLAG_CANCEL_CURRENT);

		// get local reward
		String localRewardJson = prefs.getString("LocalNotificationUserInfo", "");
		long localRewardCoins = 0;
		try {
			// Skipping the empty default avoids a parse exception when no local record exists.
			if( !localRewardJson.isEmpty() )
			{
                JSONObject localRewardJsonObject = new JSONObject(localRewardJson);
                String localCoinsStr = localRewardJsonObject.getString("coins");
                // Coins count only when Utilities.isInteger accepts the string; otherwise the
                // local reward stays 0.
                if( Utilities.isInteger(localCoinsStr) )
                {
                    localRewardCoins = Long.parseLong(localCoinsStr);
                }
			}
		} catch (Throwable t) {
			Log.e("My App", "Could not parse malformed localRewardjson : \"" + localRewardJson + "\"");

		}


		// check if remote reward is greater than local coins then remote coins priority is higher
		System.out.println("TSAndroid: rewardAmount => "+rewardAmount+" localRewardCoins => "+localRewardCoins);
		// Example: remote 1000 against local 500 writes the remote record and blanks the local
		// one; equal amounts keep the local record.
		if (rewardAmount > 0 && rewardAmount > localRewardCoins) {
			JSONObject rewardJSONObject = new JSONObject();
			try {
				rewardJSONObject.put("identifier", "tilesaga12345");
				rewardJSONObject.put("type", "Remote");
				// Stored as the string form of the parsed long, matching the string the local
				// receiver writes.
				rewardJSONObject.put("coins", ""+rewardAmount);

				// update the remote reward and resat the local reward
				prefs.edit().putString("RemoteNotificationUserInfo", rewardJSONObject.toString()).apply();
				prefs.edit().putString("LocalNotificationUserInfo", "").apply();
				
				prefs.edit().putString("testpref", "Success!").apply();

				System.out.println("TSAndroid: Remote startNotification jsonObject : "+rewardJSONObject.toString());

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		RemoteViews collapsedView = new RemoteViews(getPackageName(), contentId);


        collapsedView.setTextViewText(contentTitleId, notificationTitle);
        collapsedView.setTextViewText(contentTextId, notificationMessage);

		if(isImageNotification) {
			int notifImageId = res.getIdentifier("cst_notif_image_"+imageTag, "drawable", getPackageName());
			collapsedView.setImageViewResource(imageViewId, notifImageId);
		}

		NotificationManager notificationManager =
		(NotificationManager) (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? this.getSystemService(NotificationManager.class) :
		this.getSystemService(Context.NOTIFICATION_SERVICE));

		String CHANNEL_ID = "";

		// Only two channels exist here, because remote notifications never show a badge.
		if(notificationSound)
			CHANNEL_ID = "TSAD_channel_21";	
		else
			CHANNEL_ID = "TSAD_channel_23";	

		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel =
			new NotificationChannel(CHANNEL_ID, "Tile Saga",
			NotificationManager.IMPORTANCE_HIGH);

			// Badges stay off for every remote channel, which matches setNumber(0) below.
			channel.setShowBadge(false);
			if(!notificationSound) {
				channel.setSound(null, null);
			}

			notificationManager.createNotificationChannel(channel);
		}

		// the custom view is used only for coloured or image notifications
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,CHANNEL_ID)
				.setSmallIcon(iconId)
				.setContentIntent(pIntent)
				.setContent((!notificationColor && !isImageNotification ? null : collapsedView))
				.setContentTitle(notificationTitle)
				.setContentText(notificationMessage)
				.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
				.setSound(null)
				.setChannelId(CHANNEL_ID)
				.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
		// Below Android O, the builder's own sound setting stands in for the channel's.
		if(notificationSound)
			notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		notificationBuilder.setNumber(0);

		Notification notification = notificationBuilder.build();
		notification.contentIntent = pIntent;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.when = System.currentTimeMillis();

		// A fixed ID makes each remote notification replace the previous remote one, while local
		// notifications use 1598.
		int id = 1234;
		
		try{
			// Posting failures are only printed, so a bad notification doesn't crash message
			// handling.
			notificationManager.notify(id, notification);
		}catch(RuntimeException e){
			e.printStackTrace();
		}
    }

	@Override
	public void onNewToken(String s) {
		super.onNewToken(s);
		// Gives AppsFlyer each refreshed token so it can send the uninstall-tracking messages
		// filtered out above.
		AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext(), s);
	}
}
