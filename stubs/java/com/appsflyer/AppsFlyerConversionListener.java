// Stand-in for the AppsFlyer SDK (an attribution service): the listener held in AppsFlyerLibCore.г.
package com.appsflyer;

public interface AppsFlyerConversionListener {
    void onAttributionFailure(String error);
}
