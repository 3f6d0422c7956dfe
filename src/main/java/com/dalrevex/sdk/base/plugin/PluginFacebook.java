/*
 * Connects the SDK's plugin interface to the Facebook integration in UnionFacebook, FacebookShare,
 * FacebookSignIn and TrackEvent. Nearly every entry point wraps its work in an EnableDoing
 * callback given to PluginBase.enableDoing, so the work runs only when the base class lets it.
 * initApplication starts UnionFacebook with a debug flag read from metadata, and initActivity
 * passes the per-event Facebook mapping to TrackEvent. login chains Facebook sign-in, then the
 * business token and business id requests. The tracking methods translate SDK event names into
 * Facebook names before forwarding, and results reach callers through DispatcherManager.
 */
package com.dalrevex.sdk.base.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;
import com.dalrevex.sdk.Logger;
import com.dalrevex.sdk.base.event.SDKEventBody;
import com.dalrevex.sdk.bean.None;
import com.dalrevex.sdk.bean.UnionPay;
import com.dalrevex.sdk.common.interfaces.Dispatcher;
import com.dalrevex.sdk.common.interfaces.DispatcherManager;
import com.dalrevex.sdk.common.utils.LifecycleCallback;
import com.dalrevex.sdk.common.utils.MetaData;
import com.dalrevex.sdk.common.utils.Toaster;
import com.dalrevex.sdk.event.SDKSpecialEvent;
import com.dalrevex.sdk.facebook.UnionFacebook;
import com.dalrevex.sdk.facebook.analytics.TrackEvent;
import com.dalrevex.sdk.facebook.authentication.FacebookSignIn;
import com.dalrevex.sdk.facebook.share.FacebookShare;
import com.dalrevex.sdk.share.ShareCallback;
import com.dalrevex.sdk.share.SharePicture;
import com.dalrevex.sdk.storage.WamStorage;

import java.util.HashMap;

public class PluginFacebook extends PluginBase {

    /**
     * Lazily built singleton, written only inside getInstance while holding the class lock.
     */
    private static PluginFacebook INSTANCE;

