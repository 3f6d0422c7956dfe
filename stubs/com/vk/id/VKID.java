/*
 * Stand-in for the VK ID sign-in library (com.vk.id), a sign-in service that is not served here.
 * It keeps the calls the SDK makes: Companion.init, Companion.getInstance and authorize. Instead
 * of signing in with VK, authorize answers with what a run or test has set on the instance (an
 * account's token, an auth code or a failure) and fails when nothing is set. Like the library, it
 * answers later on the main thread, not inside the authorize call.
 */
package com.vk.id;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.vk.id.auth.AuthCodeData;
import com.vk.id.auth.VKIDAuthCallback;
import com.vk.id.auth.VKIDAuthParams;

public final class VKID {
    public static final Companion Companion = new Companion();
    private static volatile VKID instance;

    private Object answer;

    private VKID() {

    }

    public static final class Companion {
        private Companion() {

        }

        public void init(Application application) {
            if (application == null) {
                throw new NullPointerException("VKID.init needs an application");
            }
            instance = new VKID();
        }

        public VKID getInstance() {
            if (instance == null) {
                throw new IllegalStateException("VKID is not initialized: call VKID.Companion.init first");
            }
            return instance;
        }
    }

    /** The next authorize signs in with this account. */
    public void setAccount(AccessToken accessToken) {
        answer = accessToken;
    }

    /** The next authorize returns this authorization code. */
    public void setAuthCode(AuthCodeData authCodeData) {
        answer = authCodeData;
    }

    /** The next authorize fails with this failure. */
    public void setFailure(VKIDAuthFail fail) {
        answer = fail;
    }

    public void authorize(Activity activity, VKIDAuthCallback callback, VKIDAuthParams params) {
        Object answer = this.answer;
        new Handler(Looper.getMainLooper()).post(() -> answer(answer, callback));
    }

    private static void answer(Object answer, VKIDAuthCallback callback) {
        if (answer instanceof AccessToken) {
            callback.onAuth((AccessToken) answer);
        } else if (answer instanceof AuthCodeData) {
            callback.onAuthCode((AuthCodeData) answer, false);
        } else if (answer instanceof VKIDAuthFail) {
            callback.onFail((VKIDAuthFail) answer);
        } else {
            callback.onFail(new VKIDAuthFail("No VK account is set on the VK ID stand-in"));
        }
    }
}
