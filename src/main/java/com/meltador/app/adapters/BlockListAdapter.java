/*
 * Backs a list of blocked users. The adapter holds its own list, and the data methods refill,
 * extend, clear or trim it, then call notifyDataSetChanged so the list view redraws. getView binds
 * one user per row and reuses inflated rows through a ViewHolder kept in the row's tag. Taps on
 * the photo or the unblock button go to one shared listener, which reads the tapped user from the
 * view's tag.
 */
package com.meltador.app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltador.app.MeltaDorApp;
import com.meltador.app.R;
import com.meltador.app.models.User;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressLint("InflateParams")
public class BlockListAdapter extends BaseAdapter {
	private Context ctx;
	private LayoutInflater inflater;
	/**
	 * Never null: it is created empty in the constructor and is only cleared or refilled after
	 * that, never replaced.
	 */
	private List<User> dataList;
	private OnClickListener onClickListener;
	private SimpleDateFormat dateFormatter;
	
	public BlockListAdapter(Context _ctx, LayoutInflater _inflater, OnClickListener _onClickListener) {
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
		// Ids are just positions, so they shift when a user before them is removed.
		return position;
	}

	/**
	 * Returns the live list, not a copy, so changes made through it show only after
	 * notifyDataSetChanged.
	 */
	public List<User> getListData() {
		return dataList;
	}
	
	public void setData(List<User> _dataList) {
		// The list is cleared before copying, so the adapter holds the caller's users but not the
		// caller's list object.
		dataList.clear();
		dataList.addAll(_dataList);
		notifyDataSetChanged();
	}

	public void appendData(Collection<User> _dataList) {
		dataList.addAll(_dataList);
		notifyDataSetChanged();
	}
	
	public void clearData() {
		// Skips the redraw when there is nothing to clear.
		if(!dataList.isEmpty()) {
			dataList.clear();
			notifyDataSetChanged();
		}
	}
	
	public void deleteData(User data) {
		// Removes the first user equal to data. If none matches, the list stays the same but the
		// view still refreshes.
		dataList.remove(data);
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means there is no row to recycle, so one is inflated and its child
		// views are looked up once and cached in the holder.
		if(convertView==null) {
			holder = new ViewHolder();
			
			convertView = inflater.inflate(R.layout.view_block_list_item, parent, false);			
			
			holder.txtUserName = (TextView)convertView.findViewById(R.id.txtUserName);			
			holder.imgPhoto = (ImageView)convertView.findViewById(R.id.imgPhoto);
			holder.btnUnblock = (Button)convertView.findViewById(R.id.btnUnblock);			
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		User data = dataList.get(position);
		ImageLoader.getInstance().displayImage(data.getPhoto(), holder.imgPhoto, MeltaDorApp.getInstance().getDisplayProfileOptions());
		holder.txtUserName.setText(data.getFirstName());
		
		// Tags are reset on every bind because a recycled row may still carry the user it showed
		// before.
		holder.imgPhoto.setTag(data);
		holder.imgPhoto.setOnClickListener(onClickListener);
		holder.btnUnblock.setTag(data);
		holder.btnUnblock.setOnClickListener(onClickListener);
		
		return convertView;
	}
	
	static class ViewHolder {
		TextView txtUserName;		
		Button btnUnblock;
		ImageView imgPhoto;
	}
}