    private PluginFacebook(Context applicationContext) {
        super(applicationContext);
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from building two instances.
     */
    public static PluginFacebook getInstance() {
        if (INSTANCE == null) {
            synchronized (PluginFacebook.class) {
                if (INSTANCE == null) {
                    INSTANCE = new PluginFacebook(LifecycleCallback.CREATE.getApplicationContext());
                }
            }
        }
        return INSTANCE;
    }

    @Override
    public void initApplication(Application application, Activity activity, Dispatcher<JsonObject> dispatcher) {
        enableDoing(application.getApplicationContext(), new EnableDoing() {
            @Override
            public void doing() {
                Logger.print("PluginFacebook", "initApplication doing");
                Context context = application.getApplicationContext();
                String environment = MetaData.getInstance(context).getValue("UNION_ENV");
                // Debug mode is on only for UNION_ENV "sandbox" or "feature"; any other value, or
                // a missing key, gives false because equals(null) is false.
                boolean isDebug = "sandbox".equals(environment) || "feature".equals(environment);
                UnionFacebook.init(context, isDebug);
            }
        });

    }

    @Override
    public void initActivity(Activity activity, SDKEventBody eventBody) {
        enableDoing(activity.getApplicationContext(), new EnableDoing() {
            @Override
            public void doing() {
                // TrackEvent's mapping is replaced only by a non-empty facebook map; a null body,
                // a null map or an empty map leaves it unchanged.
                if (eventBody != null && eventBody.facebook != null && eventBody.facebook.size() > 0) {
                    TrackEvent.getInstance(activity).setEventsMap(eventBody.facebook);
                }
            }
        });
    }

    public void share(Activity activity, SharePicture picture, final Dispatcher<None> iDispatcherCallback) {
        enableDoing(activity, new EnableDoing() {
            @Override
            public void doing() {
                FacebookShare.getInstance().share(activity, picture, new ShareCallback() {
                    @Override
                    public void onSuccess(String s) {
                        // A successful share carries an empty None payload plus the message from
                        // FacebookShare.
                        DispatcherManager.getInstance().onSuccess(iDispatcherCallback, s, new None());
                    }

                    @Override
                    public void onFailure(String s) {
                        // Share failures use the fixed code 3685 and pass on FacebookShare's
                        // message unchanged.
                        DispatcherManager.getInstance().onFailure(iDispatcherCallback, 3685, s);
                    }
                });
            }
        });
    }

    @Override
    String clazzName() {
        // Gives PluginBase the fully qualified name of the Facebook integration class.
        return "com.dalrevex.sdk.facebook.UnionFacebook";
    }

    @Override
    public void preLoad(Application application) {

    }

    @Override
    public void relationThirdId(Context context, String roleId, String uid) {

    }

    @Override
    public void login(final Activity activity, final Dispatcher<JsonObject> iDispatcherCallback) {
        enableDoing(activity, new EnableDoing() {
            @Override
            public void doing() {
                //Facebook登录要求必须读取到应用程序ID
                String applicationId = MetaData.getInstance(activity).getValue("com.facebook.sdk.ApplicationId");
                // With no application ID the method only toasts and returns, so the dispatcher
                // receives neither a success nor a failure.
                if (TextUtils.isEmpty(applicationId)) {
                    Toaster.show(activity, "Facebook Id is not set");
                    return;
                }


                // isWamGb chooses the callback: the first one adds the business token and business
                // id steps after sign-in, and the second reports success as soon as sign-in
                // succeeds.
                FacebookSignIn.SignInCallback signInCallback = MetaData.getInstance(activity).isWamGb()
                        ? new FacebookSignIn.SignInCallback() {
                    @Override
                    public void onSuccess(String openId, JsonObject openUserInfo) {
                        // The payload nests openUserInfo as a JSON string rather than an object,
                        // for example {"openId":"42","openUserInfo":"{\"name\":\"A\"}"}.
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("openId", openId);
                        jsonObject.addProperty("openUserInfo", openUserInfo.toString());

                        UnionFacebook.requestBusinessToken(activity, openId, openUserInfo, new FacebookSignIn.SignInCallback() {
                            @Override
                            public void onSuccess(String s, JsonObject tokenInfo) {
                                // The token is stored only when the response has a businessToken
                                // field, but the business id request runs either way.
                                if (tokenInfo.has("businessToken")) {
                                    String businessToken = tokenInfo.get("businessToken").getAsString();
                                    WamStorage.setFacebookBusinessToken(activity, businessToken);
                                }

                                UnionFacebook.requestBusinessId(activity, new FacebookSignIn.FetchAppsCallback() {
                                    @Override
                                    public void onSuccess(String appId) {
                                        // The business id is stored before success is reported, so
                                        // a dispatcher callback that reads WamStorage sees it.
                                        WamStorage.setFacebookBusinessId(activity, appId);
                                        DispatcherManager.getInstance().onSuccess(iDispatcherCallback, "login success", jsonObject);
                                    }

                                    @Override
                                    public void onFailure(String msg) {
                                        // If the business id request fails, the user sees a toast
                                        // and login is still reported as a success.
                                        Toaster.show(activity, msg);
                                        DispatcherManager.getInstance().onSuccess(iDispatcherCallback, "login success", jsonObject);
                                    }
                                });
                            }

                            @Override
                            public void onFailure(String s) {
                                // A failed token request still reports login success with the same
                                // payload and skips the business id request, so only a failed
                                // Facebook sign-in reaches onFailure.
                                DispatcherManager.getInstance().onSuccess(iDispatcherCallback, "login success", jsonObject);
                            }
                        });
                    }

                    @Override
                    public void onFailure(String msg) {
                        Toaster.show(activity, msg);
                        // Sign-in failures show the message to the user and report code -1 with
                        // the same message.
                        DispatcherManager.getInstance().onFailure(iDispatcherCallback, -1, msg);
                    }
                } : new FacebookSignIn.SignInCallback() {
                    @Override
                    public void onSuccess(String openId, JsonObject openUserInfo) {
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("openId", openId);
                        jsonObject.addProperty("openUserInfo", openUserInfo.toString());

                        DispatcherManager.getInstance().onSuccess(iDispatcherCallback, "login success", jsonObject);
                    }

                    @Override
                    public void onFailure(String msg) {
                        Toaster.show(activity, msg);
                        DispatcherManager.getInstance().onFailure(iDispatcherCallback, -1, msg);
                    }
                };
                UnionFacebook.login(activity, applicationId, signInCallback);
            }
        });

    }

    @Override
    public void trackEvent(Context application, String eventName) {
        // Passes an empty map so the three-argument overload never gets null extras from here.
        trackEvent(application, eventName, new HashMap<>(0));
    }

    @Override
    public void trackEvent(final Context application, final String eventName, final HashMap<String, Object> extras) {
        enableDoing(application, new EnableDoing() {
            @Override
            public void doing() {
                // Known events are sent both as the Facebook standard event and under a shared name
                switch (eventName) {
                    // A null eventName makes this switch throw NullPointerException. Each known
                    // name sends two events: "open_pay_interface" sends
                    // fb_mobile_initiated_checkout and then open_pay_interface with the same
                    // extras.
                    case "initiated_checkout":
                    case "open_pay_interface":
                        UnionFacebook.trackEvent(application, "fb_mobile_initiated_checkout", extras);
                        UnionFacebook.trackEvent(application, "open_pay_interface", extras);
                        break;
                    case "complete_registration":
                    // Both adjustguest_reg and adjustgust_reg send the second event under the
                    // single name adjustguest_reg.
                    case "adjustguest_reg":
                    case "adjustgust_reg":
                        UnionFacebook.trackEvent(application, "fb_mobile_complete_registration", extras);
                        UnionFacebook.trackEvent(application, "adjustguest_reg", extras);
                        break;
                    case "complete_tutorial":
                        UnionFacebook.trackEvent(application, "fb_mobile_tutorial_completion", extras);
                        UnionFacebook.trackEvent(application, "complete_tutorial", extras);
                        break;
                    default:
                        // Names not listed are forwarded once, unchanged.
                        UnionFacebook.trackEvent(application, eventName, extras);
                        break;
                }
            }
        });
    }

    @Override
    public void trackRevenueEvent(Context application, String eventName, final UnionPay unionPay) {
        enableDoing(application, new EnableDoing() {
            @Override
            public void doing() {
                // Only the amount and currency of unionPay reach Facebook, and a null unionPay
                // throws here.
                UnionFacebook.trackRevenueEvent(application, unionPay.getAmount(), unionPay.getCurrency());
            }
        });
    }

    @Override
    public void trackPreRevenueEvent(Context application, final String eventName, final double inputAmount, final String inputCurrency, final double revenue, final HashMap<String, Object> extras) {
        enableDoing(application, new EnableDoing() {
            @Override
            public void doing() {
                // Facebook receives only the input amount, currency and extras.
                UnionFacebook.trackPreRevenueEvent(application, inputAmount, inputCurrency, extras);
            }
        });
    }

    @Override
    public void trackSpecialRevenueEvent(Context application, final SDKSpecialEvent eventName, final HashMap<String, Object> extras) {
        enableDoing(application, new EnableDoing() {
            @Override
            public void doing() {
                if (eventName != null) {
                    if (extras != null) {
                        // Changes the caller's map by adding the special event's name with value
                        // 1; null extras are forwarded as null without that marker.
                        extras.put(eventName.eventName, 1);
                    }
                    UnionFacebook.trackSpecialEvent(application, eventName, extras);
                } else {
                    // A null event is only logged, and nothing is sent.
                    Log.e("TAG", "facebook trackSpecialRevenueEvent invalid: ");
                }
            }
        });
    }

    @Override
    public boolean enable(Context context) {
        return super.enable(context);
    }

    @Override
    public void onActivityResult(Activity activity, final int requestCode, final int resultCode, final Intent data) {
        enableDoing(activity, new EnableDoing() {
            @Override
            public void doing() {
                // Request code, result code and intent are passed to UnionFacebook unchanged, and
                // only when the plugin is enabled.
                UnionFacebook.onActivityResult(requestCode, resultCode, data);
            }
        });
    }
}
