/*
 * Host screen that starts VK ID authorization as soon as it is created and turns the outcome into
 * a dispatcher call. The dispatcher comes from CallbackHelper, so UnionVK.login must have stored
 * it first. Every callback path finishes the activity, and back presses are swallowed, so the
 * screen closes only once authorization returns.
 */
package com.dalrevex.sdk.vk.authentication;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.dalrevex.sdk.Logger;
import com.dalrevex.sdk.common.interfaces.Dispatcher;
import com.dalrevex.sdk.common.interfaces.DispatcherManager;
import com.dalrevex.sdk.common.utils.Resource;
import com.vk.id.AccessToken;
import com.vk.id.VKID;
import com.vk.id.VKIDAuthFail;
import com.vk.id.auth.AuthCodeData;
import com.vk.id.auth.VKIDAuthCallback;
import com.vk.id.auth.VKIDAuthParams;

public class VKSignInActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is looked up by name at runtime through Resource. Authorization then starts
        // immediately with default parameters.
        setContentView(Resource.getLayout(this, "activity_vk_sign_in"));

        Logger.print("VKSignInActivity - onCreate", "onCreate");

        VKID.Companion.getInstance().authorize(
            this,
            new VKIDAuthCallback() {
                @Override
                public void onAuth(@NonNull AccessToken accessToken) {
                    Logger.print("VKSignInActivity", "onAuth", accessToken.getUserID());
                    // Auth was successful
                    JsonObject jsonObject = new JsonObject();
                    // Success is reported only with a non-empty ID token and a positive user ID;
                    // otherwise the dispatcher gets a failure with code -1.
                    if (!TextUtils.isEmpty(accessToken.getIdToken()) && accessToken.getUserID() > 0) {
                        jsonObject.addProperty("token", accessToken.getIdToken());
                        jsonObject.addProperty("openId", accessToken.getUserID());

                        Dispatcher<JsonObject> dispatcher = CallbackHelper.getInstance().getCallback();
                        DispatcherManager.getInstance().onSuccess(dispatcher, "login success", jsonObject);
                    } else {
                        DispatcherManager.getInstance().onFailure(CallbackHelper.getInstance().getCallback(), -1, "login fail");
                    }

                    finish();
                }

                @Override
                public void onAuthCode(@NonNull AuthCodeData data, boolean isCompletion) {
                    // The authorization-code result finishes the screen without dispatching
                    // anything.
                    Logger.print("VKSignInActivity", "onAuthCode", isCompletion);
                    // Authorization code flow.
                    finish();
                }

                @Override
                public void onFail(@NonNull VKIDAuthFail vkidAuthFail) {
                    Logger.print("VKSignInActivity", "onFail", vkidAuthFail);
                    // Auth was fail
                    Dispatcher<JsonObject> dispatcher = CallbackHelper.getInstance().getCallback();
                    // Failure is reported with code -1 and the library's description text.
                    DispatcherManager.getInstance().onFailure(dispatcher, -1, vkidAuthFail.getDescription());

                    finish();
                }
            },
            new VKIDAuthParams.Builder().build()
        );

        Logger.print("VKSignInActivity - onCreate", "performClick");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The body is empty and skips super, so the default back handling that would finish the
     * activity never runs during authorization.
     */
    @Override
    public void onBackPressed() {

    }
}
