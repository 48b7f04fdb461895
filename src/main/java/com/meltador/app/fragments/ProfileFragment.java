/*
 * Edits the signed-in user's profile tab: the about text, the photo strip, the show-me switches
 * and the distance and age range bars. Text edits are debounced and posted to the server, while
 * switch and bar changes are stored only in AppPreference, each raising the filter-changed flag.
 * Photos are added through a choose-or-take dialog that hands off to MainActivity, with
 * onCropCompleted starting the upload, and are removed by a delete request. On success the local
 * data handlers are updated and updateUIs rebuilds the views from the current user. onCreateView
 * must store the inflater before initView and updateUIs run, because populateGalleryView inflates
 * with it.
 */
package com.meltador.app.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appyvet.rangebar.RangeBar;
import com.meltador.app.MeltaDorApp;
import com.meltador.app.R;
import com.meltador.app.activities.MainActivity;
import com.meltador.app.dialogs.CustomProgressDialog;
import com.meltador.app.globals.GlobalConstant;
import com.meltador.app.listeners.PageSelectedListener;
import com.meltador.app.listeners.PhotoCropCompleteListener;
import com.meltador.app.models.Gallery;
import com.meltador.app.models.User;
import com.meltador.app.preferences.AppPreference;
import com.meltador.app.utils.RestClientUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileFragment extends BaseFragment implements View.OnClickListener,
        PageSelectedListener, PhotoCropCompleteListener {

    /**
     * Serves both as the quiet time, in milliseconds, that must follow an about-text edit before
     * it is saved and as the delay of each posted check.
     */
    private static final int ABOUT_UPDATE_PERIOD = 5000;

    private LinearLayout layoutPhotos;
    private EditText edtAboutMe;

    private SwitchCompat swhMen, swhWomen;
    private RangeBar seekDistance, seekAgeRange;
    private TextView txtLimitMiles, txtAgeRange;

    /**
     * Time of the latest about-text edit. Every pending check compares against it, so only the
     * check belonging to the newest edit can save.
     */
    private long mLastAboutChanged = 0;
    /**
     * True while the about field is being filled by code. The first afterTextChanged after
     * updateUIs clears it instead of scheduling a save, so loading the stored text never sends it
     * back to the server.
     */
    private boolean initLoaded = true;
    private CustomProgressDialog progressDialog;

    private LayoutInflater inflater;

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.fragment_profile, container, false);
        this.inflater = inflater;

        setupToolbar(parent, getString(R.string.profile), R.drawable.ic_settings, R.drawable.ic_power, this);
        initView(parent);
        updateUIs();

        setGoogleAnalyticsScreen("My Profile");
        return parent;
    }

    private void initView(View parent) {
        layoutPhotos = (LinearLayout) parent.findViewById(R.id.layoutPhotos);
        layoutPhotos.removeAllViews();

        edtAboutMe = (EditText) parent.findViewById(R.id.edtAboutMe);
        edtAboutMe.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Debounce: each edit stamps the time and posts its own check. Only a check that
                // finds no newer edit sends the update. For example, with edits at t=0 and t=3000,
                // the first check runs at 5000 and sees only 2000 ms elapsed, so it skips. The
                // second runs at 8000, sees 5000, and saves. A check that comes due after the
                // fragment has left its activity sends nothing.
                if (!initLoaded) {
                    mLastAboutChanged = System.currentTimeMillis();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded() && System.currentTimeMillis() - mLastAboutChanged >= ABOUT_UPDATE_PERIOD) {
                                doUpdateProfile();
                            }
                        }
                    }, ABOUT_UPDATE_PERIOD);
                } else
                    initLoaded = false;
            }
        });

        swhMen = (SwitchCompat) parent.findViewById(R.id.swhMen);
        swhMen.setOnClickListener(this);

        swhWomen = (SwitchCompat) parent.findViewById(R.id.swhWomen);
        swhWomen.setOnClickListener(this);

        seekDistance = (RangeBar) parent.findViewById(R.id.seekDistance);
        seekDistance.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
                // updateUIs puts the left pin at index 0, so only the right index is read, and it
                // is used directly as the distance: a right index of 25 passes 25 to the miles
                // label and the stored limit.
                setDistanceValue(rightPinIndex);
            }
        });

        seekAgeRange = (RangeBar) parent.findViewById(R.id.seekAgeRange);
        seekAgeRange.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
                // Pin indices are turned back into ages by adding AGE_MIN, the reverse of the
                // subtraction in updateUIs; pins at indices 2 and 12 give AGE_MIN + 2 to AGE_MIN +
                // 12.
                setAgeRangeValue(leftPinIndex + AppPreference.AGE_MIN, rightPinIndex + AppPreference.AGE_MIN);
            }
        });

        txtLimitMiles = (TextView) parent.findViewById(R.id.txtLimitMiles);
        txtAgeRange = (TextView) parent.findViewById(R.id.txtAgeRange);

        parent.findViewById(R.id.btnAddPhoto).setOnClickListener(this);
        parent.findViewById(R.id.btnChangeActivities).setOnClickListener(this);
    }

    private void updateUIs() {
        // Set before setText so the watcher treats the change caused by setText as a load, not an
        // edit.
        initLoaded = true;

        User user = MeltaDorApp.getInstance().getCurrentUser(true);

        edtAboutMe.setText(user.getAbout());

        layoutPhotos.removeAllViews();
        // The main photo gets no Gallery, so its remove button stays hidden, and tapping the photo
        // itself opens the choice for the profile picture. Each gallery item gets this fragment as
        // the listener of its remove button.
        View mainView = populateGalleryView(user.getPhoto(), null, null);
        mainView.setOnClickListener(this);
        layoutPhotos.addView(mainView);
        for (int i = 0; i < user.getGalleryList().size(); i++)
            layoutPhotos.addView(populateGalleryView(user.getGalleryList().get(i).getUrl(), user.getGalleryList().get(i), this));

        // Show-me flag coding: 2 means both, 1 men only, 0 women only. A stored 1 checks swhMen
        // and unchecks swhWomen, and a value outside 0 to 2 leaves both unchecked.
        swhMen.setChecked(AppPreference.getShowMeFlag(getActivity()) == 1 || AppPreference.getShowMeFlag(getActivity()) == 2);
        swhWomen.setChecked(AppPreference.getShowMeFlag(getActivity()) == 0 || AppPreference.getShowMeFlag(getActivity()) == 2);

        // Age pins are indexed from 18
        seekDistance.setRangePinsByIndices(0, AppPreference.getLimitSearch(getActivity()));
        seekAgeRange.setRangePinsByIndices(AppPreference.getShowMeAgeMin(getActivity()) - AppPreference.AGE_MIN, AppPreference.getShowMeAgeMax(getActivity()) - AppPreference.AGE_MIN);
    }

    private View populateGalleryView(String photoUrl, Gallery gallery, View.OnClickListener onClickListener) {
        // Inflated with layoutPhotos as parent but not attached, so the root receives
        // LinearLayout.LayoutParams, which the cast below depends on; the caller adds the view
        // itself.
        View view = inflater.inflate(R.layout.view_photo_item, layoutPhotos, false);

        ImageView imgPhoto = (ImageView) view.findViewById(R.id.imgPhoto);
        ImageLoader.getInstance().displayImage(photoUrl, imgPhoto, MeltaDorApp.getInstance().getDisplayProfileOptions());
        if (gallery == null) {
            view.findViewById(R.id.btnRemove).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.btnRemove).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btnRemove).setTag(gallery);
            view.findViewById(R.id.btnRemove).setOnClickListener(onClickListener);
        }
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        // The right margin spaces each photo from the next one in the strip.
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dimen_5);
        view.setLayoutParams(params);

        return view;
    }

    /**
     * The label updates on every drag, but the preference is written and the filter-changed flag
     * raised only when the value differs from the stored one.
     */
    private void setDistanceValue(int nDistance) {
        txtLimitMiles.setText(getString(R.string.x_miles, nDistance));

        if (AppPreference.getLimitSearch(getActivity()) != nDistance) {
            AppPreference.setFilterChanged(getActivity(), true);
            AppPreference.setLimitSearch(getActivity(), nDistance);
        }
    }

    /**
     * Both bounds are saved together when either differs: with 25 to 40 stored, dragging to 25 to
     * 45 writes both and flags the filter change.
     */
    private void setAgeRangeValue(int min, int max) {
        txtAgeRange.setText(getString(R.string.age_range, min, max));

        if (AppPreference.getShowMeAgeMin(getActivity()) != min || AppPreference.getShowMeAgeMax(getActivity()) != max) {
            AppPreference.setFilterChanged(getActivity(), true);
            AppPreference.setShowMeAgeMaxMin(getActivity(), min, max);
        }
    }

    private void doLogout() {
        // Logout happens only after confirmation. OK dismisses the dialog and asks MainActivity to
        // log out and finish, while Cancel just closes it.
        AlertDialog dlg = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                .setTitle(R.string.logout).setMessage(R.string.logout_confirm)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        ((MainActivity) getActivity()).logoutAndFinish(true);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).create();
        dlg.show();
    }

    private void goToSettings() {
        SettingsFragment fragment = SettingsFragment.newInstance();
        // Settings is added over the profile with a back-stack entry, so Back returns here.
        getFragmentManager().beginTransaction().addToBackStack(null).add(R.id.fragmentTabProfile, fragment, "settings").commit();
    }

    /**
     * id names the switch just tapped, and if that tap left both off, the other one is turned back
     * on: unchecking men while women is off turns women on and stores 0. The filter-changed flag
     * is raised on every call, even when the stored flag stays the same.
     */
    private void checkShowMeSwitch(int id) {
        // At least one switch must stay on
        if (!swhMen.isChecked() && !swhWomen.isChecked()) {
            if (id == R.id.swhMen)
                swhWomen.setChecked(true);
            else
                swhMen.setChecked(true);
        }
        if (swhMen.isChecked() && swhWomen.isChecked()) {
            AppPreference.setShowMeFlag(getActivity(), 2);
        } else if (swhMen.isChecked()) {
            AppPreference.setShowMeFlag(getActivity(), 1);
        } else if (swhWomen.isChecked()) {
            AppPreference.setShowMeFlag(getActivity(), 0);
        }

        AppPreference.setFilterChanged(getActivity(), true);
    }

    private void doUpdateProfile() {
        // The text is read once before the request, so the local user later gets exactly what was
        // sent even if typing continues.
        final String aboutStr = edtAboutMe.getText().toString();

        RequestParams params = new RequestParams();
        params.put("uAbout", aboutStr);
        params.put("uTag", "");

        // uTag is always sent empty and stored empty locally. On failure only a log line is
        // written, so the local copy keeps its old text, and the local update is skipped once the
        // activity is no longer active.
        RestClientUtils.post(getActivity(), getString(R.string.PATH_UPDATE_PROFILE), params, true, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Log.d(getClass().getName(), "Update User Response:" + response.toString());

                if (isActivityActive()) {
                    User user = MeltaDorApp.getInstance().getCurrentUser(true);
                    user.setAbout(aboutStr);
                    user.setTag("");
                    userDataHandler.update(user);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e(getClass().getName(), "Failed, code:" + statusCode + ", response:" + responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject obj) {
                Log.e(getClass().getName(), "Failed, code:" + statusCode + ", response:" + obj);
            }
        });
    }

    private void selectPhoto(final int nPhotoType) {
        String lblFromGallery = getString(R.string.choose_from_gallery);
        String lblTakePhoto = getString(R.string.take_a_photo);
        String[] items = {lblFromGallery, lblTakePhoto};

        AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
        dlg.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 opens the gallery picker and item 1 the camera, both in MainActivity,
                // each receiving the photo type unchanged.
                if (which == 0) {
                    ((MainActivity) getActivity()).doChoosePhoto(nPhotoType);
                } else if (which == 1) {
                    ((MainActivity) getActivity()).doTakePhoto(nPhotoType);
                }
            }
        });
        dlg.show();
    }

    /**
     * Uploads the cropped image from the crop temp path. USER_PHOTO_TYPE_GALLERY adds a gallery
     * photo. Any other type replaces the main photo.
     */
    private void uploadPhoto(final int nPhotoType) {
        // The dialog is kept in the field so each of the three callbacks dismisses the same
        // instance.
        progressDialog = showProgressDialog(progressDialog, getString(R.string.please_wait));
        try {
            RequestParams params = new RequestParams();
            File file = new File(GlobalConstant.getCropTempFilePath());
            params.put("userPhotoData", file);
            params.put("nPhotoType", nPhotoType);
            RestClientUtils.post(getActivity(), getString(R.string.PATH_UPLOAD_PHOTO), params, true, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    dismissProgressDialog(progressDialog);
                    Log.d(getClass().getName(), "Photo Upload Response:" + response.toString());

                    boolean activityActive = isActivityActive();
                    try {
                        if (activityActive) {
                            JSONObject objGallery = response.getJSONObject(0);
                            // Only a first reply object whose flag equals API_FLAG_SUCCESS changes
                            // local data; its URL becomes the main photo for any type other than
                            // gallery. A missing object or flag throws and is swallowed, leaving
                            // local data and views unchanged.
                            if (objGallery.getString("flag").equals(GlobalConstant.API_FLAG_SUCCESS)) {
                                Gallery gallery = new Gallery(objGallery);
                                if (nPhotoType == GlobalConstant.USER_PHOTO_TYPE_GALLERY) {
                                    galleryDataHandler.insert(gallery);
                                } else {
                                    userDataHandler.updateUserPhoto(gallery.getUrl());
                                }
                                // Rebuilds the strip and the other controls from the current user
                                // so the new photo appears; this also resets initLoaded and sets
                                // the about text again.
                                updateUIs();
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    dismissProgressDialog(progressDialog);
                    Log.e(getClass().getName(), "Failed, code:" + statusCode + ", response:" + responseString);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject obj) {
                    dismissProgressDialog(progressDialog);
                    Log.e(getClass().getName(), "Failed, code:" + statusCode + ", response:" + obj);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void doDeletePhoto(final Gallery gallery) {
        progressDialog = showProgressDialog(progressDialog, getString(R.string.please_wait));
        try {
            RequestParams params = new RequestParams();
            // The request carries only the gallery id as gID.
            params.put("gID", gallery.getId());
            RestClientUtils.post(getActivity(), getString(R.string.PATH_DELETE_PHOTO), params, true, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    dismissProgressDialog(progressDialog);
                    Log.d(getClass().getName(), "Photo Delete Response:" + response.toString());

                    // No reply flag is checked: any successful response deletes the local gallery
                    // entry and rebuilds the views, while failures only dismiss the dialog and
                    // log.
                    if (isActivityActive()) {
                        try {
                            galleryDataHandler.delete(gallery);
                            updateUIs();
                        } catch (Exception ignored) {
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    dismissProgressDialog(progressDialog);
                    Log.e(getClass().getName(), "Failed, code:" + statusCode + ", response:" + responseString);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject obj) {
                    dismissProgressDialog(progressDialog);
                    Log.e(getClass().getName(), "Failed, code:" + statusCode + ", response:" + obj);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCropCompleted(int nPhotoType) {
        uploadPhoto(nPhotoType);
    }

    @Override
    public void onPageSelected() {
        Log.i(getClass().getName(), "Profile Page Selected");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // btnAddPhoto uploads a gallery photo. layoutPhoto replaces the main photo.
            case R.id.btnAddPhoto:
                selectPhoto(GlobalConstant.USER_PHOTO_TYPE_GALLERY);
                break;
            case R.id.btnChangeActivities:
                ((MainActivity) getActivity()).goToSelectCategoriesActivity();
                break;
            case R.id.swhMen:
            case R.id.swhWomen:
                checkShowMeSwitch(v.getId());
                break;
            case R.id.layoutPhoto:
                selectPhoto(GlobalConstant.USER_PHOTO_TYPE_PROFILE);
                break;
            // btnLeft and btnRight are the settings and power icons given to setupToolbar in
            // onCreateView.
            case R.id.btnLeft:
                goToSettings();
                break;
            case R.id.btnRight:
                doLogout();
                break;
            // The remove button's tag is the Gallery set in populateGalleryView; the main photo's
            // button is hidden and carries no tag.
            case R.id.btnRemove:
                doDeletePhoto((Gallery) v.getTag());
                break;
        }
    }
}
