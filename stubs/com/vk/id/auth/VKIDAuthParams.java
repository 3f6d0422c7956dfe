/*
 * Stand-in for VK ID's authorization parameters (see com.vk.id.VKID); the SDK passes the defaults.
 */
package com.vk.id.auth;

public final class VKIDAuthParams {
    private VKIDAuthParams() {

    }

    public static final class Builder {
        public VKIDAuthParams build() {
            return new VKIDAuthParams();
        }
    }
}
