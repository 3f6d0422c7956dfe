/*
 * Connects AppLovin MAX rewarded ads to the union SDK. initSDK checks manifest metadata,
 * optionally runs a consent flow, and initializes AppLovin at most once per call through a shared
 * AtomicBoolean guard. loadAd creates a MaxRewardedAd for a logical identifier and stores it in
 * AdStorage. showAd takes that stored instance, replaces its listener with one that reports open,
 * close, fail and reward events, and fills custom data first. Static fields hold the preload
 * limit, the count of preloads in flight and the auto-reload switch, and every caller shares them.
 */
package com.dalrevex.sdk.applovin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.WebView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.JsonObject;
import com.dalrevex.sdk.Logger;
import com.dalrevex.sdk.applovin.bean.AdInfo;
import com.dalrevex.sdk.applovin.event.LogManager;
import com.dalrevex.sdk.applovin.storage.AdStorage;
import com.dalrevex.sdk.auth.AuthManager;
import com.dalrevex.sdk.bean.AdPosition;
import com.dalrevex.sdk.bean.UnionRole;
import com.dalrevex.sdk.common.interfaces.AdListener;
import com.dalrevex.sdk.common.interfaces.AdLoadListener;
import com.dalrevex.sdk.common.interfaces.Dispatcher;
import com.dalrevex.sdk.common.interfaces.DispatcherManager;
import com.dalrevex.sdk.common.utils.Clazz;
import com.dalrevex.sdk.common.utils.Crypts;
import com.dalrevex.sdk.common.utils.Device;
import com.dalrevex.sdk.common.utils.MetaData;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

