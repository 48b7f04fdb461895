/*
 * Puts the category picker fragment straight into the activity's content view on a fresh start.
 * After recreation the fragment manager restores it, so it is not added twice.
 */
package com.meltador.app.activities;

import android.os.Bundle;

import com.meltador.app.fragments.CategorySelectFragment;

/**
 * Hosts the activity picker; the fragment leaves through onBackPressed.
 */
public class SelectCategoriesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, CategorySelectFragment.newInstance(), "categories").commit();
        }
    }
}
