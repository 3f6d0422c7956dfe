/*
 * Entry points for VK ID sign-in. init sets up the VK ID library with the application and logs a
 * failure instead of throwing it. login stores the caller's dispatcher in CallbackHelper, then
 * opens VKSignInActivity, which reads that dispatcher back to report the result.
 */
package com.dalrevex.sdk.vk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.dalrevex.sdk.Logger;
import com.dalrevex.sdk.common.interfaces.Dispatcher;
import com.dalrevex.sdk.vk.authentication.CallbackHelper;
import com.dalrevex.sdk.vk.authentication.VKSignInActivity;
import com.vk.id.VKID;

public class UnionVK {
    public static final String TAG = "plugin-firebase";

    public static void init(Application application) {
        try{
            VKID.Companion.init(application);
        } catch (Exception e) {
            Logger.print("UnionVK - init", e.getMessage());
        }
        Logger.print("GT_VERSION", "com.dalrevex.sdk.vk", "3.4.4");
    }

    public static void login(Activity activity, Dispatcher<JsonObject> callback) {
        CallbackHelper.getInstance().setCallback(callback);
        Intent intent = new Intent(activity, VKSignInActivity.class);
        activity.startActivity(intent);
    }
}
