// Stand-in for the AppsFlyer SDK (an attribution service), which the registry does not serve: the
// callback interface that AppsFlyerLibCore$9 implements.
package com.appsflyer.internal;

import java.util.Map;

public class aa {
    public interface a {
        void ɩ(Map<String, String> map);

        void ı(String str);
    }
}
