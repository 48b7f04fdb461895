/*
 * Shows the blocked users and lets each one be unblocked. onCreateView inflates the layout, sets a
 * toolbar with only a back button, builds the list and its adapter, and starts a GET for the block
 * list. That response fills the adapter, and checkNoDataLabel then switches between the list and
 * the empty label. The fragment is the click listener for both the toolbar and the adapter's rows,
 * telling them apart by view id. An unblock POST removes the user from the adapter only when the
 * first object in the reply carries the success flag.
 */
package com.meltador.app.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.meltador.app.R;
import com.meltador.app.activities.MainActivity;
import com.meltador.app.adapters.BlockListAdapter;
import com.meltador.app.dialogs.CustomProgressDialog;
import com.meltador.app.globals.GlobalConstant;
import com.meltador.app.models.User;
import com.meltador.app.utils.RestClientUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class BlockListFragment extends BaseFragment implements View.OnClickListener {
    private BlockListAdapter lstAdapter;
    private ListView lstBlockUsers;
    private TextView txtNoBlockUsers;
    private ProgressBar progressBar;
    /**
     * Kept across unblock requests so showProgressDialog can reuse a single dialog.
     */
    private CustomProgressDialog progressDialog;

    public static BlockListFragment newInstance() {
        return new BlockListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.fragment_block_list, container, false);
        setupToolbar(parent, getString(R.string.block_list), R.drawable.ic_back, 0, this);
        // initView must run before loadData, because loadData immediately touches txtNoBlockUsers
        // and progressBar.
        initView(parent, inflater);
        loadData();
        setGoogleAnalyticsScreen("Block List");
        return parent;
    }

    private void initView(View parent, LayoutInflater inflater) {
        lstBlockUsers = (ListView) parent.findViewById(R.id.lstBlockUsers);
        // The fragment is passed as the row click listener, so photo and unblock taps arrive in
        // onClick with the row's User in the view tag.
        lstAdapter = new BlockListAdapter(getActivity(), inflater, this);
        lstBlockUsers.setAdapter(lstAdapter);

        txtNoBlockUsers = (TextView) parent.findViewById(R.id.txtNoBlockUsers);
        progressBar = (ProgressBar) parent.findViewById(R.id.progressBar);
    }
    /**
     * Hides the empty label and shows the spinner until the request ends. On either failure the
     * spinner is hidden and a toast appears, but checkNoDataLabel is not called, so the list views
     * stay as they were.
     */
    private void loadData() {
        txtNoBlockUsers.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        RestClientUtils.get(getActivity(), getString(R.string.PATH_USER_GETBLOCKLIST), null, true, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                progressBar.setVisibility(View.GONE);
                Log.d(getClass().getName(), "Block List Users Response:" + response.toString());
                // The first object's flag decides what happens: an empty flag (or an empty array)
                // or "2" means nothing is listed, and anything else parses the whole array as users.
                String flag = response.length() == 0 ? "" : response.optJSONObject(0).optString("flag");
                if (!flag.equals("") && !flag.equals(GlobalConstant.API_FLAG_NODATA)) {
                    List<User> blockUsers = User.buildFromJSONArray(response);
                    lstAdapter.setData(blockUsers);
                }
                // This runs even when nothing was parsed, so an empty array or the no-data flag
                // shows the empty label. For example, a reply of [] leaves the adapter count at 0
                // and the label becomes visible.
                checkNoDataLabel();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e(getClass().getName(), "Failed, code:" + statusCode + ", response:" + responseString);
                showToast(getString(R.string.server_error), Toast.LENGTH_SHORT);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e(getClass().getName(), "Failed, code:" + statusCode + ", response:" + errorResponse);
                showToast(getString(R.string.server_error), Toast.LENGTH_SHORT);
                progressBar.setVisibility(View.GONE);
            }
        });
    }
    /**
     * Exactly one of the two views is visible: a count of 0 shows the label and hides the list,
     * and a count of 3 does the reverse.
     */
    private void checkNoDataLabel() {
        if (lstAdapter.getCount() <= 0) {
            txtNoBlockUsers.setVisibility(View.VISIBLE);
            lstBlockUsers.setVisibility(View.GONE);
        } else {
            lstBlockUsers.setVisibility(View.VISIBLE);
            txtNoBlockUsers.setVisibility(View.GONE);
        }
    }
    /**
     * The user is final so the callback can remove that exact object from the adapter. Its id is
     * sent as buID.
     */
    private void doUnBlockUser(final User user) {
        progressDialog = showProgressDialog(progressDialog, getString(R.string.please_wait));
        RequestParams params = new RequestParams();
        params.put("buID", user.getId());
        RestClientUtils.post(getActivity(), getString(R.string.PATH_USER_UNBLOCK), params, true, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                dismissProgressDialog(progressDialog);
                Log.d(getClass().getName(), "Unblock Account Response:" + response.toString());
                // Uses the same first-object flag as loadData. Any flag other than success,
                // including an empty reply, dismisses the dialog without a toast and leaves the
                // list unchanged.
                String flag = response.length() == 0 ? "" : response.optJSONObject(0).optString("flag");
                if(flag.equals(GlobalConstant.API_FLAG_SUCCESS)) {
                    lstAdapter.deleteData(user);
                    checkNoDataLabel();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                dismissProgressDialog(progressDialog);
                Log.e(getClass().getName(), "Failed, code:" + statusCode + ", response:" + responseString);
                showToast(getString(R.string.server_error), Toast.LENGTH_SHORT);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                dismissProgressDialog(progressDialog);
                Log.e(getClass().getName(), "Failed, code:" + statusCode + ", response:" + errorResponse);
                showToast(getString(R.string.server_error), Toast.LENGTH_SHORT);
            }
        });
    }
    /**
     * The imgPhoto and btnUnblock clicks come from adapter rows and carry a User tag. The btnLeft
     * click comes from the toolbar and pops this fragment off the back stack. The photo case casts
     * the host to MainActivity.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgPhoto:
                User targetUser = (User)v.getTag();
                ((MainActivity)getActivity()).goToUserActivity(targetUser);
                break;
            case R.id.btnLeft:
                getFragmentManager().popBackStack();
                break;
            case R.id.btnUnblock:
                targetUser = (User)v.getTag();
                doUnBlockUser(targetUser);
                break;
            default:
                break;
        }
    }
}
