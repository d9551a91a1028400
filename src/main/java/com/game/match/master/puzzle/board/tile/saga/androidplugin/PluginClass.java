package com.game.match.master.puzzle.board.tile.saga.androidplugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Parcelable;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.game.match.master.puzzle.board.tile.saga.androidplugin.NotificationLocal.LocalNotificationReceiver;
import com.game.match.master.puzzle.board.tile.saga.androidplugin.Utils.Utilities;
import com.game.match.master.puzzle.board.tile.saga.androidplugin.activities.InappActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PluginClass {

    /**
     * This is reloaded from preferences on every schedule and cancel; the static copy holds only
     * the last loaded list.
     */
    private static ArrayList<Integer> notificationRequestCodes;

    private static int requestCode = 1000;
    private static Gson gson = new Gson();
    /**
     * This is reassigned on every call that needs it. The FCM callback reads whatever instance it
     * holds when the token arrives, always for the same file.
     */
    private static SharedPreferences prefs;

    private static ReviewInfo reviewInfo = null;
    private static ReviewManager reviewManager = null;

    // Method to return the app version code as a string
    public static String GetBuildNumber(Activity activity) {
        // The version code is returned as a decimal string.
        return String.valueOf(Utilities.getAppVersionCode(activity));
    }

    // Method to return device model name
    public static String GetDeviceModel() {
        return Build.MODEL; // Device model
    }

    // Method to return device OS version
    public static String GetDeviceOSVersion() {
        return Build.VERSION.RELEASE; // Device OS version
    }

    // Method to return device system name
    public static String GetDeviceSystemName() {
        return Utilities.getDeviceName();
    }

    // Method to set and retrieve a specific key-value pair in SharedPreferences
    public static String GetSetSpecificKeyToPref(Activity activity, String key, String value) {
        String keyValuePrefGet = ""; // Initialize variable to store the retrieved value
        // This is the same file Unity's PlayerPrefs use on Android. The first non-empty value
        // stored for a key wins: later calls return it and ignore their own value. A stored empty
        // string counts as absent and is overwritten.
        prefs = activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
        keyValuePrefGet = prefs.getString(key, ""); // Get the value associated with the key
        System.out.println("TSAndroid: Key GetSetSpecificKeyToPref : " + keyValuePrefGet);
        if (!keyValuePrefGet.equalsIgnoreCase("")) {
            // If the key exists and the value is not empty, return the existing value
            System.out.println("TSAndroid: Key GetSetSpecificKeyToPref not null : " + keyValuePrefGet);
            return keyValuePrefGet;
        } else {
            // If the key doesn't exist or the value is empty, set the new key-value pair
            prefs.edit().putString(key, value).apply();
            System.out.println("TSAndroid: Key GetSetSpecificKeyToPref final : " + keyValuePrefGet);
            return value;
        }
    }

    // Method to set and retrieve the device UDID (unique identifier) in SharedPreferences
    public static String GetSetUDIDToKeychain(Activity activity, String value) {
        String myDeviceID = ""; // Initialize variable to store the retrieved device ID
        // The first non-empty id saved under MyDeviceID is kept for good; the passed value is
        // stored and returned only when nothing non-empty is stored yet.
        prefs = activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
        myDeviceID = prefs.getString("MyDeviceID", ""); // Get the device ID from Shared Preferences
        System.out.println("TSAndroid: MyDeviceID GetSetUDIDToKeychain : " + myDeviceID);
        if (!myDeviceID.equalsIgnoreCase("")) {
            // If the device ID exists and is not empty, return the existing value
            System.out.println("TSAndroid: MyDeviceID GetSetUDIDToKeychain not null : " + myDeviceID);
            return myDeviceID;
        } else {
            // If the device ID doesn't exist or is empty, set the new device ID
            prefs.edit().putString("MyDeviceID", value).apply();
            System.out.println("TSAndroid: MyDeviceID GetSetUDIDToKeychain final : " + myDeviceID);
            return value;
        }
    }

    // Method to log the hash key for the given activity
    public static void LogHashKey(Activity activity) {
        System.out.println("TSAndroid: LogHashKey!");
        Utilities.getKeyHash(activity);
    }

    // Method to redirect the user to the app store rating page
    public static void RedirectToAppStoreRatingPage(Activity activity) {
        System.out.println("TSAndroid: RedirectToAppStoreRatingPage : " + activity.getPackageName());
        // The app's own package name is passed, so the redirect always targets this app.
        Utilities.openAppIfInstalled(activity, activity.getPackageName());
    }

    // Method to cancel all local notifications for the app
    public static void cancelAllNotifications(Context context) {
        Intent notificationIntent;
        PendingIntent broadcast;

        prefs = context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
        String notificationCodesJson = gson.toJson(new ArrayList<Integer>());
        // When the key is absent, the default "[]" parses to an empty list, so the loop simply
        // does nothing on first run.
        notificationRequestCodes = gson.fromJson(prefs.getString("notification_request_codes", notificationCodesJson), new TypeToken<ArrayList<Integer>>() {
        }.getType());

        for (int i = 0; i < notificationRequestCodes.size(); i++) {
            notificationIntent = new Intent(context, LocalNotificationReceiver.class);
            // A PendingIntent is matched by request code plus the Intent's component, action, data
            // and categories, with extras ignored. A bare Intent for the receiver with the stored
            // code therefore finds the one created in scheduleNotification. Android 12 (S) and up
            // requires an explicit mutability flag.
            broadcast = PendingIntent.getBroadcast(context, notificationRequestCodes.get(i), notificationIntent, (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT));
            broadcast.cancel();
        }
        // The emptied list is written back and the counter reset, so stale codes are never
        // cancelled twice and numbering starts again at 1001.
        notificationRequestCodes.clear();
        String json = gson.toJson(notificationRequestCodes);
        prefs.edit().putString("notification_request_codes", json).apply();
        requestCode = 1000;
        System.out.println("TSAndroid: cancelAllNotifications notification code : " + notificationRequestCodes);
    }

    // Method to delete local notification key from SharedPreferences
    public static void deleteLocalNotificationKey(Activity activity) {
        prefs = activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
        prefs.edit().remove("LocalNotificationUserInfo").apply();
    }

    // Method to launch the Google In-App Review flow, if review info is available
    public static void googleInAppReview(Activity activity) {
        // reviewInfo is only set after reviewManager was created, so reviewManager is non-null
        // here. Without a successful initGoogleInAppReview, this call does nothing.
        if (reviewInfo != null) {
            Task<Void> flow = reviewManager.launchReviewFlow(activity, reviewInfo);
            flow.addOnCompleteListener(task -> {
                // Review flow complete - do nothing
            });

            flow.addOnFailureListener(e -> {
                // Review flow failed - do nothing
            });
        }
    }

    // Method to initialize Google In-App Review
    public static void initGoogleInAppReview(Activity activity) {
        reviewManager = ReviewManagerFactory.create(activity.getApplicationContext());
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        // The result arrives asynchronously, so a googleInAppReview call made right after init may
        // still see null and do nothing.
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // Keep the review info for a later review flow
                reviewInfo = task.getResult();
            } else {
                reviewInfo = null;
            }
        });
    }

    // Intentionally empty
    public static void initializeFireBase(Activity activity) {
    }

    // This method checks if the internet is available or not
    public static boolean isInternetAvailableNative(Activity activity) {
        return Utilities.isOnline(activity);
    }

    // This method is used to purchase a product with the specified identifier
    public static void purchaseProductWithIdentifier(Context context, String productIdentifier) {
        System.out.println("TSAndroid: Buy Item with Product Id : " + productIdentifier);
        // The product id is handed over through a static field, so it must be set before the
        // activity starts.
        InappActivity.item = productIdentifier;
        Intent intent = new Intent(context, InappActivity.class);
        startActivitySafely(context, intent); // Start the InappActivity for in-app purchase
    }

    // Intentionally empty
    private static void registerAppsFlyerConversionData(Activity activity) {
    }

    // This method registers user notifications and handles FCM token retrieval
    public static void registerUserNotifications(Activity activity) {
        System.out.println("TSAndroid: registerUserNotifications");
        prefs = activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
        try {
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            FirebaseApp.initializeApp(activity.getApplicationContext());
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                System.out.println("TSAndroid: Fetching FCM registration token failed : " + task.getException());
                                // On failure, a fixed placeholder goes under IOSDeviceToken, while
                                // a real token is written under RemoteNotifDeviceToken. The two
                                // keys never overwrite each other.
                                prefs.edit().putString("IOSDeviceToken", "LocalNotificationnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnn").apply();
                                return;
                            }

                            // Get new FCM registration token
                            String token = task.getResult();
                            System.out.println("TSAndroid: New Token : " + token);
                            prefs.edit().putString("RemoteNotifDeviceToken", token).apply();
                            // The Unity scene needs a GameObject named AppDelegate with this
                            // method to receive the token.
                            UnityPlayer.UnitySendMessage("AppDelegate", "DidRegisterForRemoteNotificationsWithDeviceToken", token);
                        }
                    });
        } catch (Exception e) {
            // Any exception thrown while setting up Firebase messaging stores the same placeholder
            // as a failed token fetch.
            prefs.edit().putString("IOSDeviceToken", "LocalNotificationnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnn").apply();
            System.out.println("TSAndroid: fcm exception : " + e);
        }
    }

    // This method is used to start an activity safely for a result
    public static void startActivityForResultSafely(Activity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
        // A null intent is ignored rather than started.
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    // This method is used to start an activity safely
    public static void startActivitySafely(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        // A null intent is ignored rather than started.
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    // This method is used to schedule an alarm using AlarmManager
    private static void scheduleAlarmManager(AlarmManager alarmManager, Calendar cal, PendingIntent broadcast) {
        try {
            // setExactAndAllowWhileIdle also fires during Doze. Below API 19, set() was already
            // exact. Any exception here is swallowed, leaving no alarm scheduled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), broadcast);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), broadcast);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), broadcast);
            }
        } catch (Exception e) {
            // Ignored
        }
    }

    // Schedules a local notification
    public static void scheduleNotification(Context context, long seconds, String type, String title, String message, String rewardCoins, boolean sound, boolean badge, boolean color, int imageTag) {
        System.out.println("TSAndroid: scheduleNotification : ");
        // The incoming value is divided by 60 and only whole minutes are added, so 5400 becomes 90
        // minutes and anything under 60 adds nothing, which schedules the alarm for the current
        // time.
        int minutes = ((int) seconds) / 60;
        // The counter is bumped before use, so the first code after a reset is 1001. Only the list
        // below is stored; the counter restarts at 1000 in a new process, so codes still pending in
        // the list are skipped.
        requestCode++;

        prefs = context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
        String notificationCodesJson = gson.toJson(new ArrayList<Integer>());
        notificationRequestCodes = gson.fromJson(prefs.getString("notification_request_codes", notificationCodesJson), new TypeToken<ArrayList<Integer>>() {
        }.getType());
        while (notificationRequestCodes.contains(requestCode)) requestCode++;
        // Every issued code is stored so cancelAllNotifications can rebuild a matching
        // PendingIntent for each one later.
        notificationRequestCodes.add(requestCode);
        String json = gson.toJson(notificationRequestCodes);
        prefs.edit().putString("notification_request_codes", json).apply();
        System.out.println("TSAndroid: scheduleNotification notification code : " + notificationRequestCodes);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.get(Calendar.SECOND));
        cal.add(Calendar.MINUTE, minutes);
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        intent.putExtra("notification_title", title);
        intent.putExtra("notification_message", message);
        intent.putExtra("notification_reward_coins", rewardCoins);
        intent.putExtra("notification_type", type);
        intent.putExtra("notification_sound", sound);
        intent.putExtra("notification_badge", badge);
        intent.putExtra("notification_color", color);
        intent.putExtra("notification_image_tag", imageTag);
        intent.putExtra("notification_request_code", requestCode);
        PendingIntent broadcast = PendingIntent.getBroadcast(context, requestCode, intent, (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT));
        // This uses plain set(), which the system may defer or batch from API 19 on. The exact
        // variants live only in scheduleAlarmManager.
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), broadcast);
        System.out.println("TSAndroid: Type : " + type + "Minutes : " + minutes);
    }

    // This method is used to share the app link with other platforms like WhatsApp, Facebook, etc.
    public static void shareAppLink(Activity activity, String startingMessage, String subject, String body) {
        List<Intent> targetShareIntents = new ArrayList<Intent>();
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        List<ResolveInfo> resInfos = activity.getPackageManager().queryIntentActivities(shareIntent, 0);
        // With no app able to handle text/plain, no chooser is shown.
        if (!resInfos.isEmpty()) {
            for (ResolveInfo resInfo : resInfos) {
                String packageName = resInfo.activityInfo.packageName;
                // Only targets whose package name contains one of these strings are offered as
                // extra entries. Everything else still appears through shareIntent.
                if (packageName.contains("com.twitter.android") || packageName.contains("com.facebook.katana") || packageName.contains("com.whatsapp") || packageName.contains("com.google.android.apps.plus") || packageName.contains("com.google.android.talk") || packageName.contains("com.linkedin.android")) {
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
                    intent.setPackage(resInfo.activityInfo.packageName.toLowerCase());
                    targetShareIntents.add(intent);
                }
            }
            Intent chooserIntent = new Intent();
            // ACTION_PICK_ACTIVITY returns the chosen activity through onActivityResult with
            // request code 3232 instead of launching it.
            chooserIntent.setAction(Intent.ACTION_PICK_ACTIVITY);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Refer friends");
            chooserIntent.putExtra(Intent.EXTRA_INTENT, shareIntent);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[0]));
            startActivityForResultSafely(activity, chooserIntent, 3232);
        }
    }

    // This method is used to display a toast message
    public static void showToastMessage(Activity activity, String message) {
        System.out.println("TSAndroid: showToastMessage: " + message);
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    // This method tracks AppsFlyer events for Android platform
    public static void trackAppsFlyerEventsAndroid(Activity activity, String eventName, String revenue, String amount) {
        registerAppsFlyerConversionData(activity);
        Map<String, Object> eventValue = new HashMap<String, Object>();
        // revenue is used as the key and amount as the value, so the event carries a one-entry map
        // such as {"af_revenue": "1.99"}.
        eventValue.put(revenue, amount);
        AppsFlyerLib.getInstance().logEvent(activity, eventName, eventValue);
    }
}
