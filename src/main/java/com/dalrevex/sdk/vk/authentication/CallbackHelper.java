/*
 * Process-wide holder for the one pending VK login dispatcher, created lazily with double-checked
 * locking. UnionVK.login writes it before opening the sign-in screen, and VKSignInActivity reads
 * it when authorization ends. A second login before that replaces the first dispatcher, and
 * nothing here clears it.
 */
package com.dalrevex.sdk.vk.authentication;

import com.google.gson.JsonObject;
import com.dalrevex.sdk.common.interfaces.Dispatcher;
import com.dalrevex.sdk.common.utils.ClickLocker;

public class CallbackHelper {
    private static final String TAG = "BillingClient";
    private static volatile CallbackHelper INSTANCE;
    private Dispatcher<JsonObject> callback;
    protected final ClickLocker locker = new ClickLocker(800);

    public static CallbackHelper getInstance() {
        if (INSTANCE == null) {
            synchronized (CallbackHelper.class) {
                if (INSTANCE == null) {
                    INSTANCE = new CallbackHelper();
                }
            }
        }
        return INSTANCE;
    }

    private CallbackHelper() {

    }

    public void setCallback(Dispatcher<JsonObject> dispatcher) {
        this.callback = dispatcher;
    }

    public Dispatcher<JsonObject> getCallback() {
        return this.callback;
    }
}
