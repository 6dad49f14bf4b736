/*
 * Hosts the sticker store screen and hands the user's choice back to whoever started it, as an
 * activity result. onCreate reuses or creates the store fragment and gives it a listener that puts
 * the picked sticker or pack id into the result and finishes. onActivityResult offers each result
 * to login first, then to billing (forwarded to a details fragment), and then handles
 * sticker-selection results from child screens. onDestroy clears a details cache off the main
 * thread, except on configuration changes, and purges downloads only when the screen is really
 * finishing.
 */
package com.bralelio.appimage.content;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.billing.InAppBilling;
import com.bralelio.appimage.login.ActivityWrapper;
import com.bralelio.appimage.login.Auth;
import com.bralelio.appimage.tools.stickertool.Sticker;
import com.bralelio.appimage.utils.Downloader;

public class StoreActivity extends AppCompatActivity {

    /**
     * Result extras: the sticker goes in as an object and is read back as a Parcelable; the pack
     * is a plain id string.
     */
    public static final String STICKER_EXTRA = "sketch:ContentStoreActivity:sticker";
    public static final String STICKER_PACK_EXTRA = "sketch:ContentStoreActivity:stickerPack";
    /**
     * Boolean extra that is checked only when a returned result carries neither a sticker nor a
     * pack.
     */
    public static final String RELOAD_EXTRA = "sketch:ContentStoreActivity:reload";

    public static final int SELECT_STICKER_REQUEST = 66;

    private StoreFragment mStoreFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(5);
        setContentView(R.layout.store_activity);

        FragmentManager fragmentManager = getFragmentManager();
        // The tag must match the one used in the add transaction below, or a fragment restored
        // after recreation would not be found and a second one would be created.
        mStoreFragment = (StoreFragment) fragmentManager.findFragmentByTag("sketch:store:tag");

        if (mStoreFragment == null) {
            mStoreFragment = StoreFragment.newInstance(2, null);
        }

        // Set on every onCreate, including for a reused fragment, so the callbacks act on this
        // activity instance.
        mStoreFragment.setListener(new StoreFragment.StoreFragmentListener() {
            @Override
            public void onStickerSelected(Sticker sticker) {
                Intent data = new Intent();
                data.putExtra(STICKER_EXTRA, sticker);
                setResult(RESULT_OK, data);
                finish();
            }

            @Override
            public void onStickerPackSelected(String packId) {
                Intent data = new Intent();
                data.putExtra(STICKER_PACK_EXTRA, packId);
                setResult(RESULT_OK, data);
                finish();
            }
        });

        // Guards against adding a fragment the manager already restored.
        if (!mStoreFragment.isAdded()) {
            fragmentManager.beginTransaction().add(R.id.store_activity_container, mStoreFragment, "sketch:store:tag").commit();
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The mask limits the change to home-as-up, leaving the other display options as they
            // were.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
            actionBar.setElevation(0.0f);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Login gets the first chance at every result; if it consumes it, nothing below runs.
        if (Auth.onActivityResult(ActivityWrapper.of(this), requestCode, resultCode, data)) {
            return;
        } else if (InAppBilling.willHandleActivityResult(requestCode, resultCode, data)) {

            // No return here, so billing results still fall through to the request-code check
            // below.
            Fragment fragment = getFragmentManager().findFragmentByTag("sketch:details:tag");
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }

        if (requestCode == SELECT_STICKER_REQUEST && resultCode == RESULT_OK && data != null) {
            Parcelable sticker = data.getParcelableExtra(STICKER_EXTRA);
            String stickerPack = data.getStringExtra(STICKER_PACK_EXTRA);

            // A selection made in a child screen is passed up unchanged and closes this store as
            // well; otherwise a reload flag makes the store fragment refresh.
            if (sticker != null || stickerPack != null) {
                setResult(RESULT_OK, data);
                finish();
            } else if (data.getBooleanExtra(RELOAD_EXTRA, false)) {
                mStoreFragment.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Skipped on rotation so cached details survive recreation; the application context keeps
        // the background task from holding this activity.
        if (!isChangingConfigurations()) {
            RemoveDetailsCacheTask task = new RemoveDetailsCacheTask(getApplicationContext());
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Downloads are purged only when the user leaves, not when the system recreates the
        // activity.
        if (isFinishing()) {
            Downloader.getInstance(this).purge();
        }

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.sendActivityStart("ContentStore");
    }
}
