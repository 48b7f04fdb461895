/*
 * Shows a one-to-one conversation as a list of messages, each drawn on either the other user's
 * side or the current user's side. Both users are fixed at construction, so row photos come from
 * these two objects rather than from each message. Messages are replaced, appended in bulk or
 * added one at a time, and the changes redraw through notifyDataSetChanged. getView recycles rows
 * through a ViewHolder and tags each photo view with its user, so the shared click listener can
 * tell whose photo was tapped.
 */
package com.meltador.app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltador.app.MeltaDorApp;
import com.meltador.app.R;
import de.hdodenhof.circleimageview.CircleImageView;
import com.meltador.app.models.ChatMessage;
import com.meltador.app.models.User;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressLint("InflateParams")
public class ChatListAdapter extends BaseAdapter {
	private Context ctx;
	private LayoutInflater inflater;
	private List<ChatMessage> dataList;
	private OnClickListener onClickListener;
	/**
	 * The conversation partner, whose photo fills every row where the message is not from the
	 * current user.
	 */
	private User otherUser;
	private User currentUser;
	
	public ChatListAdapter(Context _ctx, LayoutInflater _inflater, User _otherUser, User _currentUser, OnClickListener _onClickListener) {
		ctx = _ctx;
		inflater = _inflater;
		dataList = new ArrayList<ChatMessage>();
		onClickListener = _onClickListener;
		otherUser = _otherUser;
		currentUser = _currentUser;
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
		// Positions serve as ids, so an item's id changes when setData replaces the messages.
		return position;
	}

	public List<ChatMessage> getListData() {
		return dataList;
	}
	
	public void setData(List<ChatMessage> _dataList) {
		dataList.clear();
		dataList.addAll(_dataList);
		notifyDataSetChanged();
	}

	public void appendData(Collection<ChatMessage> _dataList) {
		dataList.addAll(_dataList);
		notifyDataSetChanged();
	}
	
	/**
	 * Adds a single message at the end with one redraw, without copying a collection.
	 */
	public void appendData(ChatMessage _message) {
		dataList.add(_message);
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
		// Every row layout holds both sides, so all eight child views are looked up once on
		// inflation and cached in the holder.
		if(convertView==null) {
			holder = new ViewHolder();
			
			convertView = inflater.inflate(R.layout.view_chat_list_item, parent, false);			
			
			holder.layoutOther = (LinearLayout)convertView.findViewById(R.id.layoutOther);			
			holder.imgOtherPhoto = (CircleImageView)convertView.findViewById(R.id.imgOtherPhoto);
			holder.txtOtherMessage = (TextView)convertView.findViewById(R.id.txtOtherMessage);
			holder.txtOtherTime = (TextView)convertView.findViewById(R.id.txtOtherTime);
			
			holder.layoutMe = (LinearLayout)convertView.findViewById(R.id.layoutMe);			
			holder.imgMePhoto = (CircleImageView)convertView.findViewById(R.id.imgMePhoto);
			holder.txtMeMessage = (TextView)convertView.findViewById(R.id.txtMeMessage);
			holder.txtMeTime = (TextView)convertView.findViewById(R.id.txtMeTime);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		ChatMessage data = dataList.get(position);
		// When isMessageFrom is false the message goes on the other user's side, and when it is
		// true it goes on the current user's side.
		if(!data.isMessageFrom()) {
			// Both visibilities are set on every bind, since a recycled row may still show the
			// opposite side from its last message.
			holder.layoutOther.setVisibility(View.VISIBLE);
			holder.layoutMe.setVisibility(View.GONE);
			ImageLoader.getInstance().displayImage(otherUser.getPhoto(), holder.imgOtherPhoto, MeltaDorApp.getInstance().getDisplayProfileOptions());
			holder.txtOtherMessage.setText(data.getmText());
			holder.txtOtherTime.setText(data.getMessageTime());
		} else {
			holder.layoutMe.setVisibility(View.VISIBLE);
			holder.layoutOther.setVisibility(View.GONE);
			ImageLoader.getInstance().displayImage(currentUser.getPhoto(), holder.imgMePhoto, MeltaDorApp.getInstance().getDisplayProfileOptions());
			holder.txtMeMessage.setText(data.getmText());
			holder.txtMeTime.setText(data.getMessageTime());
		}
		// Tags and listeners go on both photos whether or not they are visible, so a photo view
		// always refers to the same user.
		holder.imgOtherPhoto.setTag(otherUser);
		holder.imgOtherPhoto.setOnClickListener(onClickListener);
		holder.imgMePhoto.setTag(currentUser);
		holder.imgMePhoto.setOnClickListener(onClickListener);
		
		return convertView;
	}
	
	static class ViewHolder {
		LinearLayout layoutOther;
		CircleImageView imgOtherPhoto;
		TextView txtOtherMessage;
		TextView txtOtherTime;
		
		LinearLayout layoutMe;
		CircleImageView imgMePhoto;
		TextView txtMeMessage;
		TextView txtMeTime;
	}
}
