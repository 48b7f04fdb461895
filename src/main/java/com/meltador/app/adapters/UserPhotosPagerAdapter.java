/*
 * Shows a list of photo URLs as pages. setData copies the list and notifies the pager.
 * instantiateItem builds an ImageView for a page and starts the image loader on it, and
 * destroyItem removes it. Each page object is its own view, so isViewFromObject is a plain
 * identity check.
 */
package com.meltador.app.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.meltador.app.MeltaDorApp;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * One page per photo URL, each an ImageView filled by the image loader.
 */
public class UserPhotosPagerAdapter extends PagerAdapter {
	private Context ctx;
	private List<String> dataList = new ArrayList<String>();

	public UserPhotosPagerAdapter(Context _ctx) {
		ctx = _ctx;
	}

	public void setData(List<String> _dataList) {
		// A copy, so later changes to the caller's list don't alter the pages until setData is
		// called again.
		dataList = new ArrayList<String>(_dataList);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * Pages are rebuilt after setData, since any of them may show another photo.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(ctx);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The image loader works asynchronously: the view is added at once and filled when the
		// image arrives.
		ImageLoader.getInstance().displayImage(dataList.get(position), imageView, MeltaDorApp.getInstance().getDisplayProfileOptions());
		container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
