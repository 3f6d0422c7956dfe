/*
 * Stand-in for VK ID's authorization callback (see com.vk.id.VKID): one of its methods is called
 * when authorize ends.
 */
package com.vk.id.auth;

import com.vk.id.AccessToken;
import com.vk.id.VKIDAuthFail;

public interface VKIDAuthCallback {
    void onAuth(AccessToken accessToken);

    void onAuthCode(AuthCodeData data, boolean isCompletion);

    void onFail(VKIDAuthFail fail);
}
