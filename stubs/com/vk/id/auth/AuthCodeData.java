/*
 * Stand-in for VK ID's authorization-code result (see com.vk.id.VKID): the code a sign-in returns
 * instead of a token.
 */
package com.vk.id.auth;

public final class AuthCodeData {
    private final String code;

    public AuthCodeData(String code) {
        this.code = code;
    }
}
