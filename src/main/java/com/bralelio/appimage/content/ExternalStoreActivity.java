/*
 * Lets another app pick a sticker or a sticker pack from the store and returns the choice as a
 * result. The store UI is shown only when the activity was started for a result and
 * ExternalStoreProvider.checkAccess accepts the calling package; any other launch finishes at
 * once. A chosen sticker comes back as a provider URI with read permission plus its category id,
 * and a chosen pack comes back as its id alone. Picks made in a child activity and returned
 * through onActivityResult take the same two paths.
 */
package com.bralelio.appimage.content;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.billing.InAppBilling;
import com.bralelio.appimage.login.ActivityWrapper;
import com.bralelio.appimage.login.Auth;
import com.bralelio.appimage.tools.stickertool.Sticker;
import com.bralelio.appimage.utils.Downloader;
import com.bralelio.appimage.utils.StringUtils;

/**
 * External Sticker Store activity.
 */
public class ExternalStoreActivity extends AppCompatActivity {

    /** Intent action to show content into the App */
    public static final String SHOW_CONTENT = "com.bralelio.appimage.action.SHOW_CONTENT";

    public static final String EXTRA_MODE = "com.bralelio.appimage.extra.MODE";

    // Sticker picker extras
    public static final String MODE_PICKER = "sticker_picker_mode";
    public static final String MODE_PACKAGES = "package_selection_mode";
    public static final String EXTRA_PACKAGE_ID = "com.bralelio.appimage.extra.PACKAGE_ID";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The indeterminate-progress feature must be requested before setContentView.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.store_activity);

        // Get FragmentManager.
        FragmentManager fm = getFragmentManager();
        // Validate authorization to use Stickers data
        ComponentName component = getCallingActivity();
        // getCallingActivity is null unless the activity was started for a result, so plain
        // launches are refused here as well.
        if ((component != null) && ExternalStoreProvider.checkAccess(this, component.getPackageName())) {
            // Analytics...
            Analytics.sendEvent("sticker_picker_start", component.getPackageName());

            StoreFragment fragment = (StoreFragment) fm.findFragmentByTag("sketch:store:tag");
            if (fragment == null) {
                // Create the fragment based on extras
                final String mode = getIntent().getStringExtra(EXTRA_MODE);
                // MODE_PACKAGES creates the store fragment with 2; any other or missing mode uses
                // 7.
                fragment = StoreFragment.newInstance(MODE_PACKAGES.equals(mode) ? 2 : 7);
            }

            // The listener is set on both a new fragment and one found by tag, so selections
            // always reach this activity instance.
            fragment.setListener(new StoreFragment.StoreFragmentListener() {
                @Override
                public void onStickerSelected(Sticker sticker) {
                    // Return result to the caller
                    handleStickerSelected(sticker);
                }

                @Override
                public void onStickerPackSelected(String packageName) {
                    // Return result to the caller
                    handlePackageSelected(packageName);
                }
            });

            // Add fragment
            if (!fragment.isAdded()) {
                fm.beginTransaction().add(R.id.store_activity_container, fragment, "sketch:store:tag").commit();
            }

            // Enable Custom Action bar
            Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(tb);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
                actionBar.setElevation(0);
            }
        } else {
            Log.w("Sketch", "Access to external content stopped, needs proper signature");
            finish();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Auth.onActivityResult(ActivityWrapper.of(this), requestCode, resultCode, data)) {
            return;
        }

        // Billing results go to the details fragment when one is attached. The sticker-request
        // check below still runs afterwards.
        if (InAppBilling.willHandleActivityResult(requestCode, resultCode, data)) {
            Fragment f = getFragmentManager().findFragmentByTag("sketch:details:tag");
            if (f != null) {
                f.onActivityResult(requestCode, resultCode, data);
            }
        }

        // Handles a pick made in the child store screen. A sticker wins over a pack id; if neither
        // is present, this activity stays open.
        if ((requestCode == StoreActivity.SELECT_STICKER_REQUEST) && (resultCode == RESULT_OK) && (data != null)) {
            final Sticker sticker = data.getParcelableExtra("sketch:ContentStoreActivity:sticker");
            if (sticker != null) {
                handleStickerSelected(sticker);
            } else {
                final String sticketPackId = data.getStringExtra("sketch:ContentStoreActivity:stickerPack");
                if (StringUtils.isNotEmpty(sticketPackId)) {
                    handlePackageSelected(sticketPackId);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    private void handleStickerSelected(Sticker sticker) {
        // The caller gets read access to the sticker URI, and the persistable flag lets it keep
        // that grant.
        final Uri stickerUri = ExternalStoreProvider.createUri(sticker);

        final Intent intent = new Intent();
        intent.setData(stickerUri);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.putExtra(EXTRA_PACKAGE_ID, sticker.getCategoryId());

        setResult(RESULT_OK, intent);
        finish();
    }


    /**
     * Returns only the pack id, without a URI or permission flags.
     */
    private void handlePackageSelected(String packageId) {
        final Intent intent = new Intent();
        intent.putExtra(EXTRA_PACKAGE_ID, packageId);

        setResult(RESULT_OK, intent);
        finish();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onDestroy() {
        // A configuration change keeps the cache; it is cleared only when the activity is not
        // being recreated.
        if (!isChangingConfigurations()) {
            // Delete cache downloaded content
            new RemoveDetailsCacheTask(getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Cancel only if fully finishing
        if (isFinishing()) {
            // Pending downloads are purged only when the activity is really finishing, not when
            // the system destroys it for other reasons.
            final Downloader downloader = Downloader.getInstance(this);
            downloader.purge();
        }
        super.onDestroy();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Analytics...
        Analytics.sendActivityStart("ContentStoreExternal");
    }

}
