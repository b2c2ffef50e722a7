// Stand-in for the AppsFlyer SDK (an attribution service), which the registry does not serve: the
// members that AppsFlyerLibCore$9 names, with no attribution server behind them.
package com.appsflyer;

import android.content.Context;

import java.util.Map;

public class AppsFlyerLibCore {
    static AppsFlyerConversionListener г;

    static void access$8400(Map conversionData) {
    }

    static void access$9100(Context context, String key, String value) {
        context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
