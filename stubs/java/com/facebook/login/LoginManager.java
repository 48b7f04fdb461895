/*
 * Stand-in for the Facebook SDK's LoginManager (Facebook sign-in can't be reached here).
 * The device holds at most one Facebook account: a profile that only a test's or the example's own
 * call to setAccount gives it. Logging in with no account ends in onError; log-outs are counted.
 */
package com.facebook.login;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {
    private static LoginManager instance;

    private JSONObject account;
    private int logOutCount = 0;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** The Facebook profile (id, name, first_name, last_name, email, gender, birthday) on this device. */
    public void setAccount(JSONObject profile) {
        account = profile;
    }

    public JSONObject getAccount() {
        return account;
    }

    public void logIn(Collection<String> permissions, FacebookCallback<LoginResult> callback) {
        if (account == null) {
            callback.onError(new FacebookException("No Facebook account on this device"));
            return;
        }
        callback.onSuccess(new LoginResult(new AccessToken(account.optString("id"))));
    }

    public void logOut() {
        logOutCount++;
    }

    public int getLogOutCount() {
        return logOutCount;
    }
}
