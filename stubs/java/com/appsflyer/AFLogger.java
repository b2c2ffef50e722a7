// Stand-in for the AppsFlyer SDK (an attribution service): its debug log.
package com.appsflyer;

import android.util.Log;

public class AFLogger {
    public static void afDebugLog(String message) {
        Log.d("AppsFlyer", message);
    }
}
