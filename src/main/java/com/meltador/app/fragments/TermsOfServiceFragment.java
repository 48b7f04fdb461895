/*
 * Shows the terms of service from a bundled HTML asset in a WebView, with a toolbar whose back
 * button pops this fragment off the back stack.
 */
package com.meltador.app.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.meltador.app.R;
import com.meltador.app.listeners.PageSelectedListener;

public class TermsOfServiceFragment extends BaseFragment implements PageSelectedListener, View.OnClickListener {
	
	private WebView webView;
	
	public static TermsOfServiceFragment newInstance() {
		return new TermsOfServiceFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View parent = inflater.inflate(R.layout.fragment_terms_of_service, container, false);
		
		setupToolbar(parent, getString(R.string.terms_of_service), R.drawable.ic_back, 0, this);

		initView(parent);
		
		return parent;
	}
	
	private void initView(View parent) {
		webView = (WebView) parent.findViewById(R.id.webView);
		// Loads from the app's assets folder, so the page appears without a network request.
		webView.loadUrl("file:///android_asset/terms.html");
	}
	
	@Override
	public void onPageSelected() {
		// Only logs when the page is selected; no state changes.
		Log.i(getClass().getName(), "Discover Page Selected");
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnLeft:
			// Undoes the add that SettingsFragment recorded with addToBackStack.
			getFragmentManager().popBackStack();
			break;
		}
	}
}
