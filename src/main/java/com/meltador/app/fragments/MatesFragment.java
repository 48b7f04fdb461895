/*
 * Shows the user's mates in a pull-to-refresh list fetched from the server, sending the stored
 * latitude and longitude as uLat and uLog. onCreateView inflates the layout, wires the views in
 * initView and starts the first load with the full-screen progress bar; a swipe reloads with only
 * the refresh spinner. Tapping a row opens a ChatFragment over this tab and registers this
 * fragment as its block listener, so onUserBlocked can drop that user from the adapter. A list
 * footer doubles as the empty-state label, which is shown or hidden after each successful load.
 */
package com.meltador.app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.meltador.app.R;
import com.meltador.app.activities.MainActivity;
import com.meltador.app.adapters.MateListAdapter;
import com.meltador.app.globals.GlobalConstant;
import com.meltador.app.listeners.PageSelectedListener;
import com.meltador.app.listeners.UserBlockListener;
import com.meltador.app.models.User;
import com.meltador.app.preferences.AppPreference;
import com.meltador.app.utils.RestClientUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class MatesFragment extends BaseFragment implements PageSelectedListener, View.OnClickListener,
        UserBlockListener {

    private LinearLayout layoutNoData;
    private TextView txtNoDataFound;

    private ListView lstMates;
    private MateListAdapter lstAdapter;
    private ProgressBar progressBar;

    private boolean loading = false;
    private SwipeRefreshLayout swipeRefreshLayout;

    public static MatesFragment newInstance() {
        return new MatesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.fragment_mates, container, false);
        // The invite icon is given as the right toolbar button with this fragment as listener;
        // onClick routes its btnRight id to doInviteFriend.
        setupToolbar(parent, getString(R.string.mates), 0, R.drawable.ic_invite, this);
        // initView must run before loadData, since the load's callbacks use progressBar,
        // swipeRefreshLayout, lstAdapter and layoutNoData.
        initView(parent, inflater);
        loadData(false);

        setGoogleAnalyticsScreen("Mates");
        return parent;
    }

    private void initView(View parent, LayoutInflater inflater) {
        progressBar = (ProgressBar) parent.findViewById(R.id.progressBar);
        // Inflated without a parent because it is attached below as the list footer; the no-data
        // text is set here once and never changes.
        View headerView = inflater.inflate(R.layout.view_nodata_item, null);
        layoutNoData = (LinearLayout) headerView.findViewById(R.id.layoutNoData);
        txtNoDataFound = (TextView) headerView.findViewById(R.id.txtNoDataFound);
        txtNoDataFound.setText(getString(R.string.no_mates));

        swipeRefreshLayout = (SwipeRefreshLayout) parent.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(true);
            }
        });

        lstMates = (ListView) parent.findViewById(R.id.lstMates);
        // The empty-state view is a list footer, so it scrolls with the list; it is not selectable,
        // so a tap on it never reaches onItemClick.
        lstMates.addFooterView(headerView, null, false);
        lstAdapter = new MateListAdapter(getActivity(), inflater, this);
        lstMates.setAdapter(lstAdapter);
        // Posted so it runs after the list has been laid out, since getHeight returns 0 before
        // that. Giving the empty-state layout the list's full height makes the label fill the
        // visible area when there are no rows.
        lstMates.post(new Runnable() {
            @Override
            public void run() {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutNoData.getLayoutParams();
                params.height = lstMates.getHeight();
                layoutNoData.setLayoutParams(params);
            }
        });
        lstMates.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only a footer is added and no header, so position equals the adapter index.
                Log.e(getClass().getName(), "position:" + position);
                User user = (User) lstAdapter.getItem(position);
                ChatFragment fragment = ChatFragment.newInstance(user);
                fragment.setUserBlockListener(MatesFragment.this);
                // The chat is added on top of this fragment rather than replacing it, and goes on
                // the back stack, so Back returns to the list with its state intact.
                getFragmentManager().beginTransaction().addToBackStack(null).add(R.id.fragmentTabMates, fragment, "chat").commit();
            }
        });
    }

    /**
     * isSwipeRefresh picks the indicator: false shows the progress bar, while true relies on the
     * spinner the swipe gesture already started. Every callback hides both, whichever one was
     * started.
     */
    private void loadData(boolean isSwipeRefresh) {
        loading = true;
        if (!isSwipeRefresh)
            progressBar.setVisibility(View.VISIBLE);

        RequestParams params = new RequestParams();
        params.put("uLat", AppPreference.getLatitude(getActivity()));
        params.put("uLog", AppPreference.getLongitude(getActivity()));

        RestClientUtils.get(getActivity(), getString(R.string.PATH_GET_MATES), params, true, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Log.d(getClass().getName(), "Get Mate Users Response:" + response.toString());
                loading = false;
                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);

                // The first element's flag decides whether the reply holds mates. An empty array,
                // an empty flag or a flag equal to API_FLAG_NODATA skips setData, so the adapter
                // keeps the rows it already had.
                String flag = response.length() == 0 ? "" : response.optJSONObject(0).optString("flag");
                if (!flag.equals("") && !flag.equals(GlobalConstant.API_FLAG_NODATA)) {
                    List<User> usersList = User.buildFromJSONArray(response);
                    lstAdapter.setData(usersList);
                }
                // Runs on every success, even when setData was skipped, so the label follows
                // whatever the adapter now holds.
                checkNoDataLabel();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e(getClass().getName(), "Failed, code:" + statusCode + ", response:" + responseString);
                showToast(getString(R.string.server_error), Toast.LENGTH_SHORT);
                loading = false;
                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject obj) {
                Log.e(getClass().getName(), "Failed, code:" + statusCode + ", response:" + obj);
                showToast(getString(R.string.server_error), Toast.LENGTH_SHORT);
                loading = false;
                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void checkNoDataLabel() {
        // The adapter's count does not include the footer, so zero mates shows the label.
        if (lstAdapter.getCount() <= 0) {
            layoutNoData.setVisibility(View.VISIBLE);
        } else {
            layoutNoData.setVisibility(View.GONE);
        }
    }

    private void doInviteFriend() {
        // Sends a fixed plain-text invitation through the system chooser, so the user can pick any
        // app that handles ACTION_SEND.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, "Find someone nearby that wants to do an activity with you! https://play.google.com/store/apps/details?id=com.meltador.app");
        startActivity(Intent.createChooser(share, "Share to"));
    }

    @Override
    public void onPageSelected() {
        Log.i(getClass().getName(), "Mates Page Selected");
        ((MainActivity) getActivity()).setBadgeText(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The mate row's photo carries its User as tag. The adapter was given this fragment as
            // its listener in initView, so photo taps land here and open that user's page.
            case R.id.imgPhoto:
                ((MainActivity) getActivity()).goToUserActivity((User) v.getTag());
                break;
            case R.id.btnRight:
                doInviteFriend();
                break;
        }
    }

    @Override
    public void onUserBlocked(User user) {
        lstAdapter.removeData(user);
    }
}
