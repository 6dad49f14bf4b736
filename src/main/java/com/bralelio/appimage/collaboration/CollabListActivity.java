package com.bralelio.appimage.collaboration;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Lists the collaborations of the user given by the user_id extra, in a CollabListFragment placed
 * in the content view.
 */
public class CollabListActivity extends AppCompatActivity {
    public static final String EXTRA_USER_ID = "user_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // After recreation the fragment manager has already restored the fragment under its tag.
        if (getFragmentManager().findFragmentByTag(CollabListFragment.TAG) == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content,
                            CollabListFragment.newInstance(getIntent().getStringExtra(EXTRA_USER_ID)),
                            CollabListFragment.TAG)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
