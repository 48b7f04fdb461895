/*
 * Lists the user's mates, showing each one's photo, name and connection time, plus a message line
 * when one is flagged. The data methods copy, append, clear or remove users and redraw through
 * notifyDataSetChanged. getView binds rows reused through a ViewHolder and passes photo taps to a
 * shared listener, which reads the tapped user from the photo's tag.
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
import android.widget.TextView;

import com.meltador.app.MeltaDorApp;
import com.meltador.app.R;
import com.meltador.app.models.User;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressLint("InflateParams")
public class MateListAdapter extends BaseAdapter {
	private Context ctx;
	private LayoutInflater inflater;
	private List<User> dataList;
	private OnClickListener onClickListener;
	
	public MateListAdapter(Context _ctx, LayoutInflater _inflater, OnClickListener _onClickListener) {
		ctx = _ctx;
		inflater = _inflater;
		dataList = new ArrayList<User>();
		onClickListener = _onClickListener;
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
		// Positions serve as ids, so removeData shifts the ids of every later mate.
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
	
	/**
	 * Nothing happens on an empty list. Otherwise the first equal user is removed, and the view
	 * refreshes even if none matched.
	 */
	public void removeData(User user) {
		if(!dataList.isEmpty()) {
			dataList.remove(user);
			notifyDataSetChanged();
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// On first use of a row, it is inflated and its child views are cached in the holder for
		// later rebinding.
		if(convertView==null) {
			holder = new ViewHolder();
			
			convertView = inflater.inflate(R.layout.view_mate_list_item, parent, false);
			holder.imgPhoto = (ImageView)convertView.findViewById(R.id.imgPhoto);
			holder.txtUserName = (TextView)convertView.findViewById(R.id.txtUserName);
			holder.txtConnectTime = (TextView)convertView.findViewById(R.id.txtConnectTime);
			holder.txtLastMessage = (TextView)convertView.findViewById(R.id.txtLastMessage);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		User data = dataList.get(position);
		ImageLoader.getInstance().displayImage(data.getPhoto(), holder.imgPhoto, MeltaDorApp.getInstance().getDisplayProfileOptions());
		holder.txtUserName.setText(data.getFirstName());
		holder.txtConnectTime.setText(data.getConnectedTimeString(ctx));
		// Hidden first so a recycled row never keeps the previous mate's message.
		holder.txtLastMessage.setVisibility(View.GONE);
		// Shown only when getMessageCheck is positive: a value of 0 keeps the line hidden, and 1
		// shows the text from getMessage.
		if(data.getMessageCheck() > 0) {
			holder.txtLastMessage.setVisibility(View.VISIBLE);
			holder.txtLastMessage.setText(data.getMessage());
		}
		
		// The tag is rebound on every call so the shared listener gets the mate now in this row,
		// not one from an earlier bind.
		holder.imgPhoto.setTag(data);
		holder.imgPhoto.setOnClickListener(onClickListener);
		
		return convertView;
	}
	
	static class ViewHolder {
		TextView txtUserName;
		TextView txtConnectTime;
		TextView txtLastMessage;
		ImageView imgPhoto;
	}
}
