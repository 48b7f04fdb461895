package com.meltador.app.activities;

import android.os.Bundle;

import com.meltador.app.fragments.UserProfileFragment;

/**
 * Shows the profile of the user given under the "user" extra; with none, the caller's own profile
 * is loaded from the server.
 */
public class UserActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            UserProfileFragment fragment = UserProfileFragment.newInstance();
            Bundle bundle = new Bundle();
            bundle.putSerializable("user", getIntent().getSerializableExtra("user"));
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "user").commit();
        }
    }
}
