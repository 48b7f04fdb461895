/*
 * Lets the user choose categories from an expandable list grouped by the keys of
 * GlobalConstant.getCategoryData(), ticking at first whichever ones the current user has. Ticks
 * are stored on the Category objects themselves, so the list view and the save step read the same
 * state. Saving posts every checked category. On success it sets the filter-changed preference,
 * calls delete on the category handler, inserts each checked category and leaves the screen. Only
 * one group stays open at a time, tracked in lastExpandedPosition.
 */
package com.meltador.app.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;

import com.meltador.app.MeltaDorApp;
import com.meltador.app.R;
import com.meltador.app.adapters.CategoriesListAdapter;
import com.meltador.app.dialogs.CustomProgressDialog;
import com.meltador.app.globals.GlobalConstant;
import com.meltador.app.models.Category;
import com.meltador.app.models.User;
import com.meltador.app.preferences.AppPreference;
import com.meltador.app.utils.RestClientUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class CategorySelectFragment extends BaseFragment implements View.OnClickListener {
    private CustomProgressDialog progressDialog;

    private ExpandableListView lstActivities;
    private CategoriesListAdapter lstAdapter;
    /**
     * Maps each group name to its categories. categoryList copies the key order once, and that
     * order gives the group indices used by the adapter and by both loops over the groups.
     */
    private HashMap<String, List<Category>> expandableList;
    private List<String> categoryList;
    /**
     * A value of -1 means no group has been expanded yet, so the first expansion collapses
     * nothing.
     */
    private int lastExpandedPosition = -1;

    public static CategorySelectFragment newInstance() {
        return new CategorySelectFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.fragment_select_categories, container, false);

        setupToolbar(parent, getString(R.string.activities), R.drawable.ic_back, R.drawable.ic_save, this);
        initView(parent);
        updateUIs();
        setGoogleAnalyticsScreen("Activity Select");
        return parent;
    }
    private void initView(View parent) {
        lstActivities = (ExpandableListView) parent.findViewById(R.id.lstActivities);
        lstActivities.setGroupIndicator(null);
        lstActivities.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Expanding a different group collapses the previously open one. Expanding the
                // same index again skips the collapse.
                if (lastExpandedPosition != -1
                        && groupPosition != lastExpandedPosition) {
                    lstActivities.collapseGroup(lastExpandedPosition);
                }
                lastExpandedPosition = groupPosition;
                // The scroll is posted so it runs after the current expand callback has finished.
                lstActivities.post(new Runnable() {
                    @Override
                    public void run() {
                        // Because every other group has just been collapsed, the group index
                        // equals its flat row, so group 3 scrolls to row 3 at the top over 100 ms.
                        lstActivities.smoothScrollToPositionFromTop(lastExpandedPosition, 0, 100);
                    }
                });
            }
        });
        lstActivities.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                Category touchItem = (Category) lstAdapter.getChild(groupPosition,
                        childPosition);

                CheckedTextView activitiesNameTextView = (CheckedTextView) v
                        .findViewById(R.id.activity_list_item_title);
                // The model flag is toggled first because updateCategories reads it, and the
                // checked view is then set to match. Returning false leaves the click to the
                // list's default handling.
                touchItem.setChecked(!touchItem.isChecked());
                activitiesNameTextView.setChecked(touchItem.isChecked());
                return false;
            }
        });
    }
    private void updateUIs() {
        User currentUser = MeltaDorApp.getInstance().getCurrentUser(true);
        expandableList = GlobalConstant.getCategoryData();
        categoryList = new ArrayList<>(expandableList.keySet());
        for (int i = 0; i < categoryList.size(); i++) {
            List<Category> activityList = expandableList.get(categoryList.get(i));
            for (int j = 0; j < activityList.size(); j++) {
                Category category = activityList.get(j);
                // Each category's tick is set both ways, true or false, from whether the current
                // user has it.
                category.setChecked(currentUser.hasCategory(category));
            }
        }

        lstAdapter = new CategoriesListAdapter(getActivity(), categoryList, expandableList);
        lstActivities.setAdapter(lstAdapter);
    }
    /**
     * Each checked category adds a numbered pair of parameters, and cCount carries the total. With
     * two checked, for example, it sends category0, categoryID0, category1, categoryID1 and
     * cCount=2; with none checked only cCount=0 is sent.
     */
    private void updateCategories() {
        RequestParams params = new RequestParams();
        int nCount = 0;
        final List<Category> checkedList = new ArrayList<Category>();
        for (int i = 0; i < categoryList.size(); i++) {
            List<Category> activityList = expandableList.get(categoryList.get(i));
            for (int j = 0; j < activityList.size(); j++) {
                Category category = activityList.get(j);
                if (category.isChecked()) {
                    params.put("category" + nCount, category.getName());
                    params.put("categoryID" + nCount, category.getId());
                    nCount++;
                    checkedList.add(category);
                }
            }
        }
        params.put("cCount", nCount);
        // The dialog appears only after the parameters are built, and it is reused through the
        // progressDialog field.
        progressDialog = showProgressDialog(progressDialog, getString(R.string.please_wait));
        RestClientUtils.post(getActivity(), getString(R.string.PATH_CHANGE_CATEGORY), params, true, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Log.d(getClass().getName(), "Change category Response:" + response.toString());
                dismissProgressDialog(progressDialog);
                // The reply's content is not inspected, so any successful JSON array counts as
                // saved.
                AppPreference.setFilterChanged(getActivity(), true);
                // delete runs with both arguments null before checkedList is inserted one item at
                // a time in group order.
                categoryDataHandler.delete(null, null);
                for(int i=0; i<checkedList.size(); i++) {
                    categoryDataHandler.insert(checkedList.get(i));
                }
                // Leaves the screen only after a successful save. On either failure the dialog
                // closes with no toast, and the screen stays open with its ticks kept.
                getActivity().onBackPressed();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                dismissProgressDialog(progressDialog);
                Log.e(getClass().getName(), "Failed, code:" + statusCode + ", response:" + responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                dismissProgressDialog(progressDialog);
                Log.e(getClass().getName(), "Failed, code:" + statusCode + ", response:" + errorResponse);
            }
        });
    }
    /**
     * btnLeft goes back without saving anything, and btnRight starts the save.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLeft:
                getActivity().onBackPressed();
                break;
            case R.id.btnRight:
                updateCategories();
                break;
            default:
                break;
        }
    }
}
