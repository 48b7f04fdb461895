/*
 * Feeds an expandable list. Each group is a name from groupList, and its children are the Category
 * list stored under that name in childMap. Group and child rows are inflated once and then reused.
 * Each child row's check mark is set from the Category's checked flag every time the row is bound,
 * so a changed flag shows once that row is bound again.
 */
package com.meltador.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.meltador.app.R;
import com.meltador.app.models.Category;

import java.util.HashMap;
import java.util.List;

/**
 * Activity groups (the map's keys, in the given order) with their activities as check rows that
 * mirror each Category's checked flag.
 */
public class CategoriesListAdapter extends BaseExpandableListAdapter {
	private LayoutInflater inflater;
	private List<String> groupList;
	/**
	 * Each name in groupList is used as a key here. A position picks the name in groupList first,
	 * then the entry in that name's list.
	 */
	private HashMap<String, List<Category>> childMap;

	public CategoriesListAdapter(Context _ctx, List<String> _groupList, HashMap<String, List<Category>> _childMap) {
		inflater = LayoutInflater.from(_ctx);
		groupList = _groupList;
		childMap = _childMap;
	}

	@Override
	public int getGroupCount() {
		return groupList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childMap.get(groupList.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childMap.get(groupList.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are the category ids, while group ids are just positions. hasStableIds returns
		// false, so the list does not rely on either staying fixed.
		return ((Category) getChild(groupPosition, childPosition)).getId();
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.view_category_group, parent, false);
		}
		((TextView) convertView.findViewById(R.id.txtCategoryGroup)).setText((String) getGroup(groupPosition));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.view_category_item, parent, false);
		}
		Category category = (Category) getChild(groupPosition, childPosition);
		CheckedTextView txtTitle = (CheckedTextView) convertView.findViewById(R.id.activity_list_item_title);
		txtTitle.setText(category.getName());
		// Set on every bind, because a reused row may still carry the check of the category it
		// showed before.
		txtTitle.setChecked(category.isChecked());
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
