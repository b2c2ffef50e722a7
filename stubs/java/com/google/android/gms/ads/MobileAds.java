// Stand-in for Google Mobile Ads (play-services-ads), which the registry does not serve: no ad server.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
