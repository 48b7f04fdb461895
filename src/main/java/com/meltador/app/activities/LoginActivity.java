/*
 * Splash and Facebook sign-in screen. onCreate sets up the Facebook callback manager and login
 * button, creates the working directories and checks push registration. It starts location lookup
 * only when no user id is stored. After the logo fades in, a delayed task either enters the app
 * for a stored user or slides in the login button and shows the terms dialog if they have not been
 * agreed. A successful Facebook login fetches the profile, maps it to a User and posts it to the
 * signup endpoint. The local user, category and gallery rows are then replaced with the server's
 * copy, and enterApp fetches badge counts before opening MainActivity.
 */
package com.meltador.app.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.meltador.app.R;
import com.meltador.app.dialogs.CustomProgressDialog;
import com.meltador.app.dialogs.TermsAndConditionsDialog;
import com.meltador.app.globals.GlobalConstant;
import com.meltador.app.models.User;
import com.meltador.app.preferences.AppPreference;
import com.meltador.app.utils.RestClientUtils;
import com.meltador.app.utils.Utils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Arrays;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    /**
     * Receives Facebook login results forwarded from onActivityResult. It is created before
     * fbLoginConfiguration registers the button callback with it.
     */
    private CallbackManager callbackManager;

    /**
     * Shared by the signup flow and enterApp; showProgressDialog is passed the current dialog and
     * its return value is stored back here.
     */
    private CustomProgressDialog progressDialog;

    private LinearLayout layoutLogo, layoutLoginBtn;
    private LoginButton btnFBLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Facebook SDK is initialized before the layout is inflated, because the layout
        // contains the SDK's LoginButton.
        FacebookSdk.sdkInitialize(getApplicationContext());

        callbackManager = CallbackManager.Factory.create();

        setContentView(R.layout.activity_login);

        layoutLogo = (LinearLayout)findViewById(R.id.layoutLogo);
        layoutLoginBtn = (LinearLayout)findViewById(R.id.layoutLoginBtn);

        fbLoginConfiguration();

        /* Initialize our default directory */
        InitStorage();

        checkGCMRegistration();

        // An empty stored user id means nobody has signed up on this device, so location is only
        // started on that path. Signup sends latitude and longitude read from AppPreference.
        if (AppPreference.getUserId(this).equals(""))
        {
            initLocationManager();
        }

        startLogoAnimation();

        setGoogleAnalyticsScreen("Login");
    }

    /**
     * Initialize our default directory
     * 1. Home directory,
     * 2. Temp Directory
     */
    private void InitStorage()
    {
        /* 1. Home directory */
        Utils.CreateWorkDirectories(GlobalConstant.getHomeDirPath(), false);

        /* 2. Temp Directory */
        Utils.CreateWorkDirectories(GlobalConstant.getTempDirpath(), false);
    }

    private void startLogoAnimation()
    {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        alphaAnimation.setDuration(1500);
        alphaAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        layoutLogo.startAnimation(alphaAnimation);

        // The 2000 ms delay outlasts the 1500 ms fade, so the choice between entering the app and
        // showing the login button is made once the logo is fully shown.
        layoutLogo.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A splash that the user has already left goes no further.
                if (isFinishing()) return;
                if (!(AppPreference.getUserId(LoginActivity.this)).equals(""))
                {
                    enterApp();
                }
                else
                {
                    startLoginButtonAnimation();
                }
            }
        }, 2000);
    }

    private void startLoginButtonAnimation()
    {
        // Slides the button in from one full width of itself to the right (RELATIVE_TO_SELF 1.0 to
        // 0.0), with no vertical movement.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
        translateAnimation.setDuration(500);
        translateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        layoutLoginBtn.startAnimation(translateAnimation);

        // Fires as the 500 ms slide ends, so the button is made visible and the terms dialog
        // appears only after the motion finishes.
        layoutLoginBtn.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;
                layoutLoginBtn.setVisibility(View.VISIBLE);
                checkTermsAndConditions();
            }
        }, 500);
    }

    private void checkTermsAndConditions()
    {
        /* Check whether user agreed terms and conditions */
        if (!AppPreference.getTCAgreed(this))
        {
            TermsAndConditionsDialog dlg = new TermsAndConditionsDialog(this);
            dlg.show();
        }
    }

    private void fbLoginConfiguration()
    {
        btnFBLogin = (LoginButton)findViewById(R.id.btnFBLogin);

        float scaleFBIcon = 1.45f;
        Drawable drawable = getResources().getDrawable(R.drawable.com_facebook_button_icon);
        // setCompoundDrawables uses these explicit bounds rather than the intrinsic size. For
        // example, a 20 by 20 pixel icon is drawn at 29 by 29.
        drawable.setBounds( 0, 0, (int)(drawable.getIntrinsicWidth()*scaleFBIcon), (int)(drawable.getIntrinsicHeight()*scaleFBIcon) );
        btnFBLogin.setCompoundDrawables( drawable, null, null, null );

        btnFBLogin.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.fb_margin_override_textpadding));
        btnFBLogin.setPadding(
                getResources().getDimensionPixelSize(R.dimen.fb_margin_override_lr),
                getResources().getDimensionPixelSize(R.dimen.fb_margin_override_top),
                0,
                getResources().getDimensionPixelSize(R.dimen.fb_margin_override_bottom)
        );
        // getDimension already returns pixels, so the size is applied in px units to avoid scaling
        // it a second time.
        btnFBLogin.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fb_text_size));

        // These permissions decide whether the Graph request below can return email and birthday;
        // without them those fields are absent and the matching setters are skipped.
        btnFBLogin.setReadPermissions(Arrays.asList("public_profile", "email", "user_birthday"));

        btnFBLogin.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                // The dialog opened here stays up through the Graph request and the signup call;
                // the signup callbacks or the catch block in doSignupByFacebook close it.
                progressDialog = showProgressDialog(progressDialog, getString(R.string.please_wait));

                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        Log.v(this.getClass().getName(), "Facebook Profile:" + response.toString());

                        // If the Graph response carries no object, the null reaches
                        // doSignupByFacebook, where the resulting exception is caught, the dialog
                        // is closed and Facebook is logged out.
                        doSignupByFacebook(response.getJSONObject());
                    }
                });

                Bundle parameters = new Bundle();
                // Graph returns only the listed fields, so any field added to User mapping must
                // also be named here.
                parameters.putString("fields", "id,name,email,first_name,last_name,gender,birthday");
                request.setParameters(parameters);
                request.executeAsync();
            }

            // Cancel and error need no cleanup because the progress dialog is opened only in
            // onSuccess.
            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException e) {

            }
        });
    }

    /**
     * Sends the Facebook-derived profile together with device data (push registration id, device
     * type, device UUID and stored coordinates) to the signup endpoint. On success it stores the
     * server's copy locally and enters the app.
     */
    private void doUserSignup(final User user)
    {
        RequestParams params = new RequestParams();
        params.put("uID", user.getId());
        params.put("uName", user.getName());    //string
        params.put("uFirstName", user.getFirstName());  //string
        params.put("uLastName", user.getLastName());    //string
        params.put("uGender", user.getGender());    //int
        params.put("uBirthday", user.getBirthday());    //string(yyyy-MM-dd)
        params.put("uPhoto", user.getPhoto());  //string(URL)
        params.put("uDevice", AppPreference.getGCMRegId(this)); //string
        params.put("uDeviceType", GlobalConstant.DEVICE_TYPE);    //int(2-android)
        params.put("uDeviceIdentifier", Utils.getDeviceUUID(this)); //string
        params.put("uLat", Double.valueOf(AppPreference.getLatitude(this)));    //double
        params.put("uLog", Double.valueOf(AppPreference.getLongitude(this)));    //double
        params.put("uCategory", user.getCategory());
        params.put("uContactMail", user.getContactMail());    //string
        params.put("uTag", user.getTag());
        params.put("uAbout", user.getAbout());
        params.put("uCategoryCount", user.getCategoryCount());

        RestClientUtils.post(this, getString(R.string.PATH_USER_SIGNUP), params, false, new JsonHttpResponseHandler(){
            @SuppressWarnings("deprecation")
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                dismissProgressDialog(progressDialog);
                Log.d(this.getClass().getName(), "User Signup Response:" + response.toString());

                /* Save user id */
                AppPreference.setUserId(LoginActivity.this, user.getId());

                // The first array element is the server's record of the user. The local user,
                // category and gallery tables are each emptied with delete(null, null) and then
                // refilled from that record, so the device keeps only this user's data.
                User savedUser = new User(response.optJSONObject(0));

                /* Save user information on local db for user */
                userDataHandler.delete(null, null);
                userDataHandler.insert(savedUser);

                /* Save category list on local db for user */
                categoryDataHandler.delete(null, null);

                for (int i = 0; i < savedUser.getCategoryList().size(); i++)
                {
                    long result = categoryDataHandler.insert(savedUser.getCategoryList().get(i));
                    Log.d(this.getClass().getName(), "" + result);
                }

                /* Save user gallery on local db for user */
                galleryDataHandler.delete(null, null);
                for (int i = 0; i < savedUser.getGalleryList().size(); i++)
                {
                    galleryDataHandler.insert(savedUser.getGalleryList().get(i));
                }

                // enterApp opens a fresh progress dialog, since this one was dismissed at the
                // start of the callback.
                enterApp();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                dismissProgressDialog(progressDialog);
                Log.e(this.getClass().getName(), "Failed, code:" + statusCode + ", response:" + responseString);
                showToast(getString(R.string.server_error), Toast.LENGTH_SHORT);
                doFacebookLogout();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                dismissProgressDialog(progressDialog);
                Log.e(this.getClass().getName(), "Failed, code:" + statusCode + ", response:" + errorResponse);
                showToast(getString(R.string.server_error), Toast.LENGTH_SHORT);
                doFacebookLogout();
            }
        });
    }

    /**
     * Maps the Graph profile into a User, copying only fields that are present and non-null, then
     * hands the result to doUserSignup.
     */
    private void doSignupByFacebook(JSONObject objUser) {
        User user = new User();

        try
        {
            user.setId(objUser.optString("id"));

            // Both has and isNull are checked because optString turns a JSON null into the text
            // "null", which would otherwise be stored as a real name.
            if (objUser.has("name") && !objUser.isNull("name"))
            {
                user.setName(objUser.optString("name"));
            }

            if (objUser.has("first_name") && !objUser.isNull("first_name"))
            {
                user.setFirstName(objUser.optString("first_name"));
            }

            if (objUser.has("last_name") && !objUser.isNull("last_name"))
            {
                user.setLastName(objUser.optString("last_name"));
            }

            if (objUser.has("email") && !objUser.isNull("email"))
            {
                user.setContactMail(objUser.optString("email"));
            }

            if (objUser.has("gender") && !objUser.isNull("gender"))
            {
                // Any value other than "male", including an empty string, is stored as 0.
                user.setGender((objUser.optString("gender").equals("male") ? 1 : 0));
            }

            if (objUser.has("birthday") && !objUser.isNull("birthday"))
            {
                String strBirthday = objUser.optString("birthday");

                String[] birthdayParts = strBirthday.split("/");
                // For example, "07/15/1990" becomes "1990-07-15". A value without three
                // slash-separated parts, such as "1990", leaves the birthday unset.
                if (birthdayParts.length == 3)
                {
                    strBirthday = birthdayParts[2] + "-" + birthdayParts[0] + "-" + birthdayParts[1];   //fb format is MM/dd/yyyy, to server format(yyyy-MM-dd)

                    user.setBirthday(strBirthday);
                }
            }

            // The photo URL is built from the Facebook id rather than taken from the profile
            // response.
            String strPhotoUrl = "https://graph.facebook.com/"+ objUser.optString("id") +"/picture?type=large";
            user.setPhoto(strPhotoUrl);

            doUserSignup(user);
        }
        catch (Exception e)
        {
            // Any exception while building the user ends the Facebook session, so login can be
            // retried, and closes the dialog with an error.
            dismissProgressDialog(progressDialog);
            showToast(getString(R.string.server_error), Toast.LENGTH_SHORT);
            doFacebookLogout();
            e.printStackTrace();
        }
    }

    private void enterApp()
    {
        // Fetches unread message and mate counts before opening the main screen.
        progressDialog = showProgressDialog(progressDialog, getString(R.string.please_wait));

        RestClientUtils.get(this, getString(R.string.PATH_CHECK_BADGE), null, true, new JsonHttpResponseHandler(){
            @SuppressWarnings("deprecation")
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                dismissProgressDialog(progressDialog);
                Log.d(this.getClass().getName(), "Check Badge Response:" + response.toString());

                // The stored badge is the sum of both counts; for example, 3 messages and 2 mates
                // store 5.
                int message_badge = response.optJSONObject(0).optInt("message_badge");
                int mate_badge = response.optJSONObject(0).optInt("mates_badge");

                AppPreference.setBadgeCount(LoginActivity.this, message_badge + mate_badge);

                Intent intent = new Intent(LoginActivity.this, MainActivity.class);

                startActivity(intent);
                // Finishing removes the login screen from the back stack, so back from
                // MainActivity does not return here.
                finish();
                overridePendingTransition(R.anim.appear_from_right, R.anim.disappear_to_left);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                dismissProgressDialog(progressDialog);
                Log.e(this.getClass().getName(), "Failed, code:" + statusCode + ", response:" + responseString);
                showToast(getString(R.string.server_error), Toast.LENGTH_SHORT);
                // When the badge request fails, the activity closes without opening MainActivity.
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                dismissProgressDialog(progressDialog);
                Log.e(this.getClass().getName(), "Failed, code:" + statusCode + ", response:" + errorResponse);
                showToast(getString(R.string.server_error), Toast.LENGTH_SHORT);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarding to the callback manager is what delivers the login result to the callback
        // registered on the Facebook button.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
