/*
 * Stand-in for the Facebook SDK's GraphRequest. Only the "me" request is known: it answers with
 * the signed-in stand-in account's profile, cut to the comma-separated "fields" parameter, on the
 * main thread, as the real request delivers its callback. When the token's account is no longer on
 * the device it answers no object, as a failed request does.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = answerMe();
                callback.onCompleted(me, new GraphResponse(me));
            }
        });
    }

    private JSONObject answerMe() {
        JSONObject profile = LoginManager.getInstance().getAccount();
        if (profile == null || accessToken == null || !accessToken.getUserId().equals(profile.optString("id"))) {
            return null;
        }
        JSONObject me = new JSONObject();
        String fields = parameters.getString("fields", "id,name");
        try {
            for (String field : fields.split(",")) {
                if (profile.has(field.trim())) {
                    me.put(field.trim(), profile.get(field.trim()));
                }
            }
        } catch (Exception e) {
            throw new FacebookException(e.getMessage());
        }
        return me;
    }
}
