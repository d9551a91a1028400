// Stand-in for the AppsFlyer attribution SDK (an outside ad service): it prints and keeps what it
// is given instead of sending it.
package com.appsflyer;

import android.content.Context;

import java.util.Map;

public class AppsFlyerLib {

    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public String lastEventName;
    public Map<String, Object> lastEventValues;
    public String uninstallToken;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        System.out.println("AppsFlyerLib: logEvent " + eventName + " " + eventValues);
        lastEventName = eventName;
        lastEventValues = eventValues;
    }

    public void updateServerUninstallToken(Context context, String token) {
        System.out.println("AppsFlyerLib: uninstall token " + token);
        uninstallToken = token;
    }
}
