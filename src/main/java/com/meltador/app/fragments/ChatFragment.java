/*
 * Shows the chat thread between the signed-in user and the user passed in through the fragment
 * arguments, and lets the user send messages and block the other user. newInstance stores the
 * other user under "user", and onCreateView reads it back before building the views and starting
 * the first load. loadData fetches the history with a GET request and refills the adapter.
 * sendNewMessage posts the typed text and appends the server's echo to the list locally.
 * doBlockUser confirms with a dialog, posts the block, then notifies the block listener and leaves
 * the screen; onClick routes the toolbar, send and avatar clicks to these methods.
 */
package com.meltador.app.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.meltador.app.MeltaDorApp;
import com.meltador.app.R;
import com.meltador.app.activities.MainActivity;
import com.meltador.app.adapters.ChatListAdapter;
import com.meltador.app.dialogs.CustomProgressDialog;
import com.meltador.app.globals.GlobalConstant;
import com.meltador.app.listeners.UserBlockListener;
import com.meltador.app.models.ChatMessage;
import com.meltador.app.models.User;
import com.meltador.app.preferences.AppPreference;
import com.meltador.app.utils.RestClientUtils;
import com.meltador.app.utils.Utils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatFragment extends BaseFragment implements View.OnClickListener{

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Belongs to the inflated footer view, not to the fragment layout, so it scrolls with the
     * list; initView later stretches it to the list's height.
     */
    private LinearLayout layoutNoData;
    private TextView txtNoDataFound;
    private ProgressBar progressBar;
    private ListView lstChats;
    private EditText edtNewMessage;
    /**
     * Kept between sends because showProgressDialog receives the previous instance and returns the
     * one that the response handlers later dismiss.
     */
    private CustomProgressDialog progressDialog;

    private ChatListAdapter lstAdapter;

    /**
     * Both are set in onCreateView before initView runs, because the adapter and the toolbar title
     * are built from them.
     */
    private User currentUser, otherUser;

    /**
     * Stays null until setUserBlockListener is called, and a successful block calls it directly,
     * so the creator must register a listener before blocking can succeed.
     */
    private UserBlockListener mBlockListener = null;

    /**
     * The "user" key must match the key read in onCreateView, and putSerializable requires User to
     * be Serializable.
     */
    public static ChatFragment newInstance(User _otherUser) {
        ChatFragment fragment = new ChatFragment();
        Bundle bundle = new Bundle(); bundle.putSerializable("user", _otherUser); fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Android recreates fragments through this no-argument constructor and restores the arguments
     * bundle, which is why the user is passed through newInstance and not a constructor parameter.
     */
    public ChatFragment() {
    }

    public void setUserBlockListener(UserBlockListener _listener) {
        mBlockListener = _listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.fragment_chat, container, false);

        currentUser     = MeltaDorApp.getInstance().getCurrentUser(true);
        otherUser        = (User)getArguments().getSerializable("user");

        // Passing this as the toolbar click target lets onClick map btnLeft to going back and
        // btnRight to the block dialog.
        setupToolbar(parent, otherUser.getFirstName(), R.drawable.ic_back, R.drawable.ic_block, this);

        initView(parent, inflater);
        // Passing false shows the centre progress bar, because no swipe indicator is active on the
        // first load.
        loadData(false);

        // Google Analytics
        setGoogleAnalyticsScreen("Chat");
        return parent;
    }

    private void initView(View parent, LayoutInflater inflater) {
        progressBar = (ProgressBar) parent.findViewById(R.id.progressBar);
        View headerView = inflater.inflate(R.layout.view_nodata_item, null);
        layoutNoData = (LinearLayout)headerView.findViewById(R.id.layoutNoData);
        txtNoDataFound = (TextView)headerView.findViewById(R.id.txtNoDataFound); txtNoDataFound.setText(getString(R.string.no_chat_history));

        swipeRefreshLayout = (SwipeRefreshLayout) parent.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(true);
            }
        });
        lstChats = (ListView)parent.findViewById(R.id.lstChats);
        // The footer is added before setAdapter, which older ListView versions require.
        lstChats.addFooterView(headerView);
        // The adapter also receives this as a click listener; onClick handles imgOtherPhoto and
        // imgMePhoto and reads a User from the clicked view's tag.
        lstAdapter = new ChatListAdapter(getActivity(), inflater, otherUser, currentUser, this);
        lstChats.setAdapter(lstAdapter);
        // Posted so that it runs after layout, when getHeight is no longer zero, letting the
        // empty-state footer fill the visible list. The cast requires the footer's parent to be a
        // LinearLayout.
        lstChats.post(new Runnable() {
            @Override
            public void run() {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutNoData.getLayoutParams();
                params.height = lstChats.getHeight(); layoutNoData.setLayoutParams(params);
            }
        });
        edtNewMessage = (EditText)parent.findViewById(R.id.edtNewMessage);
        parent.findViewById(R.id.btnSendMessage).setOnClickListener(this);
    }

    /**
     * isSwipeRefresh picks which indicator shows the request: the swipe spinner is already running
     * on a pull, so only the first load shows progressBar. Every response hides both indicators.
     */
    private void loadData(final boolean isSwipeRefresh) {
        if (!isSwipeRefresh) progressBar.setVisibility(View.VISIBLE);

        RequestParams params = new RequestParams();
        params.put("touID", otherUser.getId());
        params.put("uDevice", AppPreference.getGCMRegId(getActivity()));
        params.put("uDeviceType", GlobalConstant.DEVICE_TYPE);
        params.put("uDeviceIdentifier", Utils.getDeviceUUID(getActivity()));

        RestClientUtils.get(getActivity(), getString(R.string.PATH_LOAD_MESSAGES), params, true, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Log.d(getClass().getName(), "Load Messages Response:" + response.toString());
                progressBar.setVisibility(View.GONE); swipeRefreshLayout.setRefreshing(false);

                // The first element's "flag" decides whether the array holds messages. An empty
                // array gives "", and [{"flag":"0"}] is treated as no data; in both cases the
                // adapter keeps its previous list. [{"flag":"1",...}] replaces it through
                // buildFromJSONArray.
                String flag = response.length() == 0 ? "" : response.optJSONObject(0).optString("flag");
                if (!flag.equals("") && !flag.equals("0")) {
                    List<ChatMessage> messageList = ChatMessage.buildFromJSONArray(response);
                    lstAdapter.setData(messageList);
                }
                // Called on every success, even when the data was not replaced, so the footer
                // matches the adapter's current count.
                checkNoDataLabel();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e(getClass().getName(), "Failed, code:" + statusCode + ", response:" + responseString);
                showToast(getString(R.string.server_error), Toast.LENGTH_SHORT);
                progressBar.setVisibility(View.GONE); swipeRefreshLayout.setRefreshing(false);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject obj) {
                Log.e(getClass().getName(), "Failed, code:" + statusCode + ", response:" + obj);
                showToast(getString(R.string.server_error), Toast.LENGTH_SHORT);
                progressBar.setVisibility(View.GONE); swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void checkNoDataLabel() {
        if (lstAdapter.getCount() <= 0)
            layoutNoData.setVisibility(View.VISIBLE);
        else
            layoutNoData.setVisibility(View.GONE);
    }

    private void sendNewMessage() {
        String message = edtNewMessage.getText().toString();
        // Only an exactly empty string is rejected; whitespace-only text is sent.
        if (message.equals("")) {
            showToast(getString(R.string.valid_msg_input_message), Toast.LENGTH_SHORT);
            return;
        }
        Utils.showKeyboard(getActivity(), false, edtNewMessage);
        progressDialog = showProgressDialog(progressDialog, getString(R.string.please_wait));

        RequestParams params = new RequestParams();
        // The sender's first name goes with each message along with the recipient id.
        params.put("uName", currentUser.getFirstName());
        params.put("touID", otherUser.getId());
        params.put("mText", message);

        RestClientUtils.post(getActivity(), getString(R.string.PATH_SEND_MESSAGE), params, true, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Log.d(getClass().getName(), "Send Messages Response:" + response.toString());
                dismissProgressDialog(progressDialog);

                // ------------- Add New Message to list
                try {
                    // Builds the local row from the server's echoed mText and mTime, not from the
                    // input, and marks it as sent by the current user with rFlag false. With an
                    // empty array, optJSONObject(0) returns null, the exception is swallowed,
                    // nothing is appended and the input text is kept.
                    String text = response.optJSONObject(0).optString("mText");
                    String time = response.optJSONObject(0).optString("mTime");
                    ChatMessage sentMessage = new ChatMessage();
                    sentMessage.setUID(currentUser.getId());
                    sentMessage.setTouID(otherUser.getId());
                    sentMessage.setmText(text);
                    sentMessage.setmTime(time);
                    sentMessage.setrFlag(false);
                    sentMessage.setMessageFrom(true);

                    lstAdapter.appendData(sentMessage);
                    edtNewMessage.setText("");
                    // The adapter count does not include the footer, so count - 1 is the newest
                    // message row, which sits just above the footer.
                    lstChats.setSelection(lstAdapter.getCount() - 1);
                } catch (Exception e) {

                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e(getClass().getName(), "Failed, code:" + statusCode + ", response:" + responseString);
                showToast(getString(R.string.server_error), Toast.LENGTH_SHORT);
                dismissProgressDialog(progressDialog);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject obj) {
                Log.e(getClass().getName(), "Failed, code:" + statusCode + ", response:" + obj);
                showToast(getString(R.string.server_error), Toast.LENGTH_SHORT);
                dismissProgressDialog(progressDialog);
            }
        });
    }

    /**
     * Nothing is sent until OK is pressed. A failed block request is only logged and no toast is
     * shown, so the user stays on the chat.
     */
    private void doBlockUser() {
        AlertDialog dlg = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                .setTitle(R.string.block_user)
                .setMessage(R.string.block_user_confirm)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        RequestParams params = new RequestParams();
                        params.put("buID", otherUser.getId());

                        RestClientUtils.post(getActivity(), getString(R.string.PATH_USER_BLOCK), params, true, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                                Log.d(getClass().getName(), "Block User Response:" + response.toString());

                                // The listener call and the back navigation run only while
                                // isActivityActive() holds, so a response that arrives after the
                                // user has left does not touch the fragment manager.
                                if (isActivityActive()) {
                                    mBlockListener.onUserBlocked(otherUser);
                                    getFragmentManager().popBackStack();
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
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).create();

        dlg.show();
    }

    @Override
    public void onClick(View v) {
        // The send button, the toolbar's left and right buttons and both avatars in the list rows
        // share this handler.
        switch (v.getId()) {
            case R.id.btnSendMessage:
                sendNewMessage();
                break;
            case R.id.btnLeft:
                getFragmentManager().popBackStack();
                break;
            case R.id.btnRight:
                doBlockUser();
                break;
            case R.id.imgOtherPhoto:
            // The avatar views must carry a User as their tag, and the host activity must be a
            // MainActivity, or these casts fail.
            case R.id.imgMePhoto:
                ((MainActivity)getActivity()).goToUserActivity((User)v.getTag());
                break;
        }
    }
}
