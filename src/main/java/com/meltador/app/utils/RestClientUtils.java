package com.meltador.app.utils;

import android.content.Context;

import com.meltador.app.R;
import com.meltador.app.preferences.AppPreference;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

/**
 * Sends the app's requests to the server named by the SERVER_URL string. With bAuth the saved
 * user id goes along as uID, which is how the server knows the caller.
 */
public class RestClientUtils {

    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static void get(Context context, String path, RequestParams params, boolean bAuth, ResponseHandlerInterface handler) {
        client.get(context, getAbsoluteUrl(context, path), withAuth(context, params, bAuth), handler);
    }

    public static void post(Context context, String path, RequestParams params, boolean bAuth, ResponseHandlerInterface handler) {
        client.post(context, getAbsoluteUrl(context, path), withAuth(context, params, bAuth), handler);
    }

    private static RequestParams withAuth(Context context, RequestParams params, boolean bAuth) {
        if (bAuth) {
            if (params == null) {
                params = new RequestParams();
            }
            params.put("uID", AppPreference.getUserId(context));
        }
        return params;
    }

    private static String getAbsoluteUrl(Context context, String path) {
        return context.getString(R.string.SERVER_URL) + path;
    }
}
