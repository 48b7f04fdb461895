/*
 * Runs the home screen. onCreate wires the three tab buttons to this click handler and, on a fresh
 * start, adds one fragment per tab container under a fixed tag. Tabs switch by changing container
 * visibility rather than replacing fragments, so each tab's fragment stays in place. The tags in
 * TAB_TAGS are how selectTab and onActivityResult find the fragments again. A photo change runs in
 * a fixed order: doChoosePhoto or doTakePhoto records the photo type, the result goes to the
 * system crop, and the crop result goes with that type to the Profile fragment.
 */
package com.meltador.app.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.meltador.app.MeltaDorApp;
import com.meltador.app.R;
import com.meltador.app.fragments.DiscoverFragment;
import com.meltador.app.fragments.MatesFragment;
import com.meltador.app.fragments.ProfileFragment;
import com.meltador.app.globals.GlobalConstant;
import com.meltador.app.listeners.PageSelectedListener;
import com.meltador.app.listeners.PhotoCropCompleteListener;
import com.meltador.app.models.User;
import com.meltador.app.preferences.AppPreference;
import com.meltador.app.utils.Utils;

import java.io.File;

/**
 * The app's home: three tabs (Discover, Mates, Profile), each a container that its fragment and
 * the screens it opens are added to, and a badge on Mates. It also runs the photo pick, camera and
 * crop steps for the profile.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes that onActivityResult uses to tell the pick, camera and crop results apart.
     */
    private static final int REQUEST_CHOOSE_PHOTO = 101;
    private static final int REQUEST_TAKE_PHOTO = 102;
    private static final int REQUEST_CROP_PHOTO = 103;

    /**
     * The four arrays are parallel: index 0, 1 and 2 mean Discover, Mates and Profile in each.
     * showTab, onClick, selectTab and onActivityResult all depend on that order.
     */
    private static final int[] TAB_CONTAINERS = {R.id.fragmentTabDiscover, R.id.fragmentTabMates, R.id.fragmentTabProfile};
    private static final int[] TAB_BUTTONS = {R.id.tabDiscover, R.id.tabMates, R.id.tabProfile};
    private static final int[] TAB_TITLES = {R.id.tabDiscover, R.id.txtTabMates, R.id.tabProfile};
    private static final String[] TAB_TAGS = {"discover", "mates", "profile"};

    private TextView txtBadge;
    /**
     * The photo type of the change in progress. It is kept from doChoosePhoto or doTakePhoto until
     * the crop completes.
     */
    private int nPhotoType = GlobalConstant.USER_PHOTO_TYPE_PROFILE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        txtBadge = (TextView) findViewById(R.id.txtBadge);
        for (int tabButton : TAB_BUTTONS) {
            findViewById(tabButton).setOnClickListener(this);
        }

        // Only on a fresh start. After recreation the fragment manager restores the three tagged
        // fragments, and adding them again would duplicate them.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragmentTabDiscover, DiscoverFragment.newInstance(), TAB_TAGS[0])
                    .add(R.id.fragmentTabMates, MatesFragment.newInstance(), TAB_TAGS[1])
                    .add(R.id.fragmentTabProfile, ProfileFragment.newInstance(), TAB_TAGS[2])
                    .commit();
        }
        // Starts on Discover even after recreation. showTab does not call onPageSelected, so
        // Discover is not told it was selected.
        showTab(0);
        setGoogleAnalyticsScreen("Main");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the badge without clearing it, so a count stored while the screen was away
        // shows on return.
        setBadgeText(false);
    }

    /**
     * The other tabs are only invisible, not gone, so their screens keep their laid-out size.
     */
    private void showTab(int index) {
        for (int i = 0; i < TAB_CONTAINERS.length; i++) {
            // With index 1, Mates is visible and Discover and Profile are invisible, and the title
            // colors switch the same way.
            findViewById(TAB_CONTAINERS[i]).setVisibility(i == index ? View.VISIBLE : View.INVISIBLE);
            ((TextView) findViewById(TAB_TITLES[i])).setTextColor(getResources().getColor(i == index ? R.color.tabSelected : R.color.tabNormal));
        }
    }

    /**
     * Shows the tab and tells its fragment that its page is selected.
     */
    private void selectTab(int index) {
        showTab(index);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAB_TAGS[index]);
        // A fragment that doesn't implement the listener is only shown.
        if (fragment instanceof PageSelectedListener) {
            ((PageSelectedListener) fragment).onPageSelected();
        }
    }

    @Override
    public void onClick(View v) {
        // The index of the matching button picks the tab. Clicks from any other view match nothing
        // and do nothing.
        for (int i = 0; i < TAB_BUTTONS.length; i++) {
            if (v.getId() == TAB_BUTTONS[i]) {
                selectTab(i);
            }
        }
    }

    /**
     * With bClear the stored badge count and the app icon badge become 0. The Mates tab badge then
     * shows the stored count, hidden at 0.
     */
    public void setBadgeText(boolean bClear) {
        if (bClear) {
            AppPreference.setBadgeCount(this, 0);
            Utils.setBadgeToAppIcon(this, 0);
        }
        int count = AppPreference.getBadgeCount(this);
        // For example, a stored count of 3 shows "3", while 0 hides the badge.
        txtBadge.setText(String.valueOf(count));
        txtBadge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    public void goToUserActivity(User user) {
        Intent intent = new Intent(this, UserActivity.class);
        intent.putExtra("user", user);
        startActivity(intent);
    }

    public void goToSelectCategoriesActivity() {
        startActivity(new Intent(this, SelectCategoriesActivity.class));
    }

    /**
     * Ends the local session: the saved user id, the three tables and the cached user go, and
     * Facebook is logged out.
     */
    public void logoutAndFinish(boolean bShowLogin) {
        AppPreference.setUserId(this, "");
        userDataHandler.delete(null, null);
        categoryDataHandler.delete(null, null);
        galleryDataHandler.delete(null, null);
        MeltaDorApp.getInstance().removeUserSession();
        doFacebookLogout();

        // With bShowLogin false the activity only finishes and starts no screen in its place.
        if (bShowLogin) {
            startActivity(new Intent(this, LoginActivity.class));
        }
        finish();
    }

    public void doChoosePhoto(int nPhotoType) {
        // Stored before the pick so the crop result can tell the Profile fragment which photo it
        // was for.
        this.nPhotoType = nPhotoType;
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CHOOSE_PHOTO);
    }

    public void doTakePhoto(int nPhotoType) {
        this.nPhotoType = nPhotoType;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full image to this temp file instead of returning it in the
        // result, so REQUEST_TAKE_PHOTO reads that file.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(GlobalConstant.getCameraTempFilePath())));
        startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    /**
     * Asks the system crop action for a square image written to the crop temp file.
     */
    private void doCropPhoto(Uri source) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        // A 1:1 aspect with a 640 x 640 output gives a square image. Setting return-data to false
        // makes the crop write to the file instead of the result intent.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 640);
        intent.putExtra("outputY", 640);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(GlobalConstant.getCropTempFilePath())));
        startActivityForResult(intent, REQUEST_CROP_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A canceled or failed pick, shot or crop ends the chain here, so no crop or callback
        // follows.
        if (resultCode != RESULT_OK) return;

        switch (requestCode) {
            case REQUEST_CHOOSE_PHOTO:
                // Only a picker result that carries an image URI goes on to cropping.
                if (data != null && data.getData() != null) {
                    doCropPhoto(data.getData());
                }
                break;
            case REQUEST_TAKE_PHOTO:
                // The camera's result intent is not read; the crop starts from the temp file given
                // in doTakePhoto.
                doCropPhoto(Uri.fromFile(new File(GlobalConstant.getCameraTempFilePath())));
                break;
            case REQUEST_CROP_PHOTO:
                // The Profile fragment is found by its tag and told the crop is done, with the
                // type kept in nPhotoType.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAB_TAGS[2]);
                if (fragment instanceof PhotoCropCompleteListener) {
                    ((PhotoCropCompleteListener) fragment).onCropCompleted(nPhotoType);
                }
                break;
        }
    }
}
