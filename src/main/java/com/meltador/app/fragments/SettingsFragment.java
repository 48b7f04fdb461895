/*
 * Shows the settings screen with the current user's profile photo and routes taps to sub-screens,
 * a profile view, a back action, or account deletion. onCreateView reads the current user, wires
 * the toolbar and the click listeners, then draws the photo. onClick is the single dispatcher for
 * every wired view and for toolbar taps. The terms, about and block-list screens are added on top
 * of the fragmentTabProfile container with a back-stack entry, so a later popBackStack removes
 * them again. Deleting the account asks for confirmation and posts to the server behind a progress
 * dialog. On success it clears the terms-agreed flag and logs out through MainActivity.
 */
package com.meltador.app.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.meltador.app.MeltaDorApp;
import com.meltador.app.R;
import com.meltador.app.activities.MainActivity;
import com.meltador.app.dialogs.CustomProgressDialog;
import com.meltador.app.models.User;
import com.meltador.app.preferences.AppPreference;
import com.meltador.app.utils.RestClientUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Read once in onCreateView; updateUIs and the photo tap both rely on it being set before they
	 * run.
	 */
	private User user;
	
	private ImageView imgPhoto;

	/**
	 * Shared between the confirm handler and the response callbacks: showProgressDialog returns
	 * the dialog that each callback later dismisses.
	 */
	private CustomProgressDialog progressDialog;

	public static SettingsFragment newInstance() {
		return new SettingsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View parent = inflater.inflate(R.layout.fragment_settings, container, false);

		// Must run before updateUIs, which reads the photo URL from this user.
		user = MeltaDorApp.getInstance().getCurrentUser(true);
		
		// The fragment itself is passed as the toolbar's listener, so toolbar taps arrive in
		// onClick.
		setupToolbar(parent, getString(R.string.settings), R.drawable.ic_back, 0, this);

		initView(parent);
		
		updateUIs();
		
		setGoogleAnalyticsScreen("Settings");
		
		return parent;
	}

	private void initView(View parent) {
		imgPhoto = (ImageView) parent.findViewById(R.id.imgPhoto);
		
		parent.findViewById(R.id.btnTermsOfService).setOnClickListener(this);
		parent.findViewById(R.id.btnAboutUs).setOnClickListener(this);
		parent.findViewById(R.id.btnBlockList).setOnClickListener(this);
		parent.findViewById(R.id.btnDeleteAccount).setOnClickListener(this);
		parent.findViewById(R.id.imgPhoto).setOnClickListener(this);
	}

	private void updateUIs() {
		ImageLoader.getInstance().displayImage(user.getPhoto(), imgPhoto, MeltaDorApp.getInstance().getDisplayProfileOptions());
	}
	
	private void goToTermsOfService() {
		TermsOfServiceFragment fragment = TermsOfServiceFragment.newInstance();
		// add rather than replace keeps this screen underneath, and addToBackStack(null) lets
		// popBackStack or the back key undo the add.
		getFragmentManager()
				.beginTransaction()
				.addToBackStack(null)
				.add(R.id.fragmentTabProfile, fragment, "termsofservice")
				.commit();
	}

	private void goToAboutUs() {
		AboutUsFragment fragment = AboutUsFragment.newInstance();
		getFragmentManager()
				.beginTransaction()
				.addToBackStack(null)
				.add(R.id.fragmentTabProfile, fragment, "aboutus")
				.commit();
	}

	private void goToBlockList() {
		BlockListFragment fragment = BlockListFragment.newInstance();
		getFragmentManager()
				.beginTransaction()
				.addToBackStack(null)
				.add(R.id.fragmentTabProfile, fragment, "blocklist")
				.commit();
	}

	private void doDeleteAccount() {
		// Nothing is sent until the user presses the positive button; the negative button only
		// cancels the dialog.
		AlertDialog dlg = new AlertDialog.Builder(getActivity(),
				R.style.AlertDialogCustom)
				.setTitle(R.string.delete_account)
				.setMessage(R.string.delete_account_confirm)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						
						progressDialog = showProgressDialog(progressDialog, getString(R.string.please_wait));
						
						// The JSONArray onSuccess overload is the handled success path, and both
						// onFailure overloads hide the progress dialog and show the same
						// server-error toast.
						RestClientUtils.post(getActivity(), getString(R.string.PATH_DELETE_ACCOUNT), null, true, new JsonHttpResponseHandler() {
					
							@Override
							public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
								dismissProgressDialog(progressDialog);
								Log.d(getClass().getName(), "Delete Account Response:" + response.toString());
								
								// Runs only after the server has answered with success, so the
								// flag stays set if the deletion fails.
								AppPreference.setTCAgreed(getActivity(), false);
							
								((MainActivity) getActivity()).logoutAndFinish(false);
							}
							
							@Override
							public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
								dismissProgressDialog(progressDialog);
								
								Log.e(getClass().getName(), "Failed, code:" + statusCode + ", response:" + responseString);

								showToast(getString(R.string.server_error), Toast.LENGTH_SHORT);
							}
							
							@Override
							public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
								dismissProgressDialog(progressDialog);
								
								Log.e(getClass().getName(), "Failed, code:" + statusCode + ", response:" + response);
								
								showToast(getString(R.string.server_error), Toast.LENGTH_SHORT);
							}
						});	
					}
				}).setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).create();
		dlg.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// This case and the other calls to MainActivity need the host activity to be a
		// MainActivity, or the cast throws.
		case R.id.imgPhoto:
			((MainActivity) getActivity()).goToUserActivity(user);
			break;
		case R.id.btnTermsOfService:
			goToTermsOfService();
			break;
		case R.id.btnAboutUs:
			goToAboutUs();
			break;
		case R.id.btnBlockList:
			goToBlockList();
			break;
		case R.id.btnDeleteAccount:
			doDeleteAccount();
			break;
		case R.id.btnLeft:
			// Undoes the last back-stack entry, removing this screen if it was itself added with
			// addToBackStack.
			getFragmentManager().popBackStack();
			break;
		default:
			break;
		}
	}
}
