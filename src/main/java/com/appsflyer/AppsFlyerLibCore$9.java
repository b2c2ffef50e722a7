/*
 * Callback for aa that, on success, merges the received map into the captured conversion data,
 * sends it as JSON under "deeplinkAttribution", and hands it to access$8400; on failure it sends
 * the unmerged data and reports the message to г.
 */
package com.appsflyer;

import android.content.Context;

import com.appsflyer.internal.aa;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLibCore$9 implements aa.a {
    private Map conversionData;
    private WeakReference contextRef;

    AppsFlyerLibCore$9(Map conversionData, WeakReference contextRef) {
        this.conversionData = conversionData;
        this.contextRef = contextRef;
    }

    @Override
    public final void ɩ(Map<String, String> map) {
        // Keys already present are overwritten, so the received map's values take precedence.
        for (String key : map.keySet()) {
            conversionData.put(key, map.get(key));
        }
        sendDeeplinkAttribution(conversionData);
        AppsFlyerLibCore.access$8400(conversionData);
    }

    @Override
    public final void ı(String str) {
        // With no listener set, the failure path does nothing at all, not even the send.
        if (AppsFlyerLibCore.г != null) {
            sendDeeplinkAttribution(conversionData);
            AFLogger.afDebugLog("Calling onAttributionFailure with:\n".concat(String.valueOf(str)));
            AppsFlyerLibCore.г.onAttributionFailure(str);
        }
    }

    private void sendDeeplinkAttribution(Map<String, String> map) {
        // Skipped once the weakly held context has been collected.
        if (this.contextRef.get() != null) {
            String jSONObject = new JSONObject(map).toString();
            AppsFlyerLibCore.access$9100((Context) this.contextRef.get(), "deeplinkAttribution", jSONObject);
        }
    }
}
