/*
 * Wraps the AppsFlyer SDK for this app. init registers a conversion listener, turns on debug
 * logging if asked and sets the customer user ID. Unless the MetaData value UNION_EU_TYPE is "1",
 * it also applies non-GDPR consent and starts tracking right away. start runs init if it has not
 * run yet and, when nothing has been started, applies consent built from its own arguments before
 * starting. The static flags isInit and isStart carry state between the two calls. Conversion data
 * from a "kol" media source becomes a JSON summary, held in a static field and in the file cache
 * under "kol_appsflyer". getAttributionString reads it back and cleanAttributionData clears it.
 */
package com.dalrevex.sdk.appsflyer;

import android.content.Context;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerConsent;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.google.gson.JsonObject;
import com.dalrevex.sdk.Logger;
import com.dalrevex.sdk.appsflyer.analytics.TrackEvent;
import com.dalrevex.sdk.appsflyer.features.AdditionalFeatures;
import com.dalrevex.sdk.common.utils.Cache;
import com.dalrevex.sdk.common.utils.GsonUtils;
import com.dalrevex.sdk.common.utils.MetaData;
import com.dalrevex.sdk.event.SDKSpecialEvent;

import java.util.HashMap;
import java.util.Map;

public class UnionAppsFlyer {

    public static final String TAG = "plugin-appsflyer";
    /**
     * Both flags are static and are set only to true in this class, so they last for the life of
     * the process.
     */
    private static boolean isInit = false;
    private static boolean isStart = false;
    /**
     * Holds the last KOL attribution JSON in memory. It is null until such conversion data
     * arrives, and null again after cleanAttributionData.
     */
    private static String attributionString;

    /**
     * Throws on an empty devKey. It does not check isInit, so calling it directly twice runs
     * AppsFlyer init twice.
     */
    public static void init(Context context, final String devKey, boolean debug, String customerUserId) {
        if (TextUtils.isEmpty(devKey)) {
            throw new IllegalArgumentException("Missing Dev Key");
        }
        // The dev key is a credential and is not written to the log
        Logger.print(TAG, "init", "***");
        AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionDataMap) {
                for (Map.Entry<String, Object> attrEntry : conversionDataMap.entrySet()) {
                    Logger.print(TAG, "归因回传变化 toString: ", attrEntry.getKey(), attrEntry.getValue());
                }
                // Only a String media_source whose lowercase form starts with "kol" is kept. For
                // example, "KOL_42" passes, while "facebook" or a non-String value is skipped.
                if (conversionDataMap != null && conversionDataMap.get("media_source") != null &&
                        conversionDataMap.get("media_source") instanceof String &&
                        ((String) conversionDataMap.get("media_source")).toLowerCase().startsWith("kol")) {

                    JsonObject jsonObject = new JsonObject();
                    // Missing keys become "". campaign comes from af_adset, creative is always
                    // empty, and extra holds the whole conversion map as a JSON string.
                    jsonObject.addProperty("network", conversionDataMap.get("media_source") == null ? "" : String.valueOf(conversionDataMap.get("media_source")));
                    jsonObject.addProperty("campaign", conversionDataMap.get("af_adset") == null ? "" : String.valueOf(conversionDataMap.get("af_adset")));
                    jsonObject.addProperty("adgroup", conversionDataMap.get("adgroup") == null ? "" : String.valueOf(conversionDataMap.get("adgroup")));
                    jsonObject.addProperty("creative", "");
                    jsonObject.addProperty("extra", GsonUtils.toJson(conversionDataMap));
                    attributionString = jsonObject.toString();
                    // The same JSON is written to the file cache, so getAttributionString can
                    // still return it once the static field is empty.
                    Cache.getInstance().getFileCache(context.getApplicationContext()).writeString("kol_appsflyer", jsonObject.toString());
                }
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Logger.print(TAG, "onConversionDataFail", errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                for (Map.Entry<String, String> attrEntry : attributionData.entrySet()) {
                    Logger.print(TAG, "onAppOpenAttribution", attrEntry.getKey(), attrEntry.getValue());
                }
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Logger.print(TAG, "onAttributionFailure", errorMessage);
            }
        };

