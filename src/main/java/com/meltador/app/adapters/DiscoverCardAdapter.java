/*
 * Feeds user cards to a discover view. Each card shows a square photo, name, age, distance,
 * activity count and the number of activities shared with the current user. The card width is
 * passed in once and used as both the width and the height of the photo when a card is first
 * inflated. The current user is read once at construction and compared with each shown user to
 * count shared activities. The data methods refill or trim the list and redraw through
 * notifyDataSetChanged.
 */
package com.meltador.app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltador.app.MeltaDorApp;
import com.meltador.app.R;
import com.meltador.app.models.User;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressLint("InflateParams")
public class DiscoverCardAdapter extends BaseAdapter {
	private Context ctx;
	private LayoutInflater inflater;
	private List<User> dataList;
	private OnClickListener onClickListener;
	private User currentUser;
	/**
	 * Card width, used as the photo's side length. It stays 0 until the constructor sets it.
	 */
	private int nCardWidth = 0;
	
	public DiscoverCardAdapter(Context _ctx, LayoutInflater _inflater, int _nCardWidth, OnClickListener _onClickListener) {
		dataList = new ArrayList<User>();
		ctx = _ctx;
		inflater = _inflater;
		onClickListener = _onClickListener;
		nCardWidth = _nCardWidth;
		
		// Fetched once here and reused for every card's shared-activity count.
		currentUser = MeltaDorApp.getInstance().getCurrentUser(true);
	}
	
	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int location) {
		return dataList.get(location);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public List<User> getListData() {
		return dataList;
	}
	
	public void setData(List<User> _dataList) {
		dataList.clear();
		dataList.addAll(_dataList);
		notifyDataSetChanged();
	}

	public void appendData(Collection<User> _dataList) {
		dataList.addAll(_dataList);
		notifyDataSetChanged();
	}
	
	public void clearData() {
		if(!dataList.isEmpty()) {
			dataList.clear();
			notifyDataSetChanged();
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView==null) {
			holder = new ViewHolder();
			
			convertView = inflater.inflate(R.layout.view_discover_card_item, parent, false);
			// The layout-params cast that follows needs the photo's parent in the card layout to
			// be a RelativeLayout.
			holder.imgPhoto = (ImageView)convertView.findViewById(R.id.imgPhoto);
			//set border square
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.imgPhoto.getLayoutParams();
	        // Both sides take nCardWidth, so a width of 300 gives a 300 by 300 photo. This runs
	        // only on inflation because a recycled card keeps its params.
	        params.width = nCardWidth;
	        params.height = nCardWidth;
	        holder.imgPhoto.setLayoutParams(params);
			holder.txtUserName = (TextView)convertView.findViewById(R.id.txtUserName);
			holder.txtAge = (TextView)convertView.findViewById(R.id.txtAge);
			holder.txtDistance = (TextView)convertView.findViewById(R.id.txtDistance);
			holder.txtActivities = (TextView)convertView.findViewById(R.id.txtActivities);
			holder.txtShared = (TextView)convertView.findViewById(R.id.txtShared);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		User data = dataList.get(position);
		ImageLoader.getInstance().displayImage(data.getPhoto(), holder.imgPhoto, MeltaDorApp.getInstance().getDisplayProfileOptions());
		holder.txtUserName.setText(data.getFirstName());
		// Numbers are turned into strings by concatenation, since a bare int passed to setText
		// would be read as a string resource id. An age of 27 shows as "27 ". The same ""
		// concatenation below turns the activity count and the size of
		// currentUser.getSharedActivities(data) into text.
		holder.txtAge.setText(data.getAge() + " ");
		holder.txtDistance.setText(data.getDistanceString(ctx, false) + " ");
		//activities
		holder.txtActivities.setText(data.getCategoryCount() + "");
		//share
		holder.txtShared.setText(currentUser.getSharedActivities(data).size() + "");
		
		return convertView;
	}
	
	static class ViewHolder {
		TextView txtUserName;
		TextView txtAge;
		TextView txtDistance;
		TextView txtActivities;
		TextView txtShared;
		ImageView imgPhoto;
	}
}
