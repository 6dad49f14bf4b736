/*
 * Shows the locally stored sketches as a grid of thumbnails, filled by a LocalSketchLoader through
 * the loader manager, and opens a preview activity when a cell is tapped. A long press enters a
 * multi-select action mode whose menu duplicates, exports or deletes the checked sketches. Each
 * action reads the checked ids from the grid before the mode finishes, because finishing clears
 * the selection. Duplicating copies on the thread pool, exporting renders and saves images in an
 * AsyncTask once storage permission is held, and deleting asks for confirmation and then hands the
 * ids to StorageService.
 */
package com.bralelio.appimage.dashboard;

import android.app.Activity;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bralelio.appimage.R;
import com.bralelio.appimage.SizeSelectorFragment;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.login.ActivityWrapper;
import com.bralelio.appimage.permissions.PermissionActivity;
import com.bralelio.appimage.preview.LocalSketchPreviewActivity;
import com.bralelio.appimage.storage.LocalStorage;
import com.bralelio.appimage.storage.SketchFileUtils;
import com.bralelio.appimage.storage.SketchXmlUtils;
import com.bralelio.appimage.storage.StorageService;
import com.bralelio.appimage.ui.CheckableLayout;
import com.bralelio.appimage.ui.ImageViewLoader;
import com.bralelio.appimage.ui.SquareImageView;
import com.bralelio.appimage.utils.GlobalFutureImageCache;
import com.bralelio.appimage.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MySketchesFragment extends DashboardFragment {

    /**
     * Request code passed to the permission check and matched in onActivityResult to resume an
     * export.
     */
    private static final int EXPORT_PERMISSION_REQUEST_CODE = 1;

    private SketchThumbAdapter mAdapter;
    /**
     * Set while the selection action mode is open and null otherwise, so onTabExited can end it
     * from outside the listener.
     */
    private ActionMode mActionMode;
    private LinearLayout mEmptyView;

    /**
     * Replaces the adapter contents with each loaded list; a null or empty list shows the empty
     * placeholder instead.
     */
    private final LoaderManager.LoaderCallbacks<List<LocalSketchLoader.SketchItem>> mLoaderCallback =
            new LoaderManager.LoaderCallbacks<List<LocalSketchLoader.SketchItem>>() {

        @Override
        public Loader<List<LocalSketchLoader.SketchItem>> onCreateLoader(int i, Bundle bundle) {
            return new LocalSketchLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<List<LocalSketchLoader.SketchItem>> loader,
                List<LocalSketchLoader.SketchItem> sketchItems) {
            // Cleared first so a reload replaces the old items rather than appending to them.
            mAdapter.clear();
            if (sketchItems != null) {
                mAdapter.addAll(sketchItems);
                if (sketchItems.size() > 0) {
                    mEmptyView.setVisibility(View.GONE);
                } else {
                    showEmptyView();
                }
            } else {
                showEmptyView();
            }
        }

        @Override
        public void onLoaderReset(Loader<List<LocalSketchLoader.SketchItem>> loader) {
            mAdapter.clear();
        }

        // Sets the placeholder's bottom margin to the bottom_bar_height dimension; the params are
        // changed in place, which does not relayout the view by itself, so requestLayout follows.
        private void showEmptyView() {
            mEmptyView.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams layoutParams =
                    (FrameLayout.LayoutParams) mEmptyView.getLayoutParams();
            layoutParams.bottomMargin = getResources()
                    .getDimensionPixelSize(R.dimen.bottom_bar_height);
            mEmptyView.requestLayout();
        }
    };

    private final AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(getActivity(), LocalSketchPreviewActivity.class);
            // The id is the adapter's getItemId value, which is the sketch item's own id.
            intent.putExtra("sketch_id", id);
            startActivity(intent);
            getHandler().getAnalyticsLogger().report(getActivity());
        }
    };

    private final AbsListView.MultiChoiceModeListener mMultiChoiceListener = new AbsListView.MultiChoiceModeListener() {

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                boolean checked) {
            // The title shows the number of checked cells and is updated on every check or
            // uncheck.
            mode.setTitle(String.valueOf(mGridView.getCheckedItemCount()));
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater mi = mode.getMenuInflater();
            mi.inflate(R.menu.dashboard_sketch_select_options, menu);
            mode.setTitle(String.valueOf(mGridView.getCheckedItemCount()));
            mActionMode = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                // Duplicate and export read the checked ids before mode.finish() clears them;
                // delete leaves the mode open until the dialog is confirmed, so cancelling keeps
                // the selection.
                case R.id.selectmode_option_duplicate:
                    Analytics.sendEvent("dashboard_menu", "duplicate");
                    duplicate();
                    mode.finish();
                    return true;
                case R.id.selectmode_option_export:
                    Analytics.sendEvent("dashboard_menu", "export");
                    export();
                    mode.finish();
                    return true;
                case R.id.selectmode_option_delete:
                    Analytics.sendEvent("dashboard_menu", "delete");
                    doDelete(mode);
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared here so onTabExited does not finish a mode that has already ended.
            mActionMode = null;
        }
    };

    public static MySketchesFragment newInstance() {
        return new MySketchesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.gallery_fragment, container, false);

        mGridView = (GridView) root.findViewById(R.id.grid_view);
        mGridView.setOnItemClickListener(mItemClickListener);
        // In this mode a long press starts the action mode handled by mMultiChoiceListener.
        mGridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        mGridView.setMultiChoiceModeListener(mMultiChoiceListener);
        // The fragment itself receives the grid's scroll events.
        mGridView.setOnScrollListener(this);
        mGridView.setDrawSelectorOnTop(true);

        mEmptyView = (LinearLayout) root.findViewById(R.id.gallery_empty);
        mEmptyView.setOnClickListener(v -> startWithBlank());

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is created before initLoader because initLoader can deliver already loaded
        // data at once, and onLoadFinished writes into mAdapter.
        mAdapter = new SketchThumbAdapter(getActivity());
        mGridView.setAdapter(mAdapter);
        getLoaderManager().initLoader(0, null, mLoaderCallback);
    }

    private void doDelete(final ActionMode mode) {
        // Confirm deletion
        DialogInterface.OnClickListener cl =
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ArrayList<Long> ids = new ArrayList<>();
                        // The ids are read when the user confirms, not when the dialog opens; the
                        // analytics call runs once per checked sketch, so deleting three sketches
                        // reports three click actions.
                        long[] checked = mGridView.getCheckedItemIds();
                        for (long id : checked) {
                            ids.add(id);
                            getHandler().getAnalyticsLogger().deleteClickAction();
                        }

                        Intent deleteService = new Intent("com.bralelio.appimage.action.DELETE");
                        deleteService.setClass(getActivity(), StorageService.class);
                        // Deletion itself is left to StorageService, which gets the ids as a
                        // serializable list under this key.
                        deleteService.putExtra("DELETE_SERVICE_ID_LIST", ids);
                        getActivity().startService(deleteService);
                        mode.finish();
                    }
                };

        // The plural form of the message is chosen by the number of checked cells.
        String deleteTxt = getResources().getQuantityString(
            R.plurals.dashboard_dlg_list_content_delete_txt, mGridView.getCheckedItemCount());
        new AlertDialog.Builder(getActivity())
                .setMessage(deleteTxt)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.dashboard_dlg_delete_txt, cl)
                .setCancelable(true)
                .show();
    }

    private void duplicate() {
        // The application context is held rather than the activity, because the copies run on a
        // pool thread after this method returns.
        final Context context = getActivity().getApplicationContext();
        // Ids are copied now because the caller finishes the action mode right after this returns,
        // and that clears the checked items.
        final ArrayList<Long> checkedIds = new ArrayList<>();
        long[] checked = mGridView.getCheckedItemIds();
        for (long id : checked) {
            checkedIds.add(id);
        }

        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Copies run one after another inside a single pool task, and nothing is reported
                // back to the UI.
                for (Long id : checkedIds) {
                    LocalStorage.getInstance(context).copy(id);
                }
            }
        });
    }

    private void export() {
        // When this returns false, the export resumes from onActivityResult with this request code
        // and RESULT_OK. The selection is cleared by then, so the ids travel in the extra bundle.
        Bundle extra = new Bundle();
        extra.putLongArray("checked_ids", mGridView.getCheckedItemIds());
        if (PermissionActivity.checkStoragePermission(ActivityWrapper.of(this), extra,
                EXPORT_PERMISSION_REQUEST_CODE)) {
            doExport(mGridView.getCheckedItemIds());
        }
    }

    private void doExport(long[] checked) {
        // The activity is captured for loading, saving, the progress dialog and the toast, all of
        // which happen after this method returns.
        final Context context = getActivity();
        final ArrayList<Long> checkedIds = new ArrayList<>();
        for (long id : checked) {
            checkedIds.add(id);
        }

        new AsyncTask<Void, Integer, Integer>() {

            ProgressDialog mProgress;

            @Override
            protected void onPreExecute() {
                // Not cancelable, so the dialog stays until onPostExecute dismisses it.
                mProgress = ProgressDialog.show(context,
                        null,
                        getResources().getString(R.string.sketch_dlg_content_progress_txt),
                        false,
                        false);
            }

            @Override
            protected Integer doInBackground(Void... params) {
                int exportCount = 0;
                for (int i = 0; i < checkedIds.size(); ++i) {
                    SketchXmlUtils.SketchLoadResult loadResult =
                            LocalStorage.getInstance(context).load(checkedIds.get(i));
                    // Only a loaded sketch is rendered and saved. Other sketches are skipped and
                    // not counted.
                    if (loadResult.resultCode == SketchXmlUtils.SketchLoadResult.RESULT_OK) {
                        Bitmap bitmap = loadResult.sketch.renderToBitmap();
                        // Each saved image is passed the current time in milliseconds at the
                        // moment it is saved.
                        SketchFileUtils.saveToMediaStore(context, bitmap,
                                System.currentTimeMillis());
                        exportCount++;
                    }
                }
                return exportCount;
            }

            @Override
            protected void onPostExecute(Integer exportCount) {
                // The dialog is dismissed only while its activity is still present and neither
                // finishing nor destroyed.
                Activity activity = getActivity();
                if (activity != null
                        && !activity.isFinishing()
                        && !activity.isDestroyed()) {
                    mProgress.dismiss();
                }

                // Any exported sketch counts as success: with three selected and one loaded,
                // exportCount is 1 and the exported toast shows; only 0 shows sketch_fail.
                int msgId = R.string.sketch_fail;
                if (exportCount > 0) {
                    msgId = R.string.sketch_toast_image_exported;
                }
                Toast.makeText(context, msgId, Toast.LENGTH_LONG).show();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code or result goes to the superclass, and no export happens.
        if (requestCode == EXPORT_PERMISSION_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            doExport(data.getBundleExtra(PermissionActivity.EXTRA_BUNDLE).getLongArray("checked_ids"));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onTabExited() {
        // Leaving the tab ends an open selection, which also clears the checked items.
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    private void startWithBlank() {
        Analytics.sendEvent("dashboard_menu", "new_drawing_placeholder");
        SizeSelectorFragment sizeSelector = SizeSelectorFragment.newInstance(0);
        // commitAllowingStateLoss lets the commit go through even after the activity state has
        // been saved, at the risk of the fragment being lost if the activity is restored.
        getFragmentManager().beginTransaction()
                .add(sizeSelector, "SizeSelectorFragment")
                .commitAllowingStateLoss();
        getHandler().getAnalyticsLogger().report(getActivity());
    }

    /**
     * Views are built in code, so no layout resource is given to the superclass (resource 0); the
     * items' ids double as the grid's item ids.
     */
    private class SketchThumbAdapter extends ArrayAdapter<LocalSketchLoader.SketchItem> {
        final ImageLoader mImageLoader;

        SketchThumbAdapter(Context context) {
            super(context, 0);
            // All thumbnails share GlobalFutureImageCache as their memory cache.
            mImageLoader = ImageLoader.builder(context)
                    .withMemoryCache(GlobalFutureImageCache.getInstance())
                    .build();
        }

        @Override
        public long getItemId(int position) {
            // Positions past the end give -1; with 3 items, position 3 returns -1 instead of
            // reading past the list.
            if (position < getCount()) {
                return getItem(position).id;
            }

            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            // A new cell wraps a SquareImageView in a CheckableLayout and keeps its
            // ImageViewLoader as the tag, so a recycled cell reuses the loader.
            if (convertView == null) {
                // Square image view keeps each thumbnail cell square
                ImageView iv = new SquareImageView(parent.getContext());
                iv.setBackgroundResource(R.drawable.transparency_bg);
                ImageViewLoader loader = new ImageViewLoader(iv, mImageLoader, false,
                        ImageViewLoader.ScaleType.CENTER_CROP);
                v = new CheckableLayout(parent.getContext(), iv);
                v.setTag(loader);
            } else {
                v = convertView;
            }

            LocalSketchLoader.SketchItem sketchItem = getItem(position);

            ImageViewLoader l = (ImageViewLoader) v.getTag();
            String thumbPath =
                    SketchFileUtils.getThumbnailPath(v.getContext(), sketchItem.id);
            // The cache key joins the thumbnail path and the modified date, so a sketch with a
            // newer modified date gets a new key and an image cached under the old key is not
            // reused.
            String id = thumbPath + '_' + sketchItem.modifiedDate;
            l.loadAsync(Uri.parse(thumbPath), id);

            return v;
        }

        @Override
        public boolean hasStableIds() {
            // getCheckedItemIds returns ids only when the adapter reports stable ids, so the
            // duplicate, export and delete actions rely on this.
            return true;
        }
    }
}