        // Debug logging and the customer user ID are set after init and before any start call.
        AppsFlyerLib.getInstance().init(devKey, conversionDataListener, context);
        if (debug) AppsFlyerLib.getInstance().setDebugLog(true);
        // The returned UID is discarded here.
        AppsFlyerLib.getInstance().getAppsFlyerUID(context);
        AppsFlyerLib.getInstance().setCustomerUserId(customerUserId);
        isInit = true;
        // Logs this wrapper's version literal next to the AppsFlyer SDK version.
        Logger.print(TAG, "GT_VERSION", "com.dalrevex.sdk.appsflyer", "3.3.37", "SDK_VERSION", AppsFlyerLib.getInstance().getSdkVersion());
        String euType = MetaData.getInstance(context).getValue("UNION_EU_TYPE");
        Logger.print(TAG, "init", "euType", euType);
        // Any value but "1", including a missing one, counts as non-EU, and tracking starts at
        // once with non-GDPR consent. With "1", nothing starts until start is called with consent.
        if (TextUtils.isEmpty(euType) || !TextUtils.equals(euType, "1")) {
            AppsFlyerConsent consent = AppsFlyerConsent.forNonGDPRUser();
            AppsFlyerLib.getInstance().setConsentData(consent);
            Logger.print(TAG, "init success to start");
            // The flag is set before the launch is sent. A failed launch only reaches onError,
            // which logs it, so start will still skip later.
            isStart = true;
            AppsFlyerLib.getInstance().start(context.getApplicationContext(), devKey, new AppsFlyerRequestListener() {
                @Override
                public void onSuccess() {
                    Logger.print(TAG, "start - onSuccess");
                }

                @Override
                public void onError(int errorCode, String errorDesc) {
                    Logger.print(TAG, "onError", "Launch failed to be sent:\n" + "Error code: " + errorCode + "\n" + "Error description: " + errorDesc);
                }
            });
        }
    }

    /**
     * When isGdprUser is false, both consent flags are ignored and non-GDPR consent is applied. A
     * repeat call after a start only logs and returns.
     */
    public static void start(Context context, final String devKey, boolean debug, String customerUserId, boolean isGdprUser, boolean isConsentForDataUsage, boolean isConsentForAdsPersonalization) {
        if (TextUtils.isEmpty(devKey)) {
            throw new IllegalArgumentException("Missing Dev Key");
        }
        Logger.print(TAG, "start", "***", debug, customerUserId, isGdprUser, isConsentForDataUsage, isConsentForAdsPersonalization);
        // When UNION_EU_TYPE is not "1", this init call has already started tracking with non-GDPR
        // consent, so start returns below without applying other consent.
        if (!isInit) init(context, devKey, debug, customerUserId);
        if (isStart) {
            Logger.print(TAG, "is started");
            return;
        }
        // GDPR consent carries the user's choices for data usage and ad personalization into
        // AppsFlyer before the launch.
        if (isGdprUser) {
            AppsFlyerConsent consent = AppsFlyerConsent.forGDPRUser(
                    isConsentForDataUsage,
                    isConsentForAdsPersonalization
            );
            AppsFlyerLib.getInstance().setConsentData(consent);
        } else {
            AppsFlyerConsent consent = AppsFlyerConsent.forNonGDPRUser();
            AppsFlyerLib.getInstance().setConsentData(consent);
        }
        Logger.print(TAG, "start to call start");
        isStart = true;
        // Unlike the launch inside init, this one passes the caller's context as given rather than
        // its application context.
        AppsFlyerLib.getInstance().start(context, devKey, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                Logger.print(TAG, "start - onSuccess");
            }

            @Override
            public void onError(int errorCode, String errorDesc) {
                Logger.print(TAG, "onError", "Launch failed to be sent:\n" + "Error code: " + errorCode + "\n" + "Error description: " + errorDesc);
            }
        });
    }

    /**
     * The three track methods hand their arguments to the TrackEvent singleton unchanged.
     */
    public static void trackEvent(Context context, String event, Map<String, Object> values) {
        TrackEvent.getInstance().trackEvent(context, event, values);
    }

    public static void trackSpecialEvent(Context context, SDKSpecialEvent specialEvent, HashMap<String, Object> values) {
        TrackEvent.getInstance().trackSpecialEvent(context, specialEvent, values);
    }

    public static void trackRevenueEvent(Context context, String event, double revenue, String currency, Map<String, Object> values) {
        TrackEvent.getInstance().trackRevenueEvent(context, event, revenue, currency, values);
    }

    public static String appsFlyerUID(Context context) {
        return AdditionalFeatures.getAppsFlyerUID(context);
    }

    /**
     * The in-memory value wins. Only when it is null or empty is the cached copy read, using the
     * context passed in.
     */
    public static String getAttributionString(Context context) {
        if (TextUtils.isEmpty(attributionString))
            return Cache.getInstance().getFileCache(context).readString("kol_appsflyer");
        return attributionString;
    }

    /**
     * Clears both the field and the cache entry, so later reads find neither copy.
     */
    public static void cleanAttributionData(Context context) {
        attributionString = null;
        Cache.getInstance().getFileCache(context).remove("kol_appsflyer");
    }
}
