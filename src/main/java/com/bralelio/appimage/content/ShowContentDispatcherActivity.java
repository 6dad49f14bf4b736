package com.bralelio.appimage.content;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.bralelio.appimage.R;
import com.bralelio.appimage.SketchEditorActivity;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.tools.stickertool.Category;
import com.bralelio.appimage.tools.stickertool.Sticker;
import com.bralelio.appimage.tools.stickertool.StickerManager;

import java.util.List;

/**
 * This activity handles the ACTION_VIEW intent from other applications
 * and shows the details of the requested sticker pack.
 *
 * Intent example:
 * Intent.ACTION_VIEW,
 * Intent.setData(Uri.parse("sketch://content/starwars"))
 *
 * + "sketch" - the URL scheme
 * + "content" - the domain type
 * + the sticker pack id
 */
public class ShowContentDispatcherActivity extends Activity {

    /**
     * Internal action whose extra already holds a Category, so URL validation and lookup are
     * skipped.
     */
    public static final String ACTION_SHOW_BUNDLED_PACK =
            "com.bralelio.appimage.content.ShowContentDispatcherActivity.SHOW_BUNDLED_PACK";
    public static final String EXTRA_BUNDLED_CATEGORY =
            "sketch:ShowContentDispatcherActivity:category";

    /**
     * The sketch URL scheme which must be used in the intent in order for this activity
     * to accept the intent.
     */
    private static final String SKETCH_SCHEME = "sketch";

    /**
     * This is the domain for all content that is requested via the public API.
     */
    private static final String CONTENT_HOST = "content";

    /**
     * Ties DetailsActivity's result to onActivityResult; both launch paths use it.
     */
    private static final int DOWNLOAD_STICKER_PACK_REQUEST = 22;

    private final Handler mHandler = new Handler();

    /**
     * Posted with a delay so fast lookups never flash a dialog; cancelling the dialog finishes the
     * activity, after which onPostExecute sees isFinishing and only records the cancel.
     */
    private final Runnable mShowDownloading = new Runnable() {
        @Override
        public void run() {
            mProgress = ProgressDialog.show(ShowContentDispatcherActivity.this, null,
                    getString(R.string.sketch_dlg_content_progress_txt), true, true);
            mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // User cancelled so let's finish this activity
                    finish();
                }
            });
        }
    };

    /**
     * Set only once the delayed runnable has run; null means the dialog was never shown.
     */
    private ProgressDialog mProgress;

    private String mStickerPackId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A bundled-pack intent without its category extra just finishes.
        if (ACTION_SHOW_BUNDLED_PACK.equals(getIntent().getAction())) {
            final Category cat = getIntent().getParcelableExtra(EXTRA_BUNDLED_CATEGORY);
            if (cat != null) {
                final Intent startDetailIntent = new Intent(this, DetailsActivity.class);
                startDetailIntent.putExtra("sketch:ContentDetailsActivity:category", cat);
                startDetailIntent.putExtra("sketch:ContentDetailsActivity:forceUseCategory", true);
                Analytics.sendEvent("content_dispatch", cat.getId() + " bundled");
                startActivityForResult(startDetailIntent, DOWNLOAD_STICKER_PACK_REQUEST);
            } else {
                finish();
            }
        } else {
            mStickerPackId = validateStartIntent();
            if (mStickerPackId != null) {
                // Look up the sticker pack locally or remotely and show its details

                new AsyncTask<Void, Void, Category>() {

                    @Override
                    protected void onPreExecute() {
                        // 700 ms grace period before the dialog; the callback is removed in
                        // onPostExecute and onDestroy so it cannot run after the lookup ends or
                        // the activity is gone.
                        mHandler.postDelayed(mShowDownloading, 700);
                    }

                    @Override
                    protected Category doInBackground(Void... params) {
                        Category category = null;
                        // Check if the category is already present on the device
                        category = StickerManager.getLocalCategory(ShowContentDispatcherActivity.this, mStickerPackId);
                        // If not, load from remote
                        if (category == null) {
                            category = StickerManager.loadRemoteCategory(mStickerPackId);
                        }

                        return category;
                    }

                    @Override
                    protected void onPostExecute(Category category) {
                        mHandler.removeCallbacks(mShowDownloading);
                        // The result may arrive after a cancel or destruction; then no dialog or
                        // activity is touched and only the cancel is recorded.
                        if (!isDestroyed() && !isFinishing()) {
                            if (mProgress != null && mProgress.isShowing()) {
                                mProgress.dismiss();
                            }

                            if (category != null) {
                                final Intent startDetailsActivityIntent = new Intent(ShowContentDispatcherActivity.this, DetailsActivity.class);
                                startDetailsActivityIntent.putExtra("sketch:ContentDetailsActivity:category", category);
                                startDetailsActivityIntent.putExtra("sketch:ContentDetailsActivity:forceUseCategory", true);
                                Analytics.sendEvent("content_dispatch", mStickerPackId + " success");
                                startActivityForResult(startDetailsActivityIntent, DOWNLOAD_STICKER_PACK_REQUEST);
                            } else {
                                Analytics.sendEvent("content_dispatch", mStickerPackId + " download failed");
                                Toast.makeText(getApplicationContext(), R.string.download_failed, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } else {
                            Analytics.sendEvent("content_dispatch", mStickerPackId + " cancelled");
                        }
                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } else {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(mShowDownloading);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result for this request, including a cancel or missing data, finishes the
        // dispatcher; a returned sticker takes precedence over a pack id.
        if (requestCode == DOWNLOAD_STICKER_PACK_REQUEST) {
            if (resultCode == RESULT_OK && data != null) {
                final Sticker sticker = data.getParcelableExtra("sketch:ContentStoreActivity:sticker");
                final String stickerPackId = data.getStringExtra("sketch:ContentStoreActivity:stickerPack");

                if (sticker != null) {
                    final Intent editorIntent = new Intent(Intent.ACTION_INSERT);
                    editorIntent.setClass(this, SketchEditorActivity.class);
                    editorIntent.putExtra("sketch:ContentStoreActivity:sticker", sticker);
                    startActivity(editorIntent);
                } else if (stickerPackId != null) {
                    final Intent editorIntent = new Intent(Intent.ACTION_VIEW);
                    editorIntent.setClass(this, SketchEditorActivity.class);
                    editorIntent.putExtra("sketch:ContentStoreActivity:stickerPack", stickerPackId);
                    startActivity(editorIntent);
                }
            }

            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private String validateStartIntent() {
        final Intent intent = getIntent();

        final String action = intent.getAction();
        final Uri uri = intent.getData();

        String stickerPackId = null;
        if (Intent.ACTION_VIEW.equals(action) && uri != null && SKETCH_SCHEME.equals(uri.getScheme()) && CONTENT_HOST.equals(uri.getHost())) {
            final List<String> segments = uri.getPathSegments();
            if (segments != null && segments.size() == 1) {
                final String segment = segments.get(0);
                final boolean valid = !TextUtils.isEmpty(segment) && segment.matches("^[A-z0-9_\\-]+$");
                if (valid) {
                    stickerPackId = segment;
                }
            }
        }

        // A wrong action and an invalid view URI are recorded as separate analytics events; a null
        // return makes onCreate finish.
        if (!Intent.ACTION_VIEW.equals(action)) {
            Analytics.sendEvent("content_dispatch", "invalid action " + action);
        } else if (stickerPackId == null) {
            Analytics.sendEvent("content_dispatch", "invalid uri " + (uri != null ? uri.toString() : "null"));
        }

        return stickerPackId;
    }
}
