/*
 * Presents nearby candidate users as a stack of swipeable cards and records each swipe with the
 * server. loadData sends the stored search preferences and location in a GET request and fills the
 * card adapter. A left or right exit removes the head card and posts doSetMatches with
 * MEET_TYPE_NOTINTEREST or MEET_TYPE_INTEREST. The Not Now and Interested buttons trigger the same
 * swipes programmatically. The toolbar refresh button, or page selection after the filter-changed
 * preference was set, clears the cards and reloads them.
 */
package com.meltador.app.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.meltador.app.MeltaDorApp;
import com.meltador.app.R;
import com.meltador.app.activities.MainActivity;
import com.meltador.app.adapters.DiscoverCardAdapter;
import com.meltador.app.globals.GlobalConstant;
import com.meltador.app.listeners.PageSelectedListener;
import com.meltador.app.models.User;
import com.meltador.app.preferences.AppPreference;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.meltador.app.utils.RestClientUtils;
import com.meltador.app.utils.Utils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoverFragment extends BaseFragment implements PageSelectedListener, View.OnClickListener, SwipeFlingAdapterView.onFlingListener, SwipeFlingAdapterView.OnItemClickListener {
    /**
     * Sent as mType in the meet request: 1 for a left exit, 2 for a right exit.
     */
    private static final int MEET_TYPE_NOTINTEREST = 1;
    private static final int MEET_TYPE_INTEREST = 2;

    private ProgressBar progressBar;
    private TextView txtNoDataFound;
    private SwipeFlingAdapterView flingContainer;

    public  DiscoverCardAdapter mAdapter;

    private User currentUser;

    private boolean loading = false;

    public static DiscoverFragment newInstance() {
        return new DiscoverFragment();
    }

    public DiscoverFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.fragment_discover, container, false);

        setupToolbar(parent, getString(R.string.discover), 0, R.drawable.ic_refresh, this);

        currentUser = MeltaDorApp.getInstance().getCurrentUser(true);

        initView(parent, inflater);
        loadData();

        // Google Analytics
        setGoogleAnalyticsScreen("Discover");
        return parent;
    }

    private void initView(View parent, LayoutInflater inflater) {
        progressBar = (ProgressBar) parent.findViewById(R.id.progressBar);
        txtNoDataFound = (TextView) parent.findViewById(R.id.txtNoDataFound);
        flingContainer = (SwipeFlingAdapterView) parent.findViewById(R.id.flyingView);
        // Leaves a dimen_20 margin on each side; for example, displayWidth 1080 with dimen_20 =
        // 40px gives 1080 - 80 = 1000px cards.
        int nCardWidth = displayWidth - getResources().getDimensionPixelSize(R.dimen.dimen_20) * 2;
        mAdapter = new DiscoverCardAdapter(getActivity(), inflater, nCardWidth, this);
        flingContainer.setAdapter(mAdapter);
        flingContainer.setFlingListener(this);
        flingContainer.setOnItemClickListener(this);
        parent.findViewById(R.id.btnNotNow).setOnClickListener(this);
        parent.findViewById(R.id.btnInfo).setOnClickListener(this);
        parent.findViewById(R.id.btnInterested).setOnClickListener(this);
    }

    private void loadData() {
        // The no-data text is hidden during the request, and checkNoDataLabel decides it again
        // when the request succeeds.
        loading = true; txtNoDataFound.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        RequestParams params = new RequestParams();
        params.put("uDistance", AppPreference.getLimitSearch(getActivity()));
        params.put("uShowAgeMin", AppPreference.getShowMeAgeMin(getActivity()));
        params.put("uShowAgeMax", AppPreference.getShowMeAgeMax(getActivity()));
        params.put("uShowMeFlag", AppPreference.getShowMeFlag(getActivity()));
        params.put("uLat", AppPreference.getLatitude(getActivity()));
        params.put("uLog", AppPreference.getLongitude(getActivity()));
        params.put("uDevice", AppPreference.getGCMRegId(getActivity()));
        params.put("uDeviceType", GlobalConstant.DEVICE_TYPE);
        params.put("uDeviceIdentifier", Utils.getDeviceUUID(getActivity()));

        RestClientUtils.get(getActivity(), getString(R.string.PATH_GET_MATCHING_USERS), params, true, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Log.d(getClass().getName(), "Get Matching Users Response:" + response.toString());
                loading = false; progressBar.setVisibility(View.GONE);

                // The filter-changed flag is cleared only on success, so after a failed load the
                // next onPageSelected still reloads.
                AppPreference.setFilterChanged(getActivity(), false);

                // Follows the same flag rule as the chat list, but compares against
                // GlobalConstant.API_FLAG_NODATA. The adapter is not touched on no data;
                // doRefreshData clears it beforehand, so a refresh that finds nobody shows the
                // empty label.
                String flag = response.length() == 0 ? "" : response.optJSONObject(0).optString("flag");
                if (!flag.equals("") && !flag.equals(GlobalConstant.API_FLAG_NODATA)) {
                    List<User> usersList = User.buildFromJSONArray(response);
                    mAdapter.setData(usersList);
                }
                checkNoDataLabel();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e(getClass().getName(), "Failed, code:" + statusCode + ", response:" + responseString);
                showToast(getString(R.string.server_error), Toast.LENGTH_SHORT);
                loading = false; progressBar.setVisibility(View.GONE);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject obj) {
                Log.e(getClass().getName(), "Failed, code:" + statusCode + ", response:" + obj);
                showToast(getString(R.string.server_error), Toast.LENGTH_SHORT);
                loading = false; progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Swaps the card stack and the empty label so that only one is visible.
     */
    private void checkNoDataLabel() {
        if (mAdapter.getCount() <= 0) {
            txtNoDataFound.setVisibility(View.VISIBLE);
            flingContainer.setVisibility(View.GONE);
        } else { txtNoDataFound.setVisibility(View.GONE); flingContainer.setVisibility(View.VISIBLE); }
    }

    /**
     * The card has already left the adapter before this runs, so the request is fire-and-forget:
     * success is only logged, and failure shows a toast without restoring or retrying the card.
     */
    private void doSetMatches(final User user, final int nType) {
        RequestParams params = new RequestParams();
        params.put("mUID", user.getId());
        params.put("mType", nType);
        params.put("uName", currentUser.getFirstName());

        RestClientUtils.post(getActivity(), getString(R.string.PATH_ADD_MEET), params, true, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Log.d(getClass().getName(), "Add Meet Response:" + response.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e(getClass().getName(), "Failed, code:" + statusCode + ", response:" + responseString);
                showToast(getString(R.string.server_error), Toast.LENGTH_SHORT);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject obj) {
                Log.e(getClass().getName(), "Failed, code:" + statusCode + ", response:" + obj);
                showToast(getString(R.string.server_error), Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * The check keeps the buttons from asking for a top-card listener when no card is shown. The
     * resulting fling ends in onLeftCardExit or onRightCardExit like a manual swipe.
     */
    private void selectManually(boolean bInterested) {
        if (mAdapter.getCount() > 0) {
            if (bInterested)
                flingContainer.getTopCardListener().selectRight();
            else
                flingContainer.getTopCardListener().selectLeft();
        }
    }

    /**
     * Clearing first removes stale cards right away, so only the new response fills the stack.
     */
    private void doRefreshData() {
        mAdapter.clearData(); loadData();
    }
    // interface ================
    @Override
    public void onPageSelected() {
        // Reloads only when the filter-changed preference is set, so switching back to this page
        // keeps the remaining cards otherwise.
        if (AppPreference.isFilterChanged(getActivity())) {
            doRefreshData();
        }
    }
    // swipe listener =====
    @Override
    public void removeFirstObjectInAdapter() {

    }

    @Override
    public void onLeftCardExit(Object dataObject) {
        // Removes index 0 because the exiting card is the head of the adapter's list. The adapter
        // is then refreshed and the empty label rechecked before the result is posted.
        mAdapter.getListData().remove(0); mAdapter.notifyDataSetChanged();
        checkNoDataLabel();
        doSetMatches((User)dataObject, MEET_TYPE_NOTINTEREST);
    }

    @Override
    public void onRightCardExit(Object dataObject) {
        mAdapter.getListData().remove(0); mAdapter.notifyDataSetChanged();
        checkNoDataLabel();
        doSetMatches((User)dataObject, MEET_TYPE_INTEREST);
    }

    @Override
    public void onAdapterAboutToEmpty(int itemsInAdapter) {

    }

    @Override
    public void onScroll(float scrollProgressPercent) {
        View view = flingContainer.getSelectedView();
        // Shows the indicator that matches the drag side with alpha equal to the progress; for
        // example, -0.4 gives the right indicator 0.4 and the left 0, and 0 hides both.
        view.findViewById(R.id.item_swipe_right_indicator).setAlpha(scrollProgressPercent < 0 ? -scrollProgressPercent : 0);
        view.findViewById(R.id.item_swipe_left_indicator).setAlpha(scrollProgressPercent > 0 ? scrollProgressPercent : 0);
    }

    // swipeview clicklistener===
    @Override
    public void onItemClicked(int itemPosition, Object dataObject) {
        // Reads the user from the adapter at itemPosition rather than from dataObject.
        User user = (User)mAdapter.getItem(itemPosition);
        ((MainActivity)getActivity()).goToUserActivity(user);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNotNow:
                selectManually(false);
                break;
            case R.id.btnInfo:
                // Opens the profile of the top card, which is always index 0, and does nothing
                // when the stack is empty.
                if (mAdapter.getCount() > 0) {
                    User user = (User)mAdapter.getItem(0);
                    ((MainActivity)getActivity()).goToUserActivity(user);
                }
                break;
            case R.id.btnInterested:
                selectManually(true);
                break;
            // btnRight is the toolbar refresh icon set up in onCreateView.
            case R.id.btnRight:
                doRefreshData();
                break;
        }
    }

}
