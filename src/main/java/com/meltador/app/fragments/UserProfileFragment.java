/*
 * Shows one user's profile: a square pager of the main photo plus gallery images, then name, age,
 * distance, about text and activity tags. The user comes from the "user" argument; when that is
 * null, a progress bar shows and loadData fetches the profile. updateUIs runs once at creation and
 * again after a successful fetch, switching between the progress bar and the scroll view on
 * whether user is set. Activity tags the current user also has are drawn selected.
 */
package com.meltador.app.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.meltador.app.MeltaDorApp;
import com.meltador.app.R;
import com.meltador.app.adapters.UserPhotosPagerAdapter;
import com.meltador.app.models.User;
import com.meltador.app.utils.RestClientUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.viewpagerindicator.CirclePageIndicator;
import com.wefika.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserProfileFragment extends BaseFragment implements View.OnClickListener {

	private User user;
	
	/**
	 * Logged-in user, compared with the shown user for the distance text and for marking shared
	 * activities.
	 */
	private User currentUser;
	
	private ScrollView scrollView;
	private ProgressBar progressBar;
	
	private RelativeLayout layoutPhoto;
	private UserPhotosPagerAdapter mPagerAdapter;
	private ViewPager mPager;
	private CirclePageIndicator mIndicator;
	
	private TextView txtUserName;
	private TextView txtAge;
	private TextView txtDistance;
	private FlowLayout layoutActivities;
	private TextView txtAboutMe;
	
	/**
	 * Kept from onCreateView so updateUIs, including the call from the network callback, can
	 * inflate activity tags.
	 */
	private LayoutInflater inflater;

	public static UserProfileFragment newInstance() {
		return new UserProfileFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View parent = inflater.inflate(R.layout.fragment_user_profile, container, false);

		// getArguments() must be non-null here; a missing "user" key yields null, which triggers
		// the fetch below.
		user = (User) getArguments().getSerializable("user");
		currentUser = MeltaDorApp.getInstance().getCurrentUser(true);
		this.inflater = inflater;

		initView(parent);

		// Runs before loadData so the progress bar is already visible while the request is in
		// flight.
		updateUIs();
		
		if (user == null) {
			loadData();
		}
		
		setGoogleAnalyticsScreen("User Profile Details");
		
		return parent;
	}

	private void initView(View parent) {
		scrollView = (ScrollView) parent.findViewById(R.id.scrollView);
		progressBar = (ProgressBar) parent.findViewById(R.id.progressBar);

		layoutPhoto = (RelativeLayout) parent.findViewById(R.id.layoutPhoto);
		parent.findViewById(R.id.btnBack).setOnClickListener(this);
		
		// Setting both sides to the display width makes the photo area a square as wide as the
		// screen; the cast needs layoutPhoto to sit inside a LinearLayout.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutPhoto.getLayoutParams();
		params.width = displayWidth;
		params.height = displayWidth;
		layoutPhoto.setLayoutParams(params);
		
		mPager = (ViewPager) parent.findViewById(R.id.pager);
		mIndicator = (CirclePageIndicator) parent.findViewById(R.id.indicator);
		// The adapter must exist before updateUIs, which hands it the photo URLs through setData.
		setupViewPager();
		
		txtUserName = (TextView) parent.findViewById(R.id.txtUserName);
		txtAge = (TextView) parent.findViewById(R.id.txtAge);
		txtDistance = (TextView) parent.findViewById(R.id.txtDistance);
		txtAboutMe = (TextView) parent.findViewById(R.id.txtAboutMe);
		
		layoutActivities = (FlowLayout) parent.findViewById(R.id.layoutActivities);
	}
	
	private void loadData() {
		RestClientUtils.get(getActivity(), getString(R.string.PATH_USER_GETPROFILE), null, true, new JsonHttpResponseHandler() {
	
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				Log.d(getClass().getName(), "Get User Profile Response:" + response.toString());
				
				// Only the first element of the response array is used as the profile.
				user = new User(response.optJSONObject(0));
				
				// updateUIs hides the progress bar and shows the scroll view here, so onSuccess
				// does not do it itself.
				updateUIs();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// The scroll view stays hidden on failure, so only the toast tells the user what
				// happened.
				progressBar.setVisibility(View.GONE);
				
				Log.e(getClass().getName(), "Failed, code:" + statusCode + ", response:" + responseString);

				showToast(getString(R.string.server_error), Toast.LENGTH_SHORT);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
				progressBar.setVisibility(View.GONE);
				
				Log.e(getClass().getName(), "Failed, code:" + statusCode + ", response:" + response);
				
				showToast(getString(R.string.server_error), Toast.LENGTH_SHORT);
			}
		});	
	}
	
	private void setupViewPager() {
		mPagerAdapter = new UserPhotosPagerAdapter(getActivity());
		mPager.setAdapter(mPagerAdapter);
		mIndicator.setViewPager(mPager);
	}
	
	private void updateUIs() {
		if (user == null) {
			scrollView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}
		else {
			scrollView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			
			// The main photo is always page 0, followed by gallery URLs in list order; a photo
			// plus two gallery images gives three pages.
			List<String> dataList = new ArrayList<>();
			dataList.add(user.getPhoto());
			for (int i=0; i < user.getGalleryList().size(); i++) {
				dataList.add(user.getGalleryList().get(i).getUrl());
			}
			mPagerAdapter.setData(dataList);
			// The list always holds at least the main photo, so size 1 means a single page and the
			// indicator is hidden.
			if (dataList.size() <= 1) {
				mIndicator.setVisibility(View.GONE);
			}
	
			txtUserName.setText(user.getFirstName());
			txtAge.setText(user.getAge() + " ");
			// The second argument is true when the shown user is the logged-in user.
			txtDistance.setText(user.getDistanceString(getActivity(), user.getId().equals(currentUser.getId())));
			txtAboutMe.setText(user.getAbout());
			
			for (int i = 0; i < user.getCategoryList().size(); i++) {
				View viewActivity = inflater.inflate(R.layout.view_activity_item, layoutActivities, false);
				TextView txtActivity = (TextView) viewActivity.findViewById(R.id.txtActivity);
				txtActivity.setText(user.getCategoryList().get(i).getName());
				// Activities the current user shares are marked selected on their tag view.
				if (currentUser.hasCategory(user.getCategoryList().get(i))) {
					txtActivity.setSelected(true);
				}
				layoutActivities.addView(viewActivity);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			getActivity().onBackPressed();
			break;
		}
	}
}
