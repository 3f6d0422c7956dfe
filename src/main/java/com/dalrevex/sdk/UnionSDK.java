/*
 * Exposes one singleton entry point that game code calls for sign-in, product queries, one-time
 * purchases, subscriptions, store pages, pre-registration rewards and out-of-app purchase
 * handling, on top of the shared SDKBase behaviour. Most methods log their arguments and then hand
 * the work to a billing client, a background service or an activity, registering the caller's
 * dispatcher on a shared client or service before starting it. Sign-in branches into a Play Games
 * chain: ask the server whether the user is new, try the plugin's automatic login, fall back to
 * interactive login, then bind the resulting code on the server. The purchase, subscription and
 * store entry points rely on initSDK and a signed-in user having come first.
 */
package com.dalrevex.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.dalrevex.sdk.auth.AuthManager;
import com.dalrevex.sdk.base.api.SDKBase;
import com.dalrevex.sdk.base.event.SDKTrackManager;
import com.dalrevex.sdk.base.plugin.PluginPlayGames;
import com.dalrevex.sdk.bean.GooglePurchase;
import com.dalrevex.sdk.bean.None;
import com.dalrevex.sdk.bean.UnionConstants;
import com.dalrevex.sdk.bean.UnionPay;
import com.dalrevex.sdk.bean.UnionRole;
import com.dalrevex.sdk.bean.UnionSku;
import com.dalrevex.sdk.bean.UnionUser;
import com.dalrevex.sdk.billing.UnionOOAPService;
import com.dalrevex.sdk.billing.UnionPayActivity;
import com.dalrevex.sdk.billing.UnionPreRegisterService;
import com.dalrevex.sdk.billing.UnionReissueRewardService;
import com.dalrevex.sdk.billing.UnionSubscriptionActivity;
import com.dalrevex.sdk.billing.bean.GPPay;
import com.dalrevex.sdk.billing.clients.PreReissuedClient;
import com.dalrevex.sdk.billing.clients.PurchaseClient;
import com.dalrevex.sdk.billing.clients.QueryClient;
import com.dalrevex.sdk.billing.clients.SubscriptionClient;
import com.dalrevex.sdk.common.interfaces.Dispatcher;
import com.dalrevex.sdk.common.interfaces.DispatcherCallback;
import com.dalrevex.sdk.common.interfaces.DispatcherManager;
import com.dalrevex.sdk.common.utils.Cache;
import com.dalrevex.sdk.common.utils.GsonUtils;
import com.dalrevex.sdk.common.utils.LifecycleCallback;
import com.dalrevex.sdk.http.UnionHttpApi;
import com.dalrevex.sdk.http.bean.Resp;
import com.dalrevex.sdk.http.callback.DispatcherWithLoading;
import com.dalrevex.sdk.http.request.LoginWithBindThird;
import com.dalrevex.sdk.store.StoreApi;
import com.dalrevex.sdk.store.StoreKit;
import com.dalrevex.sdk.webview.WebDispatcher;
import com.dalrevex.sdk.webview.WebViewDialogManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnionSDK extends SDKBase implements StoreApi {

    /**
     * Marked volatile so that a thread reading it outside the lock sees a fully constructed
     * instance.
     */
    private static volatile UnionSDK INSTANCE;

    private UnionSDK() {

    }

    /**
     * Double-checked locking means only the first caller pays for the lock, and two threads racing
     * here still end up with the same single instance.
     */
    public static UnionSDK getInstance() {
        if (INSTANCE == null) {
            synchronized (UnionSDK.class) {
                if (INSTANCE == null)
                    INSTANCE = new UnionSDK();
            }
        }
        return INSTANCE;
    }

    @Override
    public void initSDK(Application application, Activity activity, Dispatcher<JsonObject> dispatcher) {
        // The base setup runs first, and only then is the web dialog's JavaScript bridge replaced.
        super.initSDK(application, activity, dispatcher);
        // A script's consume request is answered only by a long toast on the current activity; the
        // args string is not read here.
        WebViewDialogManager.getInstance().setJsIDispatcher(new WebDispatcher() {
            @Override
            public void jsAskConsume(String args) {
                // When no activity is being tracked, the request is dropped without any feedback.
                Activity act = LifecycleCallback.CREATE.getCurrentActivity();
                if(act != null){
                    // A toast must be shown from the main thread, while bridge calls can arrive on
                    // another thread.
                    act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(act.getApplicationContext(), "Successfully", Toast.LENGTH_LONG).show();
                            }
                        });
                }
            }
        });
    }


    @Override
    public void getProductIdDetails(Activity activity, List<String> productIdList,
        Dispatcher<Map<String, UnionSku>> callback) {
        Logger.print("Method - getProductIdDetails", activity, productIdList, callback);
        // The short overload is the same as passing reCall=false.
        getProductIdDetails(activity, productIdList, false, callback);
    }

    @Override
    public void getProductIdDetails(Activity activity, List<String> productIdList, boolean reCall,
        Dispatcher<Map<String, UnionSku>> dispatcher) {
        Logger.print("Method - getProductIdDetails", activity, productIdList, reCall, dispatcher);
        // The query client is set up with the Application on every call, so a product query works
        // even when no other billing call has run before it.
        QueryClient.getInstance().initSDK(activity.getApplication());
        QueryClient.getInstance().querySkuDetails(activity, productIdList, reCall, dispatcher);
    }

    @Override
    public void signIn(Activity activity, Dispatcher<UnionUser> dispatcher) {
        Logger.print("Method - signIn", activity, dispatcher);
        // When the Play Games plugin is enabled for this activity, the server is asked first
        // whether the user is new; otherwise the base sign-in runs.
        if (PluginPlayGames.getInstance().enable(activity)) {
            playGamesSign(activity, dispatcher);
        } else {
            super.signIn(activity, dispatcher);
        }
    }

    /**
     * The server's answer decides the path: a user it reports as new goes into the Play Games
     * login chain, and any other user goes through the base sign-in. Failures and errors are
     * passed straight to the caller's dispatcher.
     */
    private void playGamesSign(Activity activity, Dispatcher<UnionUser> dispatcher) {
        Logger.print("Method - playGamesSign", activity, dispatcher);
        Dispatcher newUserDispatcher = new DispatcherCallback<JsonObject>() {
            @Override
            public void onSuccess(String key, JsonObject data) {
                // The response must carry a boolean "new" field, because getAsBoolean is called on
                // it directly.
                if (data.get("new").getAsBoolean()) {
                    checkPGSAutoLoginState(activity, dispatcher);
                } else {
                    UnionSDK.super.signIn(activity, dispatcher);
                }
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                DispatcherManager.getInstance().onFailure(dispatcher, errCode, errMsg);
            }

            @Override
            public void onError(Exception e) {
                DispatcherManager.getInstance().onError(dispatcher, e);
            }
        };
        // The TypeToken keeps the generic Resp<JsonObject> type so the response can be parsed into
        // it; DispatcherWithLoading shows a loading state on the activity around the request.
        UnionHttpApi.isNewUser(activity, new DispatcherWithLoading<JsonObject>(activity, newUserDispatcher), new TypeToken<Resp<JsonObject>>() {
        });
    }

    /**
     * Tries the plugin's automatic Play Games login and binds the returned code on the server.
     * Failure code 3 ends the attempt, and any other failure or error falls back to the
     * interactive login in toSignPGS.
     */
    private void checkPGSAutoLoginState(Activity activity, Dispatcher<UnionUser> iDispatcherCallback) {
        Logger.print("Method - checkPGSAutoLoginState", activity, iDispatcherCallback);
        // Wraps the caller's dispatcher so that every outcome of the bind is tracked. A successful
        // bind also records Play Games as the latest login type before the caller is told.
        Dispatcher<UnionUser> dispatcher = new DispatcherCallback<UnionUser>() {
            @Override
            public void onSuccess(String key, UnionUser data) {
                if (data.isCreate()) {
                    SDKTrackManager.getInstance().trackRegisterEvent(activity);
                }
                SDKTrackManager.getInstance().trackEvent(activity, "sdk_login_success");
                // Written to the file cache under the latest-login-type key, for later sign-ins to
                // read.
                Cache.getInstance().getFileCache(activity.getApplicationContext())
                        .writeString(UnionConstants.CACHE_KEY_LATEST_LOGIN_TYPE, UnionConstants.LOGIN_TYPE_PGS);
                DispatcherManager.getInstance().onSuccess(iDispatcherCallback, key, data);
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                SDKTrackManager.getInstance().trackFailureEvent(activity, "sdk_login_failure", errCode, errMsg);
                DispatcherManager.getInstance().onFailure(iDispatcherCallback, errCode, errMsg);
            }

            @Override
            public void onError(Exception e) {
                SDKTrackManager.getInstance().trackEvent(activity, "sdk_login_error");
                DispatcherManager.getInstance().onError(iDispatcherCallback, e);
            }
        };

        // The start event is tracked before the plugin call, so each attempt gets one start event
        // and one success, failure or error event.
        SDKTrackManager.getInstance().trackEvent(activity, "sdk_login_start");
        // On success the plugin hands over the login code as the data string.
        PluginPlayGames.getInstance().setAutoLoginStateCallback(activity, new DispatcherCallback<String>() {
            @Override
            public void onSuccess(String key, String data) {
                Log.e("TAG", "onSuccess: " + key + " - " + data);

                // Clear the stored token of the current user before binding the Play Games account
                UnionUser currentLoginUser = AuthManager.currentLoginUser(activity);
                currentLoginUser.setToken("");
                AuthManager.persistedUnionUser(activity, currentLoginUser);

                // The code is wrapped into a small JSON body by string concatenation, so a code
                // containing quotes or backslashes would not be escaped.
                UnionHttpApi.signInWithBindThird(activity, new LoginWithBindThird("pgs", "{\"code\":\"" + data + "\"}"), new DispatcherWithLoading<UnionUser>(activity, dispatcher), new TypeToken<Resp<UnionUser>>() {
                });
            }

            @Override
            public void onFailure(int code, String errMsg) {
                // Code 3 goes straight to the caller. Every other code, and every exception,
                // starts the interactive login instead.
                if (code == 3) {
                    DispatcherManager.getInstance().onFailure(dispatcher, code, errMsg);
                } else {
                    toSignPGS(activity, dispatcher);
                }
            }

            @Override
            public void onError(Exception e) {
                toSignPGS(activity, dispatcher);
            }
        });
    }

    /**
     * Starts the plugin's interactive login and binds the returned "code" field through the same
     * tracked dispatcher. Any plugin failure reaches the caller as code -2.
     */
    private void toSignPGS(Activity activity, Dispatcher<UnionUser> iDispatcherCallback) {
        Logger.print("Method - toSignPGS", activity, iDispatcherCallback);
        Dispatcher<JsonObject> dispatcher = new DispatcherCallback<JsonObject>() {
            @Override
            public void onSuccess(String key, JsonObject data) {
                UnionHttpApi.signInWithBindThird(activity, new LoginWithBindThird("pgs", "{\"code\":\"" + data.get("code").getAsString() + "\"}"), new DispatcherWithLoading<UnionUser>(activity, iDispatcherCallback), new TypeToken<Resp<UnionUser>>() {
                });
            }

            @Override
            public void onFailure(int code, String errMsg) {
                Log.v("UnionSDK", "toSignPGS errCode: " + code + " to -2");
                // The plugin's own error code is written only to the log. Callers always receive
                // -2 together with the plugin's message.
                DispatcherManager.getInstance().onFailure(iDispatcherCallback, -2, errMsg);
            }

            @Override
            public void onError(Exception e) {
                DispatcherManager.getInstance().onError(iDispatcherCallback, e);
            }
        };
        PluginPlayGames.getInstance().toLogin(activity, dispatcher);
    }

    @Override
    public void reissueRewardsSilently(Activity activity) {
        Logger.print("Method - reissueRewardsSilently", activity);
        try {
            // The lifecycle tracker is set up before the service starts, so the service can find a
            // current activity. Any exception is only logged, and the caller gets no result.
            LifecycleCallback.CREATE.init(activity, activity.getApplicationContext());
            UnionReissueRewardService.getInstance(activity).initToStart();
        } catch (Exception e) {
            Log.e("TAG", "reissueRewardsSilently: " + e.getMessage());
        }
    }

    /**
     * Logs the request, then starts UnionPayActivity with the current user's id and the product.
     * The result reaches the dispatcher that is held by the purchase client singleton, not the one
     * carried in the Intent.
     */
    @Override
    public void a(Activity activity, UnionPay payProduct, Dispatcher<JsonObject> dispatcher) {
        Logger.print("Method - a", activity, payProduct, dispatcher);
        try {
            HashMap<String, Object> map = new HashMap<>();
            // Tracking is wrapped in its own try block, so a failure to serialise or track the
            // product does not stop the purchase.
            map.put("gpPay", GsonUtils.toJson(payProduct));
            SDKTrackManager.getInstance().trackParamOnlyLog(activity.getApplicationContext(), "sdk_purchase_call", map);
        } catch (Exception e) {
            Log.i("TAG", "Catch purchase Exception");
        }
        // The callback has to be set before the activity starts, because the Intent carries only
        // the GPPay and not the dispatcher.
        PurchaseClient.getInstance(activity.getApplication()).setPayCallback(dispatcher);
        UnionUser user = AuthManager.currentLoginUser(activity);
        // A user must be signed in at this point, since the user id is read from AuthManager's
        // current user without a null check.
        GPPay gpPay = new GPPay(user.getUserId(), payProduct);

        Intent intent = new Intent(activity, UnionPayActivity.class);
        intent.putExtra("pay", gpPay);
        activity.startActivity(intent);
    }

    @Override
    public void subscribe(Activity activity, UnionPay payProduct, Dispatcher<JsonObject> dispatcher) {
        Logger.print("Method - subscribe", activity, payProduct, dispatcher);
        // When the locker refuses the "subscribe" key, nothing happens and the dispatcher is never
        // called.
        if (locker.allowClick("subscribe")) {
            SubscriptionClient.getInstance(activity.getApplication()).setPurchaseCallback(dispatcher);
            UnionUser user = AuthManager.currentLoginUser(activity);
            GPPay gpPay = new GPPay(user.getUserId(), payProduct);
            Intent intent = new Intent(activity, UnionSubscriptionActivity.class);
            intent.putExtra("pay", gpPay);
            activity.startActivity(intent);
        }
    }

    @Override
    public void startStore(Activity activity, String storeName, Dispatcher<None> dispatcher) {
        Logger.print("Method - startStore", activity, storeName, dispatcher);
        if (locker.allowClick("startStore")) {
            // storeName must not be null. Only "review" and "google" do anything, and any other
            // value returns without calling the dispatcher.
            if (storeName.equals("review")) {
                new StoreKit().googleReview(activity, dispatcher);
            } else if (storeName.equals("google")) {
                new StoreKit().gotoMarket(activity, activity.getPackageName());
            }
        }
    }

    @Override
    public void openStoreSubscriptions(Activity activity, String productId) {
        Logger.print("Method - openStoreSubscriptions", activity, productId);
        if (locker.allowClick("openStoreSubscriptions")) {
            new StoreKit().openStoreSubscriptions(activity, productId);
        }
    }

    @Override
    public void preRegister(Activity activity, UnionRole role, Dispatcher<JsonObject> dispatcher) {
        Logger.print("Method - preRegister", activity, role, dispatcher);
        getPreOrderReward(activity, role, dispatcher);
    }

    @Override
    public void getPreOrderReward(Activity activity, UnionRole role, Dispatcher<JsonObject> dispatcher) {
        Logger.print("Method - getPreOrderReward", activity, role, dispatcher);
        try {
            // Any running pre-register service is stopped first, so the start below brings it up
            // again with this role. An exception from stopping is logged and ignored.
            activity.stopService(new Intent(activity, UnionPreRegisterService.class));
        } catch (Exception e) {
            Log.i("TAG", "Catch preRegister Exception");
        }
        // As with purchases, the dispatcher is held by the shared client and not passed through
        // the service Intent.
        PreReissuedClient.getInstance(activity.getApplication()).setPurchaseCallback(dispatcher);

        Intent intent = new Intent(activity, UnionPreRegisterService.class);
        intent.putExtra("unionRole", role);
        activity.startService(intent);
    }


    @Override
    public void getOOAPShopList(Activity activity, Dispatcher<List<GooglePurchase>> dispatcher) {
        Logger.print("Method - getOOAPShopList", activity, dispatcher);
        // The lifecycle tracker is set up before the service is used, the same way as for reward
        // reissue.
        LifecycleCallback.CREATE.init(activity, activity.getApplicationContext());
        UnionOOAPService.getInstance(activity).setCallback(dispatcher);
        // A purchase query passes no role and no purchase list, and "queryPurchase" selects that
        // mode in the service.
        UnionOOAPService.getInstance(activity).initToStart("queryPurchase", null, null);
    }

    @Override
    public void doOOAPConsume(Activity activity, UnionRole role, List<GooglePurchase> allShopPurchase, Dispatcher<List<GooglePurchase>> dispatcher) {
        Logger.print("Method - doOOAPConsume", activity, role, allShopPurchase, dispatcher);
        LifecycleCallback.CREATE.init(activity, activity.getApplicationContext());
        UnionOOAPService.getInstance(activity).setCallback(dispatcher);        
        // The same service runs in "consume" mode with the role and the purchases to consume. Its
        // callback is set just before, so it replaces the one set by any earlier query or consume
        // call.
        UnionOOAPService.getInstance(activity).initToStart("consume", role, allShopPurchase);
    }

    @Override
    public String getSdkVersion() {
        // A fixed string literal, so the value changes only when this code is edited.
        return "3.3.37";
    }
}
