/*
 * Stand-in for the Facebook SDK's AccessToken: the token of the stand-in account that is signed in.
 */
package com.facebook;

import java.util.UUID;

public class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String userId;

    public AccessToken(String userId) {
        this.token = UUID.randomUUID().toString();
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }
}
