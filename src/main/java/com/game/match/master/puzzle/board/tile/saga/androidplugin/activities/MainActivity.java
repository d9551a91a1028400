/*
 * Unity host activity that links app-level events to the game. onCreate opens the
 * ".v2.playerprefs" preferences file, passes the stored local and remote notification data to
 * Unity's "AppDelegate" object, clears shown notifications, sets up in-app review, fetches the
 * advertising ID in the background and asks for notification permission. onNewIntent repeats the
 * read, the Unity messages and the clearing. The back key opens a quit dialog, and
 * onActivityResult forwards a picked share target. The static prefs field is shared with
 * GetAdvertisementId's callback, which writes to it.
 */
package com.game.match.master.puzzle.board.tile.saga.androidplugin.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.game.match.master.puzzle.board.tile.saga.androidplugin.PluginClass;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

public class MainActivity extends UnityPlayerActivity {

    /**
     * Assigned in onCreate and onNewIntent; GetAdvertisementId's onPostExecute writes through it,
     * and onCreate sets it before starting that task.
     */
    private static SharedPreferences prefs;

    public static void GetAdvertisementId(final Activity context) {
        AsyncTask<Void, Void, String> task = null;
        // Both checks test the same condition, so execute is reached only when the task has been
        // created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
            task = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    AdvertisingIdClient.Info adInfo = null;
                    try {
                        adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // If the lookup fails, adInfo stays null and getId throws, which is caught
                    // below, so the task returns null.
                    String id = null;
                    try {
                        id = adInfo.getId();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return id;
                }

                @Override
                protected void onPostExecute(String id) {
                    System.out.println("TSAndroid: Advertisement Id : " + id);
                    // A null id is stored too; for SharedPreferences, putString with null has the
                    // same effect as removing the key.
                    prefs.edit().putString("AdvertisementId", id).apply();
                }
            };
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
            task.execute();
        }
    }

    private void checkForNotificationPermission() {
        try {
            // POST_NOTIFICATIONS exists only from API 33, so older versions skip the request; the
            // request is made only when the permission isn't yet granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
                }
            }
        }catch (Exception e){}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate because window features have to be requested before any
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                // penaltyDeath makes any violation this policy detects end the process after the
                // log entry.
                StrictMode.VmPolicy policy_vm = new StrictMode.VmPolicy.Builder().penaltyLog().penaltyDeath().build();
                StrictMode.setVmPolicy(policy_vm);
            }
        } catch (Exception e) {
        }
        // The notification keys read below come from this file, named after the package plus
        // ".v2.playerprefs".
        prefs = this.getSharedPreferences(getPackageName() + ".v2.playerprefs", Activity.MODE_PRIVATE);
        System.out.println("TSAndroid: onCreate getPackageName => " + getPackageName() + ".v2.playerprefs");
        String savedRemoteUserInfo = prefs.getString("RemoteNotificationUserInfo", "");
        System.out.println("TSAndroid: onCreate savedStr => " + savedRemoteUserInfo);
        String savedStr = prefs.getString("testpref", "Hello!");
        System.out.println("TSAndroid: onCreate savedStr => " + savedStr);
        // Sent on every create, as an empty string when nothing is stored.
        UnityPlayer.UnitySendMessage("AppDelegate", "DidReceiveLocalNotification", prefs.getString("LocalNotificationUserInfo", ""));
        UnityPlayer.UnitySendMessage("AppDelegate", "DidReceiveRemoteNotification", prefs.getString("RemoteNotificationUserInfo", ""));
        try {
            NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // cancelAll removes this app's shown notifications after their data has been passed to
            // Unity; only SecurityException is caught around it and the review setup.
            mNotificationManager.cancelAll();
            PluginClass.initGoogleInAppReview(this);
        } catch (SecurityException e) {
        }
        GetAdvertisementId(this);
        checkForNotificationPermission();
    }

    private void showGameExitPopup() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage("Do you want to quit the game?");
            builder.setCancelable(true);

            builder.setPositiveButton(
                    "Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                dialog.cancel();
                                MainActivity.this.finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

            builder.setNegativeButton(
                    "No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog, int id) {
                            try {
                                dialog.cancel();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });


            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The dialog is shown for the back key, but super.onKeyUp still runs for every key and its
        // value is returned.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showGameExitPopup();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        System.out.println("TSAndroid: onNewIntent type : ");
        // Re-reads the same preferences file as onCreate, so notification data stored after
        // creation reaches Unity here.
        prefs = this.getSharedPreferences(getPackageName() + ".v2.playerprefs", Activity.MODE_PRIVATE);
        String savedRemoteUserInfo = prefs.getString("RemoteNotificationUserInfo", "");
        System.out.println("TSAndroid: onNewIntent getPackageName => " + getPackageName() + ".v2.playerprefs");
        System.out.println("TSAndroid: onNewIntent savedStr => " + savedRemoteUserInfo);
        String savedStr = prefs.getString("testpref", "Hello!");
        System.out.println("TSAndroid: onNewIntent savedStr => " + savedStr);
        UnityPlayer.UnitySendMessage("AppDelegate", "DidReceiveLocalNotification", prefs.getString("LocalNotificationUserInfo", ""));
        UnityPlayer.UnitySendMessage("AppDelegate", "DidReceiveRemoteNotification", prefs.getString("RemoteNotificationUserInfo", ""));
        // Clears shown notifications the same way onCreate does, but here no exception handler
        // surrounds it.
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("TSAndroid: shareAppLink_Main : requestCode" + requestCode + "resultCode" + resultCode + "data" + data);
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 3232 is handled. The intent that comes back is started when it names
        // another app's component, and without any URI grant from this app.
        if (requestCode == 3232 && data != null && data.getComponent() != null && !TextUtils.isEmpty(data.getComponent().flattenToShortString())
                && !getPackageName().equals(data.getComponent().getPackageName())) {
            String pickedApp = data.getComponent().flattenToShortString();
            System.out.println("TSAndroid: App Picked=" + pickedApp);
            // Unity is told a share target was picked before the chosen app is started.
            UnityPlayer.UnitySendMessage("AppDelegate", "HandleShareActivity", "true");
            data.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivitySafely(this, data);
        }
    }

    public static void startActivitySafely(Activity activity,Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        // A null intent is ignored; otherwise startActivity runs, and it throws
        // ActivityNotFoundException if nothing can handle the intent.
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
