/*
 * Shows the about page in a WebView, reusing the terms-of-service layout, under a toolbar whose
 * left button goes back. Analytics records the screen each time the view is created.
 */
package com.meltador.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.meltador.app.R;
import com.meltador.app.globals.GlobalConstant;

/**
 * Shows the about page (GlobalConstant.URL_ABOUT_US). The toolbar back button pops it off the back
 * stack.
 */
public class AboutUsFragment extends BaseFragment implements View.OnClickListener {

	private WebView webView;

	public static AboutUsFragment newInstance() {
		return new AboutUsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parent = inflater.inflate(R.layout.fragment_terms_of_service, container, false);

		// This fragment is passed as the click listener, so the back icon's clicks reach onClick
		// below.
		setupToolbar(parent, getString(R.string.about_us), R.drawable.ic_back, 0, this);

		webView = (WebView) parent.findViewById(R.id.webView);
		webView.loadUrl(GlobalConstant.URL_ABOUT_US);

		setGoogleAnalyticsScreen("About Us");
		return parent;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLeft:
			// Pops the back stack of the manager this fragment was added to, which returns to the
			// screen below.
			getFragmentManager().popBackStack();
			break;
		}
	}
}
