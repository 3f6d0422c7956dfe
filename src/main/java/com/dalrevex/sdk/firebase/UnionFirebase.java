/*
 * Static facade over Firebase for app setup, analytics, Google sign-in, consent and messaging
 * topics. init starts FirebaseApp and, only when an app is returned, requests the messaging token,
 * fetches the app instance id and applies the initial consent state. The tracking methods check
 * their arguments and throw IllegalArgumentException before delegating to the TrackEvent
 * singleton. login and onActivityResult delegate to GoogleSignIn, and subscribe and unsubscribe go
 * to FirebaseMessaging topics after rejecting empty names with a toast.
 */
package com.dalrevex.sdk.firebase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dalrevex.sdk.Logger;
import com.dalrevex.sdk.common.utils.Device;
import com.dalrevex.sdk.common.utils.Toaster;
import com.dalrevex.sdk.event.SDKSpecialEvent;
import com.dalrevex.sdk.firebase.analytics.TrackEvent;
import com.dalrevex.sdk.firebase.authentication.GoogleSignIn;
import com.dalrevex.sdk.firebase.features.AdditionalFeatures;
import com.dalrevex.sdk.http.request.ConsentModeItemRequest;

import java.util.HashMap;
import java.util.List;

public class UnionFirebase {
    public static final String TAG = "plugin-firebase";

    public static void init(final Context context) {
        FirebaseApp firebaseApp = FirebaseApp.initializeApp(context);
        // initializeApp returns null when no default Firebase options can be loaded, and then no
        // other setup step runs.
        if (firebaseApp != null) {
            // The returned token is discarded here.
            AdditionalFeatures.firebaseToken();

            // The instance id arrives asynchronously, so Device may still lack it when init
            // returns.
            getAppInstanceId(context);
            setInitConsent(context);

            Logger.print("GT_VERSION", "com.dalrevex.sdk.firebase", "3.3.37");
        }
    }

    public static void getAppInstanceId(Context context) {
        TrackEvent.getInstance().getAppInstanceId(context, new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // getResult() throws on a failed task, so only read it after success
                Logger.print("UnionFirebase - onComplete", task.isSuccessful(), task.isSuccessful() ? task.getResult() : null);
                if (task.isSuccessful()) {
                    // A successful task with a null result stores an empty string rather than
                    // null.
                    String instanceId = task.getResult() == null ? "" : task.getResult();
                    Device.setAppInstanceId(instanceId);
                }
            }
        });
    }

    public static void trackEvent(Context context, String eventName, HashMap<String, Object> extras) {
        if (TextUtils.isEmpty(eventName)) {
            throw new IllegalArgumentException("Event name is empty");
        } else {
            TrackEvent.getInstance().trackEvent(context, eventName, extras);
        }
    }

    public static void trackSpecialEvent(Context context, final SDKSpecialEvent eventName, final HashMap<String, Object> extras) {
        TrackEvent.getInstance().trackSpecialEvent(context, eventName, extras);
    }

    public static void trackRevenueEvent(Context context, String eventName, double amount, String currency) {
        if (TextUtils.isEmpty(eventName)) {
            throw new IllegalArgumentException("Event name is empty");
        } else if (amount == 0 || TextUtils.isEmpty(currency)) {
            throw new IllegalArgumentException("Amount is zero or currency is empty");
        } else {
            TrackEvent.getInstance().trackRevenueEvent(context, eventName, amount, currency);
        }
    }

    public static void trackPreRevenueEvent(Context context, final String eventName, final double inputAmount, final String inputCurrency, final double revenue, final HashMap<String, Object> extras) {
        if (TextUtils.isEmpty(eventName)) {
            throw new IllegalArgumentException("Event name is empty");
        } else if (inputAmount == 0 || TextUtils.isEmpty(inputCurrency)) {
            throw new IllegalArgumentException("Amount is zero or currency is empty");
        } else {
            TrackEvent.getInstance().trackPreRevenueEvent(context, eventName, inputAmount, inputCurrency, revenue, extras);
        }
    }

    /**
     * Unlike trackRevenueEvent, this skips the event-name check, and it forwards to the same
     * TrackEvent.trackRevenueEvent.
     */
    public static void trackSpecialRevenueEvent(Context context, String eventName, double amount, String currency) {
        if (amount == 0 || TextUtils.isEmpty(currency)) {
            throw new IllegalArgumentException("Amount is zero or currency is empty");
        } else {
            TrackEvent.getInstance().trackRevenueEvent(context, eventName, amount, currency);
        }
    }

    public static void login(Activity activity, final String clientId, GoogleSignIn.SignInCallback signInCallback) {
        // A null or empty client id throws before GoogleSignIn is touched.
        if (TextUtils.isEmpty(clientId)) {
            throw new IllegalArgumentException("google client id is null.");
        }
        GoogleSignIn.getInstance().login(activity, clientId, signInCallback);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        GoogleSignIn.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public static String firebaseToken() {
        return AdditionalFeatures.firebaseToken();
    }

    /**
     * 管理同意
     */
    public static void setConsent(Context context, List<ConsentModeItemRequest> consentItem) {
        TrackEvent.getInstance().setConsent(context, consentItem);
    }

    /**
     * 初始化 Consent
     */
    public static void setInitConsent(Context context) {
        TrackEvent.getInstance().setInitConsent(context);
    }

    public static void makeGooglePlayServicesAvailable(Activity activity) {
        AdditionalFeatures.makeGooglePlayServicesAvailable(activity);
    }

    public static void subscribe(final Activity activity, String topic) {
        // A bad topic name gets a toast rather than an exception.
        if (TextUtils.isEmpty(topic)) {
            Toaster.show(activity, "Topic name is invalid");
            return;
        }
        // The returned Task is not observed, so the caller never learns whether the subscription
        // succeeded.
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }

    public static void unsubscribe(Activity activity, String topic) {
        if (TextUtils.isEmpty(topic)) {
            Toaster.show(activity, "Topic name is invalid");
            return;
        }
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
    }
}
