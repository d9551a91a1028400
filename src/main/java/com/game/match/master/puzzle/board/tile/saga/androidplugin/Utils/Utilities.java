/*
 * Static Android helpers that read package and device facts, open a store page, check connectivity
 * and text, and tear down view trees. None of them keeps state, so they can be called in any
 * order. Package lookups use the given activity's own package name.
 */
package com.game.match.master.puzzle.board.tile.saga.androidplugin.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utilities {

    // Returns the versionCode from the manifest, or 0 if the package cannot be found
    public static int getAppVersionCode(Activity activity) {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The trace is printed and 0 is returned, so callers cannot tell a missing package
            // from a real version code of 0.
            e.printStackTrace();
            return 0;
        }
    }

    // Returns the device's manufacturer and model
    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    // Prints the base64 SHA-1 hash of each certificate the app is signed with
    public static void getKeyHash(Activity activity) {
        try {
            // GET_SIGNATURES is needed for info.signatures to be filled in; without it the array
            // is null and the loop below throws.
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // "SHA" names SHA-1. A new digest is made for each certificate, so each printed
                // hash covers only that certificate's bytes.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // NO_WRAP keeps each hash on one line, so a log search can match it whole.
                System.out.println("TSAndroid: KeyHash : " + Base64.encodeToString(md.digest(), Base64.NO_WRAP));
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    // Opens the store page of the given package in the store app, or on the web when no app takes it
    public static void openAppIfInstalled(Activity activity, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // resolveActivity returns null when no installed app handles the market scheme, so the
        // https page is used instead.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
        activity.startActivity(intent);
    }

    /**
     * True only when there is an active network and it reports itself connected.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, so the null check comes
        // first and the method returns false.
        return networkInfo != null && networkInfo.isConnected();
    }

    // Whether the text is a whole number that Long.parseLong accepts
    public static boolean isInteger(String text) {
        try {
            // parseLong accepts an optional sign and digits only, so "-42" gives true. "3.0",
            // "12a", "", null and values outside the long range all throw NumberFormatException
            // and give false.
            Long.parseLong(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    // Clears the drawable callbacks of the view and its children, then removes the children
    public static void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            // Clearing the callback stops the drawable from keeping a reference back to this view.
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited while still attached, and removeAllViews runs only after the
            // loop. Removing them inside the loop would shift the indices and skip children.
            for (int i = 0; i < group.getChildCount(); i++) {
                unbindDrawables(group.getChildAt(i));
            }
            group.removeAllViews();
        }
    }
}
