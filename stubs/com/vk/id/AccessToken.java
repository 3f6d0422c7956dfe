/*
 * Stand-in for VK ID's access token (see VKID): the user id and ID token of a signed-in account.
 */
package com.vk.id;

public final class AccessToken {
    private final String idToken;
    private final long userID;

    public AccessToken(String idToken, long userID) {
        this.idToken = idToken;
        this.userID = userID;
    }

    public long getUserID() {
        return userID;
    }

    public String getIdToken() {
        return idToken;
    }
}
