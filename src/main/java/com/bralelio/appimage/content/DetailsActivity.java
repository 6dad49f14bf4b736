/*
 * Shows one category in a DetailsFragment placed over the content view and reports the user's
 * choice back to the caller as a result intent. A DataFragment is added first for billing and
 * shared data. Both fragments are found by tag, so a recreated activity reuses them instead of
 * adding duplicates. Connectivity changes are forwarded to the details fragment between onStart
 * and onStop. Auth and billing activity results are routed before the default handling.
 */
package com.bralelio.appimage.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.WindowManager;

import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.billing.InAppBilling;
import com.bralelio.appimage.login.ActivityWrapper;
import com.bralelio.appimage.login.Auth;
import com.bralelio.appimage.tools.stickertool.Category;
import com.bralelio.appimage.tools.stickertool.Sticker;
import com.bralelio.appimage.utils.Network;

/**
 * Details activity.
 */
public class DetailsActivity extends AppCompatActivity {

    /** Category extra */
    public static final String CATEGORY_EXTRA = "sketch:ContentDetailsActivity:category";

    /** Hide start using extra */
    public static final String HIDE_START_USING_EXTRA = "sketch:ContentDetailsActivity:hide_start_using";

    /** Force use category extra */
    public static final String FORCE_USE_CATEGORY_EXTRA = "sketch:ContentDetailsActivity:forceUseCategory";

    /** From Editor extra */
    public static final String FROM_EDITOR_EXTRA = "sketch:ContentDetailsActivity:from_editor";

    /** Whether the activity was opened from the editor */
    private boolean mFromEditor;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opened from editor: go fullscreen
        mFromEditor = getIntent().getBooleanExtra(FROM_EDITOR_EXTRA, false);
        // When opened from the editor, the window goes fullscreen, and up navigation later skips
        // the parent activity.
        if (mFromEditor) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Get Category from the caller
        Category category = getIntent().getParcelableExtra(CATEGORY_EXTRA);
        // Without a category there is nothing to show, so the activity finishes at once.
        if (category != null) {
            // Create the data fragment in background for billing support & view update
            DataFragment dataFragment = (DataFragment) getFragmentManager().findFragmentByTag(DataFragment.TAG);
            // setRetainInstance(true) keeps this fragment instance, with its billing connection
            // and executor, across configuration changes.
            if (dataFragment == null) {
                dataFragment = DataFragment.newInstance();
                dataFragment.setRetainInstance(true);
                getFragmentManager().beginTransaction().add(dataFragment, DataFragment.TAG).commit();
            }

            // Prepare the details fragment, keep it always active
            DetailsFragment fragment = (DetailsFragment) getFragmentManager().findFragmentByTag("sketch:details:tag");

            // A fragment found by tag already carries its original arguments, so it is only built
            // and added when absent.
            if (fragment == null) {
                boolean hideStartUsing = getIntent().getBooleanExtra(HIDE_START_USING_EXTRA, false);
                fragment = DetailsFragment.newInstance(category, hideStartUsing, DetailsFragment.Mode.FULL);

                // Attach the fragment
                getFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, "sketch:details:tag")
                    .commit();
            }

            // Set on every onCreate, including when the fragment was found by tag, so callbacks
            // reach this activity instance and not a destroyed one.
            fragment.setContentStateChangedListener(new DetailsFragment.OnContentStateChangedListener() {
                @Override
                public void onContentDeleted() {
                    finish();
                }

                @Override
                public void onContentSelected(Sticker sticker) {
                    // Return result to the caller
                    final Intent intent = new Intent();
                    intent.putExtra("sketch:ContentStoreActivity:sticker", sticker);
                    setResult(RESULT_OK, intent);
                    finish();
                }

                // Marks the result as needing a reload but does not finish, so the user stays on
                // the details screen; a later setResult overwrites this intent.
                @Override
                public void onContentPurchaseStateChanged(Category category) {
                    // Return result to the caller
                    final Intent intent = new Intent();
                    intent.putExtra("sketch:ContentStoreActivity:reload", true);
                    setResult(RESULT_OK, intent);
                }

                @Override
                public void onContentCategorySelected(Category category) {
                    // Return result to the caller
                    final Intent intent = new Intent();
                    // Only the category id is returned, not the parcelled category.
                    intent.putExtra("sketch:ContentStoreActivity:stickerPack", category.getId());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });

        } else {
            // No Category just kill the activity
            finish();
        }
    }


    @Override
    protected void onStart() {
        // Registration here is paired with unregistration in onStop, so the receiver is active
        // only while the activity is visible.
        super.onStart();
        // Analytics...
        Analytics.sendActivityStart("ContentDetails");
        // Listen to network connection changes
        registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }


    @Override
    public void onStop() {
        super.onStop();
        // Stop listening
        unregisterReceiver(mNetworkReceiver);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation. From the editor it just finishes; otherwise REORDER_TO_FRONT brings an
        // existing parent activity forward instead of stacking a new copy.
        if (item.getItemId() == android.R.id.home) {
            // From Editor? Do not use parent activity intent
            if (!mFromEditor) {
                Intent upIntent = getParentActivityIntent();
                if (upIntent != null) {
                    upIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(upIntent);
                }
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Auth gets the first chance at every result; if it consumes it, nothing else runs.
        if (Auth.onActivityResult(ActivityWrapper.of(this), requestCode, resultCode, data)) {
            return;
        }

        // Billing results are forwarded to the details fragment explicitly. All other results fall
        // through to the default handling.
        if (InAppBilling.willHandleActivityResult(requestCode, resultCode, data)) {
            DetailsFragment f = (DetailsFragment) getFragmentManager().findFragmentByTag("sketch:details:tag");
            if (f != null) {
                f.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Sends each connectivity broadcast to the details fragment with the current availability from
     * Network.isAvailable, and does nothing when the fragment is not attached.
     */
    private final BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DetailsFragment f = (DetailsFragment) getFragmentManager().findFragmentByTag("sketch:details:tag");
                    if (f != null) {
                        f.onNetworkConnectionStateUpdated(Network.isAvailable(context));
                    }
                }
            });
        }
    };

}