public class UnionApplovin {
    public final static String TAG = "plugin-applovin";
    /**
     * Upper bound on preloads running at once; it starts at 1 and setMaxPreLoadAdNumber caps it at
     * 5.
     */
    private static int maxPreLoadNumber = 1;
    /**
     * Number of preload loads in flight. preLoadAd increments it before loadAd, and each success
     * or failure callback decrements it.
     */
    private static int preLoadNumber = 0;
    /**
     * Read after an ad is hidden or fails to display, to decide whether to reload the same
     * identifier with no listener.
     */
    private static boolean autoLoadAd = true;
    /**
     * Shared by every initialization path. Each path calls getAndSet(true) and proceeds only if it
     * saw false, so AppLovin is initialized once per guard reset.
     */
    public static AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);

    /**
     * Returns true only when both the game id and the AdMob application id metadata are non-empty.
     * On API 28 and above it first gives WebView a data directory suffix when running outside the
     * main process, because Android does not allow processes to share one WebView data directory.
     * That side effect happens even when the method returns false.
     */
    public static boolean enable(Context ctx) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = Application.getProcessName();
            String packageName = ctx.getPackageName();
            // The main process is named after the package, so only secondary processes get the
            // suffix.
            if (!packageName.equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
        // 检查是否提供了 Game ID 和 APP ID
        String targetId = MetaData.getInstance(ctx).getGameId();
        String appId = MetaData.getInstance(ctx).getValue("com.google.android.gms.ads.APPLICATION_ID");

        return !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(targetId);
    }

    /**
     * Requires enable(context) to be true; otherwise it throws. When UNION_EU_TYPE is exactly "1",
     * consent is gathered before initialization. Otherwise initialization runs directly, provided
     * the guard is still unset.
     */
    public static void initSDK(Context context, Activity activity, Dispatcher<JsonObject> dispatcher) {

        // 检查是否提供了 Game ID 和 APP ID
        if (enable(context)) {
            String sdkKey =  MetaData.getInstance(context).getValue("APPLOVIN_MAX_SDK_KEY");
            MetaData.getInstance(context).getValue("APPLOVIN_MAX_PRIVACY_POLICY");
            MetaData.getInstance(context).getValue("APPLOVIN_MAX_TERMS_OF_SERVICE");

            // Resetting the guard here lets each initSDK call initialize once more, whichever
            // consent path wins.
            isMobileAdsInitializeCalled.set(false);

            // 检查是否需要走 UMP 同意流程
            String umpSwitchToggle = MetaData.getInstance(activity).getValue("UNION_EU_TYPE");
            // Any value other than the exact string "1", including absent, skips the consent flow.
            if (!TextUtils.isEmpty(umpSwitchToggle) && TextUtils.equals(umpSwitchToggle,"1")){
                Logger.print("UnionApplovin - initSDK","to call gatherConsent");
                GoogleMobileAdsConsentManager googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(context.getApplicationContext());
                // Every outcome of the callback leads to initialization. An error or a refusal
                // initializes without touching AppLovin privacy settings. If ads can be requested,
                // the call goes through setUserConsent, which may set them first.
                googleMobileAdsConsentManager.gatherConsent(activity, consentError -> {
                    if (consentError != null) {
                        // Consent not obtained in current session.
                        Logger.print("UnionApplovin - consentGatheringComplete error",consentError.getErrorCode(),consentError.getMessage());
                        if (!isMobileAdsInitializeCalled.getAndSet(true)) {
                            initializeMobileAdsSdk(activity,sdkKey,dispatcher);
                        }
                        return;
                    }

                    Logger.print("UnionApplovin - consentGatheringComplete success canRequestAds",googleMobileAdsConsentManager.canRequestAds());
                    if (googleMobileAdsConsentManager.canRequestAds()) {
                        setUserConsent(activity,sdkKey,googleMobileAdsConsentManager,dispatcher);
                    } else if (!isMobileAdsInitializeCalled.getAndSet(true)) {
                        initializeMobileAdsSdk(activity,sdkKey,dispatcher);
                    }
                });

                // This checks consent kept from an earlier session without waiting for the
                // callback. The getAndSet guard, shared by every path, lets only the first of them
                // initialize.
                if (googleMobileAdsConsentManager.canRequestAds()) {
                    setUserConsent(activity,sdkKey,googleMobileAdsConsentManager,dispatcher);
                }
            }else{
                Logger.print("UnionApplovin - initSDK","skip ump");
                // The consent-free path still honours the guard, so a second trigger before the
                // next reset is a no-op.
                if (isMobileAdsInitializeCalled.getAndSet(true)) {
                    return;
                }
                initializeMobileAdsSdk(activity,sdkKey,dispatcher);
            }
        } else {
            // Missing metadata is reported as a NullPointerException rather than a return value,
            // so callers must check enable first or handle the exception.
            throw new NullPointerException("Applovin App Id or Game Id is missing!");
        }
    }

    /**
     * Takes the guard first, so if another path already initialized, nothing here runs. AppLovin
     * privacy settings are written only when getConsentStatus returns 3; for any other status they
     * stay unchanged and initialization proceeds.
     */
    private static void setUserConsent(Activity activity, String sdkKey, GoogleMobileAdsConsentManager googleMobileAdsConsentManager,Dispatcher<JsonObject> dispatcher){
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }

        if (googleMobileAdsConsentManager.getConsentStatus() == 3) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
            // The IAB TCF purpose string holds one "1" (consent) or "0" per purpose, the first
            // being storing and reading on the device. It defaults to "-1" when absent, so
            // hasUserConsent is true only when the user consented to the first purpose.
            boolean hasUserConsent = sharedPreferences.getString("IABTCF_PurposeConsents", "-1").startsWith("1");
            Logger.print("UnionApplovin - initializeMobileAdsSdk",hasUserConsent);
            if (!hasUserConsent){
                AppLovinPrivacySettings.setHasUserConsent(false, activity.getApplicationContext());
            }else{
                AppLovinPrivacySettings.setHasUserConsent(true, activity.getApplicationContext());
            }
        }

        initializeMobileAdsSdk(activity,sdkKey,dispatcher);

    }
    /**
     * Reports success to the dispatcher before AppLovin initialization starts, so the dispatcher's
     * success does not depend on AppLovin's outcome. It then configures the MAX mediation
     * provider, initializes the SDK and asks AdStorage for ad positions.
     */
    private static void initializeMobileAdsSdk(Activity activity,String sdkKey,Dispatcher<JsonObject> dispatcher) {
        DispatcherManager.getInstance().onSuccess(dispatcher, "Applovin Max ConsentInfo Successful", new JsonObject());

        AppLovinSdkInitializationConfiguration.Builder initConfigBuilder = AppLovinSdkInitializationConfiguration.builder(sdkKey, activity);
        // Set mediation provider value to "max"
        initConfigBuilder.setMediationProvider("max");

        // In sandbox mode verbose logging is enabled, and a UI-thread task tries to register this
        // device's advertising id as a test device on the shared builder.
        boolean isSandbox =  MetaData.getInstance(activity).isSandbox();
        if (isSandbox) {
            AppLovinSdk.getInstance(activity).getSettings().setVerboseLogging(true);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The advertising id lookup can throw. Any Throwable is only logged, and
                        // the builder is left without test ids.
                        final AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                        final String googleAdId = info.getId();
                        // A null id, such as when no id is available, adds no test device.
                        if (googleAdId != null) {
                            initConfigBuilder.setTestDeviceAdvertisingIds(Collections.singletonList(googleAdId));
                        }
                    } catch (Throwable throwable) {
                        Logger.print("initSDK: Throwable ", throwable);
                    }
                }
            });
        }

        // The listener only logs whether test mode is on. Nothing waits for it, so the steps below
        // run right after initialize is called.
        AppLovinSdk.getInstance(activity).initialize(initConfigBuilder.build(), new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(AppLovinSdkConfiguration configuration) {
                Logger.print("onSdkInitialized:",configuration.isTestModeEnabled());
            }
        });

        // 拉取广告位配置
        AdStorage.getAdPositions(activity);

        // Logs the plugin version string next to the AppLovin SDK version.
        Logger.print("GT_VERSION","com.dalrevex.sdk.applovin","3.3.37","SDK_VERSION",AppLovinSdk.VERSION);
    }

    /**
     * 设置预加载广告数量，最大为 5
     *
     * @param num 预加载广告数量
     */
    public static void setMaxPreLoadAdNumber(int num) {
        // Values above 5 are clamped, but there is no lower bound. With 0, preLoadAd sees 0 >= 0
        // and never starts a load, which turns preloading off.
        if (num > 5) {
            num = 5;
        }
        Logger.print("setMaxPreLoadAdNumber 成功:", num);
        maxPreLoadNumber = num;
    }

    /**
     * 设置是否开启自动加载下一个广告，默认开启
     * 需要更灵活调整广告加载时机逻辑的，可关闭此开关，自己调用 loadAd 接口来加载广告
     *
     * @param isOpen true: 开启自动加载 false: 关闭自动加载
     */
    public static void setAutoLoadAd(boolean isOpen) {
        Logger.print("setAutoToLoadNext:", isOpen);
        // When false, a shown ad is not replaced after close or display failure, and the caller
        // must call loadAd again.
        autoLoadAd = isOpen;
    }


    /**
     * 设置有奖广告预加载
     *
     * @param activity   上下文
     * @param identifies 广告标识
     * @param role       角色信息
     */
    public static void setPreLoadAdList(final Activity activity, List<String> identifies, final UnionRole role) {
        // Null or empty input returns before the list is stored, so an earlier preload list stays
        // in AdStorage.
        if (identifies == null || identifies.isEmpty()) {
            return;
        }
        // Later steps of the preload chain ask AdStorage.getNotReadyAd for the next identifier
        // instead of walking this list.
        AdStorage.setPreAdList(identifies);
        // Only identifiers with an AdInfo key start a chain, and map keys are unique, so each
        // listed identifier is tried at most once. With [a, b, c] and a limit of 1, a starts a
        // load and raises the count to 1. b and c then hit the queue-full branch, and the chain
        // continues from a's load callback.
        for (final String identify : identifies) {
            Map<String, AdInfo> adInfoHashMap = AdStorage.getAdInfoHashMap();
            for (Map.Entry<String, AdInfo> item : adInfoHashMap.entrySet()) {
                if (TextUtils.equals(item.getKey(), identify)) {
                    preLoadAd(activity, identify, role);
                }
            }
        }
    }

    /**
     * One step of a self-continuing chain. It starts one load if a slot is free, and each load's
     * callback frees its slot and recurses with the next not-ready identifier. The chain ends when
     * no slot is free or the next identifier is empty.
     */
    private static void preLoadAd(final Activity activity, final String identify, final UnionRole role) {

        // An empty identifier, as getNotReadyAd may return, ends the chain; a full queue only
        // stops this call.
        if (preLoadNumber >= maxPreLoadNumber || TextUtils.isEmpty(identify)) {
            if (TextUtils.isEmpty(identify)) {
                Logger.print("preLoadAd:", "等待预加载的广告为空 正在执行的队列数有", preLoadNumber, "个，最大可同时执行的队列数为", maxPreLoadNumber);
            } else {
                Logger.print("preLoadAd:", "队列已满，等待空闲队列, 正在执行的队列数有", preLoadNumber, "个，最大可同时执行的队列数为", maxPreLoadNumber);
            }
            return;
        }

        // An ad that is already loaded uses no slot; the chain moves straight to the next
        // not-ready identifier.
        boolean isReady = isAdReady(identify);
        if (isReady) {
            String notReadyAd = AdStorage.getNotReadyAd();
            preLoadAd(activity, notReadyAd, role);
            return;
        }

        // The count goes up before loadAd because loadAd can report failure synchronously, for an
        // unknown identifier for example, and that failure callback decrements it again.
        preLoadNumber++;
        loadAd(activity, identify, role, new AdLoadListener() {
            @Override
            public void onAdLoadStart() {
                Logger.print("preLoadAd onAdLoadStart:" + identify);
            }

            @Override
            public void onAdLoadSuccess(String identify) {
                // Frees the slot before recursing, so the next preLoadAd call sees the lower
                // count.
                preLoadNumber--;
                Logger.print("preLoadAd onAdLoadSuccess:" + identify);
                String notReadyAd = AdStorage.getNotReadyAd();
                preLoadAd(activity, notReadyAd, role);
            }

            @Override
            public void onAdLoadFail(String errorMsg) {
                // A failed load also frees its slot and moves on, so one bad identifier does not
                // stall the chain.
                preLoadNumber--;
                Logger.print("preLoadAd onAdLoadFail:" + identify);
                String notReadyAd = AdStorage.getNotReadyAd();
                preLoadAd(activity, notReadyAd, role);
            }
        });
    }

    /**
     * 检查渠道SDK中对应广告是否已加载出来
     *
     * @param identify 广告标识
     * @return 是否已ready
     */
    public static boolean isAdReady(String identify) {
        // Returns false whenever checkAdInfoAvailability reports a problem. Otherwise readiness
        // comes from the stored MaxRewardedAd itself.
        AdInfo adInfo = AdStorage.getAdInfo(identify);
        String errorMsg = checkAdInfoAvailability(adInfo, identify);
        if (!TextUtils.isEmpty(errorMsg)) {
            return false;
        }
        return adInfo.getRewardedAd().isReady();
    }

    /**
     * Returns "" when the AdInfo is usable and a message otherwise; callers test only for
     * emptiness. The checks run in order: entry and position present, server ad unit id present,
     * rewarded ad instance present. The last check fails after an ad has been hidden, because
     * onAdHidden removes the instance.
     */
    private static String checkAdInfoAvailability(AdInfo adInfo, String identify) {
        if (adInfo == null || adInfo.getAdPosition() == null) {
            Logger.print("checkAdInfoAvailability:", identify, "not exist");
            return "Failed：" + identify + "not exist";
        }

        if (adInfo.getAdPosition().advertise == null || TextUtils.isEmpty(adInfo.getAdPosition().advertise.identify)) {
            Logger.print("checkAdInfoAvailability:", identify, "not exist in service, please concat us!");
            return "Failed：" + identify + "not exist in service, please concat us!";
        }

        if (adInfo.getRewardedAd() == null) {
            Logger.print("checkAdInfoAvailability:", "RewardedAd is empty or dismissed, Please load Ad first");
            return "Failed：RewardedAd is empty or dismissed, please try after login again";
        }

        return "";
    }

    /**
     * 加载广告至渠道SDK进行缓存
     *
     * @param activity     上下文
     * @param identify     广告标识
     * @param role         角色信息
     * @param loadListener 加载广告回调
     */
    public static void loadAd(final Activity activity, final String identify, final UnionRole role, final AdLoadListener loadListener) {
        // onAdLoadStart fires before any validation, so a listener can see start followed at once
        // by fail for an unknown identifier.
        if (null != loadListener) {
            loadListener.onAdLoadStart();
        }
        // Positions are looked up by the caller's identifier; advertise.identify holds the
        // AppLovin ad unit id that is used to create the MaxRewardedAd.
        AdPosition adPosition = AdStorage.getAdPosition(identify);
        if (adPosition == null) {
            Logger.print(TAG, "loadAd fail: " + identify + " is not exist");
            if (null != loadListener) {
                loadListener.onAdLoadFail(identify + " is not exist");
            }
            return;
        }
        if (adPosition.advertise == null || TextUtils.isEmpty(adPosition.advertise.identify)) {
            Logger.print(TAG, "loadAd fail: " + identify + " not exist in service , please concat us!");
            if (null != loadListener) {
                loadListener.onAdLoadFail(identify + " not exist in service , please concat us!");
            }
            return;
        }

        // 创建rewardAd对象，提前准备广告数据
        final MaxRewardedAd maxRewardedAd = MaxRewardedAd.getInstance(adPosition.advertise.identify, activity);
        // This listener reports only load results; its display callbacks stay empty because showAd
        // installs a separate listener before showing.
        maxRewardedAd.setListener(new MaxRewardedAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                Logger.print(TAG, "onAdLoaded:", ad.getAdUnitId());
                if (null != loadListener) {
                    // Reports the caller's identifier, not the ad unit id, which is why
                    // loadAdToShow can pass it straight to showAd.
                    loadListener.onAdLoadSuccess(identify);
                }
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {

            }

            @Override
            public void onAdHidden(MaxAd ad) {

            }

            @Override
            public void onAdClicked(MaxAd ad) {

            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError maxError) {
                Logger.print(TAG, "onAdLoadFailed:", maxError.getMessage());
                try {
                    // 通过反射调用 SDKTrackManager 上报加载失败
                    if (Clazz.isDependency("com.dalrevex.sdk.base.event.SDKTrackManager")) {
                        Class<?> sdkTrackManagerClass = Class.forName("com.dalrevex.sdk.base.event.SDKTrackManager");
                        Method getInstanceMethod = sdkTrackManagerClass.getMethod("getInstance");
                        // getInstance is static, so the receiver passed to invoke is ignored.
                        Object sdkTrackManagerInstance = getInstanceMethod.invoke(sdkTrackManagerClass);
                        Method trackParamOnlyLogMethod = sdkTrackManagerClass.getMethod("trackParamOnlyLog", Context.class, String.class, HashMap.class);
                        HashMap<String, String> params = new HashMap<>();
                        // Sent as one string, for example "MaxErrorCode:<code>
                        // MaxMediatedNetworkErrorCode:<n> MaxErrorValue:<message>".
                        params.put("errMsg", "MaxErrorCode:" + maxError.getCode() + " MaxMediatedNetworkErrorCode:" + maxError.getMediatedNetworkErrorCode() + " MaxErrorValue:" + maxError.getMessage());
                        trackParamOnlyLogMethod.invoke(sdkTrackManagerInstance, activity, "max_ad_loadError", params);
                    }
                    if (null != loadListener) {
                        // The message shape is "<code> - <message> - MediatedNetworkErrorCode:
                        // <n>".
                        loadListener.onAdLoadFail(maxError.getCode() + " - " + maxError.getMessage() + " - MediatedNetworkErrorCode: " + maxError.getMediatedNetworkErrorCode());
                    }
                } catch (Exception e) {
                    Logger.print("UnionApplovin", "onAdLoadFailed", e);
                }
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {

            }

            @Override
            public void onUserRewarded(MaxAd ad, MaxReward reward) {

            }
        });
        // 存储rewardAd对象，以便外部调用，showAd是要用
        AdStorage.setRewardedAd(identify, maxRewardedAd);
        // Loading starts after the instance is stored, so isAdReady and showAd can find it while
        // the load is still in progress.
        maxRewardedAd.loadAd();
    }

    /**
     * 渠道SDK中对应广告拉起播放
     *
     * @param activity 上下文
     * @param identify 广告标识
     * @param role     角色信息
     * @param listener 广告监听
     */
    public static void showAd(final Activity activity, final String identify, final UnionRole role, final AdListener listener) {
        // On the two failure paths that return without showing, listener is called without a null
        // check, so it must be non-null. The lifecycle callbacks check for null.
        Logger.print(TAG, "showAd：" + identify);
        final AdInfo adInfo = AdStorage.getAdInfo(identify);
        String errorMsg = checkAdInfoAvailability(adInfo, identify);
        if (!TextUtils.isEmpty(errorMsg)) {
            listener.onAdPlayFailed(errorMsg);
            return;
        }

        // Replaces the loadAd listener on the same instance, so from here on load results on this
        // instance are only logged.
        adInfo.getRewardedAd().setListener(new MaxRewardedAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                Logger.print(TAG, "onAdLoaded:", ad.getAdUnitId());
            }

            @Override
            public void onAdDisplayed(MaxAd maxAd) {
                Logger.print(TAG, "maxAd getAdUnitId:", maxAd.getAdUnitId());
                Logger.print(TAG, "maxAd getNetworkName:", maxAd.getNetworkName());
                Logger.print(TAG, "maxAd getAdReviewCreativeId:", maxAd.getAdReviewCreativeId());
                Logger.print(TAG, "maxAd getCreativeId:", maxAd.getCreativeId());
                Logger.print(TAG, "maxAd getDspId:", maxAd.getDspId());
                Logger.print(TAG, "maxAd getDspName:", maxAd.getDspName());
                Logger.print(TAG, "maxAd getFormat:", maxAd.getFormat());
                Logger.print(TAG, "maxAd getNativeAd:", maxAd.getNativeAd());
                Logger.print(TAG, "maxAd getNetworkPlacement:", maxAd.getNetworkPlacement());
                Logger.print(TAG, "maxAd getPlacement:", maxAd.getPlacement());
                Logger.print(TAG, "maxAd getRequestLatencyMillis:", maxAd.getRequestLatencyMillis());
                Logger.print(TAG, "maxAd getRevenue:", maxAd.getRevenue());
                Logger.print(TAG, "maxAd getRevenuePrecision:", maxAd.getRevenuePrecision());
                Logger.print(TAG, "maxAd getSize:", maxAd.getSize());
                Logger.print(TAG, "maxAd getWaterfall:", maxAd.getWaterfall());
                Logger.print(TAG, "onAdDisplayed:", maxAd.getAdUnitId(), maxAd.getNetworkName(), maxAd, adInfo);
                // Reports "open" with the custom data that setPlacementIdLocalExtra stored just
                // before showAd.
                LogManager.report(activity, "open", adInfo, adInfo.getCustomData(), maxAd.getNetworkName(), role);
                if (null != listener) {
                    listener.onAdPlayStart();
                }
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                Logger.print(TAG, "onAdHidden:", ad.getAdUnitId());
                LogManager.report(activity, "close", adInfo, adInfo.getCustomData(), ad.getNetworkName(), role);

                // Once removed, isAdReady returns false and showAd fails for this identifier until
                // a new loadAd stores another instance.
                AdStorage.removeRewardedAd(identify);
                if (null != listener) {
                    listener.onAdPlayClose();
                }
                Logger.print("onAdHidden:", "begin to load the next ad.");
                if (autoLoadAd) {
                    // The reload passes a null listener; loadAd checks for null at every use.
                    loadAd(activity, identify, role, null);
                }
            }

            @Override
            public void onAdClicked(MaxAd ad) {
                Logger.print(TAG, "onAdClicked:", ad.getAdUnitId());
                if (null != listener) {
                    listener.onAdPlayClicked();
                }
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {

            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                Logger.print(TAG, "onAdDisplayFailed:", ad.getAdUnitId(), error.getMessage());
                LogManager.report(activity, "fail", adInfo, adInfo.getCustomData(), ad.getNetworkName(), role);
                if (null != listener) {
                    listener.onAdPlayFailed(error.getMessage());
                }
                Logger.print("onAdDisplayFailed:", "begin to load the next ad.");
                // A display failure does not remove the stored instance, unlike onAdHidden; it
                // reloads on that same stored entry.
                if (autoLoadAd) {
                    loadAd(activity, identify, role, null);
                }
            }

            @Override
            public void onUserRewarded(MaxAd ad, MaxReward reward) {
                Logger.print(TAG, "onUserRewarded:", ad.getAdUnitId(), reward.getAmount());
                LogManager.report(activity, "reward", adInfo, adInfo.getCustomData(), ad.getNetworkName(), role);
                if (null != listener) {
                    // The reward is forwarded as its toString form, not as separate amount and
                    // label values.
                    listener.onAdPlayReward(reward.toString());
                }
            }
        });

        // Readiness is checked after the listener is set. The custom data is built first so the
        // same JSON goes to AppLovin as custom data, with the identifier as placement, and into
        // the later reports.
        if (adInfo.getRewardedAd().isReady()) {
            setPlacementIdLocalExtra(activity, adInfo, role, identify, adInfo.getAdPosition().advertise.identify);
            adInfo.getRewardedAd().showAd(identify, adInfo.getCustomData());
        } else {
            listener.onAdPlayFailed("Return Ad is empty");
        }
    }

    /**
     * 加载并拉起渠道SDK中对应广告播放
     *
     * @param activity 上下文
     * @param identify 广告标识
     * @param role     角色信息
     * @param listener 广告监听
     */
    public static void loadAdToShow(final Activity activity, final String identify, final UnionRole role, final AdListener listener) {
        // Shows at once when loaded; otherwise it loads with a one-off listener and shows on
        // success. That listener's identify parameter shadows the outer one but carries the same
        // value, since loadAd passes its own identifier back.
        if (isAdReady(identify)) {
            showAd(activity, identify, role, listener);
        } else {
            loadAd(activity, identify, role, new AdLoadListener() {
                @Override
                public void onAdLoadStart() {

                }

                @Override
                public void onAdLoadSuccess(String identify) {
                    showAd(activity, identify, role, listener);
                }

                @Override
                public void onAdLoadFail(String errorMsg) {
                    // Load failures reach the caller as play failures with the loadAd message, so
                    // listener must be non-null here too.
                    listener.onAdPlayFailed(errorMsg);
                }
            });
        }
    }


    /**
     * Builds the per-show request id and custom JSON and stores both on the AdInfo. The id is an
     * MD5 of device values, ids, role, current time, a random number from 1 to 1000, the literal
     * "Applovin" and the placement id, so repeated shows of one placement normally get different
     * ids.
     */
    private static void setPlacementIdLocalExtra(Context context, AdInfo adInfo, UnionRole role, String identify, String placementIdLocal) {
        String gameId = MetaData.getInstance(context).getGameId();
        String appId = MetaData.getInstance(context).getValue("UNION_APP_ID");
        // Without UNION_APP_ID the package name is used as the app id.
        if (TextUtils.isEmpty(appId)) {
            appId = context.getPackageName();
        }
        String platform = MetaData.getInstance(context).getValue("UNION_PLATFORM");

        String oaid = Device.get(3);
        // When UNION_PLATFORM matches this literal, ignoring case, an empty Device.get(3) value
        // falls back to Device.get(8).
        if ("huawei".equalsIgnoreCase(platform) && TextUtils.isEmpty(oaid)) {
            oaid = Device.get(8);
        }

        // 包名为 com.stgl.goat.huawei 时改用 Device.get(8)，为空再取 Device.get(2)
        if (appId.equals("com.stgl.goat.huawei")) {
            oaid = Device.get(8);
            if (TextUtils.isEmpty(oaid)) {
                oaid = Device.get(2);
            }
        }
        // Concatenation order matters for the hash: deviceId, oaid, gameId, appId, userId, server
        // id, role id, time, Device.get(5), random, "Applovin", placement.
        String deviceId = Device.get(4);
        // With no logged-in user the user part of the hash is empty.
        String userId = AuthManager.currentLoginUser(context) != null ? AuthManager.currentLoginUser(context).getUserId() : "";
        String requestId = Crypts.md5(deviceId + oaid + gameId + appId + userId + role.getServerId() + role.getRoleId() + System.currentTimeMillis() + Device.get(5) + (new Random().nextInt(1000) + 1) + "Applovin" + placementIdLocal);
        Logger.print(TAG, "identify: " + identify + " - placementId: " + placementIdLocal + " - customId: " + requestId);

        JsonObject extra = new JsonObject();
        // The game id must parse as an integer. enable only checks that it is non-empty, so a
        // non-numeric value throws NumberFormatException here, before showAd runs.
        extra.addProperty("game_id", Integer.valueOf(MetaData.getInstance(context).getGameId()));
        extra.addProperty("app_id", appId);
        extra.addProperty("request_id", requestId);
        extra.addProperty("server_id", role.getServerId());
        extra.addProperty("role_id", role.getRoleId());
        // user_id is added only for a logged-in user with a non-empty id; the other fields are
        // always present.
        if (AuthManager.currentLoginUser(context) != null && !TextUtils.isEmpty(AuthManager.currentLoginUser(context).getUserId())) {
            extra.addProperty("user_id", AuthManager.currentLoginUser(context).getUserId());
        }

        // showAd reads the custom data right after this call, and the report callbacks read it
        // again later, so each show gets the values built here.
        adInfo.setCustomId(requestId);
        adInfo.setCustomData(extra.toString());
    }

}
