/*
 * Shows the user's sticker packs in a list beside a details pane and switches between a picker
 * mode, where choosing a pack opens its details, and a settings mode, where packs can be deleted
 * or dragged into a new order. An AsyncTask loads the packs off the main thread. When the external
 * sticker creator is available and storage access is granted, the task also adds a pack built from
 * its folder. The fragment keeps the full list, filters it per mode and passes a copy to the
 * nested adapter. A content observer and a file observer both start the same reload when packs
 * change, and sticker or pack choices are reported through a DataFragment looked up by tag.
 */
package com.bralelio.appimage.content;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.login.ActivityWrapper;
import com.bralelio.appimage.permissions.PermissionActivity;
import com.bralelio.appimage.permissions.PermissionType;
import com.bralelio.appimage.tools.stickertool.Category;
import com.bralelio.appimage.tools.stickertool.CategoryThumbCache;
import com.bralelio.appimage.tools.stickertool.Sticker;
import com.bralelio.appimage.tools.stickertool.StickerManager;
import com.bralelio.appimage.tools.stickertool.provider.SketchContentProvider;
import com.bralelio.appimage.ui.TabViewLayout;
import com.bralelio.appimage.utils.BufferedContentObserver;
import com.bralelio.appimage.utils.CachedLoader;
import com.bralelio.appimage.utils.Downloader;
import com.bralelio.appimage.utils.StickerCreatorUtils;
import com.bralelio.appimage.utils.SystemUIUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The host activity's fragment manager must already hold a DataFragment under DataFragment.TAG,
 * since selections are forwarded to it without a null check.
 */
public class MyContentPickerFragment extends Fragment
        implements TabViewLayout.OnExitTabListener{

    /**
     * Argument key for the pack to select on first creation; saved state takes precedence over it
     * after recreation.
     */
    public static final String KEY_SELECTED_CATEGORY_ID = "selected_category_id";
    /**
     * Argument flag that forces the icon-only layout and makes setFooterVisibility resize the
     * settings footer icon.
     */
    public static final String KEY_LAUNCHED_FROM_EDITOR = "editor_launch";
    /**
     * Argument flag for a settings-only screen: it starts in settings mode, back and tab exit
     * never return to the picker, predefined packs are dropped from each load, and in the
     * icon-only layout packs open in DetailsActivity.
     */
    public static final String KEY_EXPAND_SETTINGS = "expand_settings";
    /**
     * Saved-state key holding the adapter's selected pack id, which may be the adapter's fallback
     * rather than mSelectedId.
     */
    private static final String KEY_SELECTED_CATEGORY = "my_content_picker_selected_category";
    private static final String KEY_SETTINGS_OPEN = "settings_open";

    /**
     * The child fragment manager holds at most one details fragment under this tag, so
     * updateDetailsView can tell whether to add or replace.
     */
    private static final String DETAILS_FRAGMENT_TAG = "sketch:details:tag-picker";
    /**
     * Id of the placeholder row that marks where a dragged pack will land; the adapter treats any
     * category with this id as the placeholder.
     */
    private static final String CATEGORY_ID_DRAG_INSERT = "drag_insert_id";

    /**
     * Milliseconds before the first auto-scroll step and between later steps while a drag sits at
     * the list edge.
     */
    private static final long SCROLL_UPDATE_WAIT = 200L;

    /**
     * Looked up again on every onCreateView, so it follows the current activity instance.
     */
    private DataFragment mData;
    /**
     * Created by the first load that finds the sticker folder, then reused by later loads,
     * including loads after the view is recreated; each load restarts it and onDestroyView stops
     * it.
     */
    private FileObserver mStickerCreatorObserver = null;

    private ListView mList;
    private View mContentContainer;
    private MyContentPickerCategoriesAdapter mAdapter;
    private View mSettingsFooter;
    private Button mContentSettingsButton;
    /**
     * Id the fragment wants selected. The adapter can hold a different one when this id is missing
     * from its list, which setMode reconciles when leaving settings.
     */
    private String mSelectedId;
    /**
     * True when launched from the editor or when the layout resource asks for icons only; selects
     * the narrow layout and narrow list width.
     */
    private boolean mShowIconOnly;

    private MyContentMode mMode = MyContentMode.PICKER;
    /**
     * Full result of the last completed load, external-source packs included; the adapter receives
     * a copy, and in settings mode that copy is filtered.
     */
    private final List<Category> mCategories = new ArrayList<>();

    private boolean mLaunchedFromEditor = false;
    private boolean mExpandSettings = false;

    private enum MyContentMode {
        PICKER,
        SETTINGS
    }

    /**
     * The Handler is bound to the looper of the thread that constructs the fragment, so buffered
     * changes arrive there; each batch reloads and keeps mSelectedId.
     */
    private final BufferedContentObserver mContentObserver = new BufferedContentObserver(new Handler()) {
        @Override
        public void onBufferedChange() {
            startUpdateCategories(mSelectedId);
        }
    };

    /**
     * Attached to every new details fragment in updateDetailsView, since a fresh instance is
     * created on each update.
     */
    private final DetailsFragment.OnContentStateChangedListener mOnContentStateChangedListener =
            new DetailsFragment.OnContentStateChangedListener() {
                @Override
                public void onContentSelected(Sticker sticker) {
                    // Picking a sticker while settings are open first returns the screen to the
                    // picker, then reports the choice to the DataFragment.
                    if (mMode == MyContentMode.SETTINGS) {
                        setMode(MyContentMode.PICKER);
                    }
                    mData.updateSelectedContent(sticker);
                }

                @Override
                public void onContentCategorySelected(Category category) {
                    mData.updateSelectedContentPack(category.getId());
                }

                @Override
                public void onContentDeleted() {
                }

                @Override
                public void onContentPurchaseStateChanged(Category category) {
                }
            };

    /**
     * Installed on the list only, so it sees the back key only while the list has focus. In expand
     * mode it never consumes back, letting the host handle it.
     */
    private final View.OnKeyListener mOnBackKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (mMode == MyContentMode.SETTINGS && !mExpandSettings) {
                    setMode(MyContentMode.PICKER);
                    return true;
                }
            }

            return false;
        }
    };

    /**
     * Receives row clicks and delete-button clicks from the adapter; removal goes through a
     * confirmation dialog first.
     */
    private final MyContentPickerCategoriesAdapter.MyContentAdapterListener mAdapterListener =
            new MyContentPickerCategoriesAdapter.MyContentAdapterListener() {
                @Override
                public void onSelected(Category category) {
                    selectCategory(category);
                }

                @Override
                public void onRemove(Category category) {

                    // The dialog carries only the pack id; its answer arrives in mDeleteListener,
                    // and onStart re-attaches that listener if the dialog is restored after
                    // recreation.
                    final DeleteContentDialogFragment dialog = DeleteContentDialogFragment.newInstance(category.getId());
                    dialog.setListener(mDeleteListener);
                    dialog.show(getFragmentManager(), DeleteContentDialogFragment.TAG);
                }
            };

    private final DeleteContentDialogFragment.DeleteContentListener mDeleteListener =
            new DeleteContentDialogFragment.DeleteContentListener() {
                @Override
                public void onDeleteContent(final String categoryId) {
                    (new AsyncTask<Void, Void, Void>() {
                        // Taken while the task is built on the main thread, when getActivity is
                        // attached, so both the background step and onPostExecute use the
                        // application context instead of the fragment's activity.
                        Context mContext;
                        {
                            mContext = getActivity().getApplicationContext();
                        }
                        @Override
                        protected Void doInBackground(Void... params) {
                            // Runs on a pool thread; the removal from the download records and the
                            // analytics event wait until it has finished.
                            StickerManager.deleteCategory(mContext, categoryId);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            Downloader.getInstance(mContext).remove(categoryId);
                            Analytics.sendEvent("sticker_pack_delete", categoryId);
                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }
            };

    /**
     * Selects a pack by id from outside. The details pane changes only if the id matches a loaded
     * pack (case-insensitive); the adapter and scroll position change only on an exact match.
     */
    public void setSelectedCategory(String categoryId) {
        mSelectedId = categoryId;
        mAdapter.setSelected(mSelectedId);
        updateDetailsView(getCategoryFromId(mSelectedId));

        scrollToCategory(categoryId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Expand mode forces settings mode here; saved state in onCreateView can only switch to
        // settings, never back to the picker.
        Bundle extras = getArguments();
        if (extras != null) {
            mLaunchedFromEditor = extras.getBoolean(KEY_LAUNCHED_FROM_EDITOR, false);
            mExpandSettings = extras.getBoolean(KEY_EXPAND_SETTINGS, false);
            if (mExpandSettings) {
                mMode = MyContentMode.SETTINGS;
            }
        }

        // Either condition is enough: an editor launch always gets the icon-only layout, whatever
        // the resource says.
        mShowIconOnly = mLaunchedFromEditor || getResources().getBoolean(
                R.bool.my_content_picker_show_icon_only);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A delete dialog restored by the framework after recreation is found by its tag and given
        // this instance's listener, so a confirmation after rotation still reaches the delete
        // task.
        DeleteContentDialogFragment dialog = (DeleteContentDialogFragment)
                getFragmentManager().findFragmentByTag(DeleteContentDialogFragment.TAG);
        if (dialog != null) {
            dialog.setListener(mDeleteListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Selections are forwarded to this fragment; it must exist before the view is built
        // because later callbacks use it without checking.
        mData = (DataFragment) getActivity().getFragmentManager().findFragmentByTag(DataFragment.TAG);

        final View base;
        if (mShowIconOnly) {
            base = inflater.inflate(R.layout.my_content_editor_picker, container, false);
        } else {
            base = inflater.inflate(R.layout.my_content_picker, container, false);
        }

        mList = (ListView) base.findViewById(R.id.my_content_categories);
        mList.setOnKeyListener(mOnBackKeyListener);

        mContentContainer = base.findViewById(R.id.my_content_details_container);

        // The icon-only argument reduces to mShowIconOnly && !mExpandSettings. Example: icon-only
        // layout with expand mode gives false for icon-only and true for the selected-background
        // flag, so rows show text and keep their own background when selected.
        mAdapter = new MyContentPickerCategoriesAdapter(getActivity(), inflater,
                (!mExpandSettings || !mShowIconOnly) && mShowIconOnly, mList,
                mAdapterListener, mExpandSettings && mShowIconOnly);

        // Inflated against the list for its layout params but not attached; it stays invisible
        // until the first load completes, so the settings entry does not appear over an empty
        // list.
        mSettingsFooter = inflater.inflate(R.layout.my_content_picker_settings_row, mList, false);
        mSettingsFooter.setVisibility(View.INVISIBLE);
        mSettingsFooter.setFocusable(true);
        mSettingsFooter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setMode(MyContentMode.SETTINGS);
            }
        });

        // Added before setAdapter, which older platform versions require. Marked not selectable so
        // the list does not treat it as a pack row; its own click listener opens settings.
        mList.addFooterView(mSettingsFooter, null, false);

        mList.setAdapter(mAdapter);

        // Setup Container and button
        mContentSettingsButton = (Button) base.findViewById(R.id.content_settings_button);
        mContentSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(MyContentMode.PICKER);
            }
        });

        // A restored selection wins over the argument id; the argument is read only on first
        // creation, when there is no saved state.
        String selectedCategoryId = null;
        if (savedInstanceState != null) {
            selectedCategoryId = savedInstanceState.getString(
                    KEY_SELECTED_CATEGORY);

            boolean settingsOpen = savedInstanceState.getBoolean(KEY_SETTINGS_OPEN);

            if (settingsOpen) {
                mMode = MyContentMode.SETTINGS;
            }
        } else {
            Bundle extras = getArguments();
            if (extras != null) {
                selectedCategoryId = extras.getString(KEY_SELECTED_CATEGORY_ID);
            }
        }

        // Set the settings/picking mode for the UI
        setMode(mMode);

        // The id is stored in mSelectedId so that onPostExecute selects it once the list arrives;
        // until then the adapter is empty.
        startUpdateCategories(selectedCategoryId);

        // Watches the category URI and its descendants, so changes to any single pack also trigger
        // a reload; unregistered in onDestroyView.
        getActivity().getContentResolver().registerContentObserver(
                SketchContentProvider.CATEGORY_CONTENT_URI, true, mContentObserver);

        return base;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the adapter's selection, so a fallback pack chosen by the adapter is what gets
        // restored.
        Category selected = mAdapter.getSelectedCategory();
        if (selected != null) {
            outState.putString(KEY_SELECTED_CATEGORY, selected.getId());
        }

        // Only settings mode is recorded; picker is the default when restoring.
        outState.putBoolean(KEY_SETTINGS_OPEN, mMode == MyContentMode.SETTINGS);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView, so a destroyed view no longer receives
        // reloads.
        getActivity().getContentResolver().unregisterContentObserver(mContentObserver);

        // The observer object is kept in the field after stopping, so the next load reuses it
        // rather than creating another.
        if (mStickerCreatorObserver != null) {
            mStickerCreatorObserver.stopWatching();
        }

        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // selectCategory uses the same request code for DetailsActivity, so results from both
        // screens are handled here. The sticker and pack extras are checked separately; either may
        // be missing.
        if (requestCode == StoreActivity.SELECT_STICKER_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            Sticker sticker = data.getParcelableExtra("sketch:ContentStoreActivity:sticker");
            if (sticker != null) {
                mData.updateSelectedContent(sticker);
            }

            String categoryId = data.getStringExtra("sketch:ContentStoreActivity:stickerPack");
            if (categoryId != null) {
                mData.updateSelectedContentPack(categoryId);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onExitTab() {
        // Leaving the tab has the same effect as back: settings close unless the screen is
        // settings-only.
        if (mMode == MyContentMode.SETTINGS && !mExpandSettings) {
            setMode(MyContentMode.PICKER);
        }
    }

    /**
     * Changes only the fragment's and adapter's state and the list layout; setting the same mode
     * again reapplies everything, which onPostExecute uses to push a fresh list into the adapter.
     */
    private void setMode(MyContentMode mode) {
        final MyContentMode previousMode = mMode;
        mMode = mode;
        switch (mode) {
            case PICKER:
                if (mShowIconOnly) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            getResources().getDimensionPixelSize(R.dimen.my_content_picker_list_width),
                            ViewGroup.LayoutParams.MATCH_PARENT);

                    mList.setLayoutParams(params);
                }


                // Read before setCategories, which may move the adapter's selection to the first
                // pack when the old id is gone.
                Category lastSelectedCategory = mAdapter.getSelectedCategory();
                String currentCategoryId = null;

                if (lastSelectedCategory != null) {
                    // Leaving settings, the adapter may have fallen back to another pack than the
                    // one in the details pane. A reload keeps the requested id.
                    currentCategoryId = previousMode == MyContentMode.SETTINGS
                            ? mSelectedId : lastSelectedCategory.getId();
                }

                // setCategories notifies the list, and the mode flags set right after are picked
                // up when the rows are rebound on the next layout pass.
                mAdapter.setCategories(mCategories);
                mAdapter.setMode(MyContentMode.PICKER);

                // When the mode was already picker, the two ids are equal, so nothing happens.
                // When leaving settings and the adapter's pack differs from mSelectedId, the
                // adapter's pack is opened and becomes mSelectedId.
                if (lastSelectedCategory != null) {
                    if (lastSelectedCategory.getId() != null) {
                        if (!lastSelectedCategory.getId().equalsIgnoreCase(currentCategoryId)) {
                            selectCategory(lastSelectedCategory);
                        }
                    }
                }

                mContentContainer.setVisibility(View.VISIBLE);

                setFooterVisibility(true);

                mContentSettingsButton.setVisibility(View.GONE);

                break;
            case SETTINGS:
                // The icon-only list is widened to full width for the settings rows; the picker
                // branch restores the narrow width.
                if (mShowIconOnly) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);

                    mList.setLayoutParams(params);
                }

                // Keeps the list above the button that returns to the picker, so the last row is
                // not covered.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mList.getLayoutParams();
                params.addRule(RelativeLayout.ABOVE, R.id.content_settings_button);

                mList.setLayoutParams(params);

                // Packs from an external source are left out of settings, so they can't be deleted
                // or reordered here.
                List<Category> filteredCategories = new ArrayList<>();
                for (Category c1 : mCategories) {
                    if (!c1.isExternalSource()) {
                        filteredCategories.add(c1);
                    }
                }

                mAdapter.setCategories(filteredCategories);
                mAdapter.setMode(MyContentMode.SETTINGS);

                setFooterVisibility(false);

                // In expand mode there is no picker to return to, so the return button stays as
                // the layout defines it.
                if (!mExpandSettings) {
                    mContentSettingsButton.setVisibility(View.VISIBLE);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Toggles the footer's icon and label, not the footer row itself; the row's own visibility is
     * set once the first load finishes.
     */
    private void setFooterVisibility(boolean show) {
        View icon = mSettingsFooter.findViewById(R.id.icon);

        // From the editor, the icon is given a fixed square size centred with equal margins on
        // every call, whatever the inflated layout set.
        if (mLaunchedFromEditor) {
            int dimen = getResources().getDimensionPixelSize(R.dimen.my_content_picker_list_settings_icon_size);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dimen, dimen);
            int margins = getResources().getDimensionPixelSize(R.dimen.my_content_picker_settings_icon_margin);
            params.setMargins(margins, margins, margins, margins);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);

            icon.setLayoutParams(params);
        }

        View name = mSettingsFooter.findViewById(R.id.name);
        // GONE rather than INVISIBLE, so in settings mode the footer collapses to an empty row.
        int visibility = show ? View.VISIBLE : View.GONE;
        icon.setVisibility(visibility);

        if (name != null) {
            // mMode is already updated by setMode when this runs. From the editor the label stays
            // hidden in the picker and follows show otherwise; a layout without a label is
            // skipped.
            name.setVisibility(mLaunchedFromEditor && mMode == MyContentMode.PICKER ? View.GONE : visibility);
        }
    }

    /**
     * A null category, such as an empty list or an unknown id, leaves the current pane as it is.
     */
    private void updateDetailsView(Category category) {
        if (category == null) {
            return;
        }

        FragmentManager fm = getChildFragmentManager();

        DetailsFragment details = (DetailsFragment) fm.findFragmentByTag(DETAILS_FRAGMENT_TAG);
        // A new instance is made in both branches; the lookup only decides between add and
        // replace. Example: the first load adds, every later selection replaces.
        if (details == null) {
            details = DetailsFragment.newInstance(category, false, DetailsFragment.Mode.PICKER);
            // commitAllowingStateLoss lets this run from onPostExecute or an observer callback
            // after the state has been saved, without throwing.
            fm.beginTransaction().add(R.id.my_content_details_container, details, DETAILS_FRAGMENT_TAG).
                    commitAllowingStateLoss();
        } else {
            details = DetailsFragment.newInstance(category, false, DetailsFragment.Mode.PICKER);
            fm.beginTransaction().replace(R.id.my_content_details_container, details, DETAILS_FRAGMENT_TAG).
                    commitAllowingStateLoss();
        }

        // Called on the new instance, which is why every update, including the first load after
        // recreation, re-attaches the listener.
        details.setContentStateChangedListener(mOnContentStateChangedListener);
    }

    /**
     * Case-insensitive match over the full list, unlike the exact matches the adapter and
     * findCategoryPosition use; returns null when nothing matches or the list is empty.
     */
    private Category getCategoryFromId(String categoryId) {
        for (Category c : mCategories) {
            if (c.getId().equalsIgnoreCase(categoryId)) {
                return c;
            }
        }

        return null;
    }

    /**
     * Each call starts its own task on the shared pool, and each task applies its result when it
     * finishes.
     */
    private void startUpdateCategories(String categoryId) {
        mSelectedId = categoryId;
        new UpdateCategories().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * doInBackground reads from storage and builds the list; onPostExecute runs on the main thread
     * and is the only place the loaded list is applied.
     */
    private class UpdateCategories extends AsyncTask<Void, Void, List<Category>> {

        /**
         * Set when the sticker folder exists, telling onPostExecute to start the file observer
         * once the view is known to exist.
         */
        private boolean mWatchFolder;

        @Override
        protected List<Category> doInBackground(Void... params) {
            List<Category> result;
            Activity activity = getActivity();

            // A detached fragment yields null, which onPostExecute ignores, leaving the current
            // list untouched.
            if (activity == null) {
                result = null;
            } else {
                result = StickerManager.getLocalCategories(activity);

                // The external folder pack is added only when the creator is available and storage
                // permission is granted, and it is appended after the local packs.
                if (StickerCreatorUtils.isAvailable(activity)) {
                    if (PermissionActivity.permissionGranted(ActivityWrapper.of(activity),
                            PermissionType.STORAGE)) {
                        File stickersFolder = StickerCreatorUtils.getStickersFolder();
                        String categoryName = StickerCreatorUtils.getAppName(activity);
                        String iconURL = StickerCreatorUtils.getIconURL(activity);

                        // Built even when the folder is missing; only the observer depends on the
                        // folder existing.
                        Category stickerCreatorCategory = StickerManager.createCategoryFromFolder
                                (iconURL, stickersFolder, categoryName);

                        if (stickersFolder.exists() && stickersFolder.isDirectory()) {
                            // Created once; the path and event mask are fixed at creation, so a
                            // later change of folder path would not move the watch.
                            if (mStickerCreatorObserver == null) {
                                mStickerCreatorObserver = new FileObserver(
                                        stickersFolder.toString(),
                                        FileObserver.CREATE | FileObserver.DELETE | FileObserver.DELETE_SELF) {

                                    @Override
                                    public void onEvent(final int event, String s) {
                                        // Events arrive on the observer's own thread and are
                                        // handled on the main thread. Each create or delete in
                                        // the folder reloads, keeping the current selection.
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                        // The event is compared for equality with each watched
                                        // mask. A reload also needs a selected pack, whose id is
                                        // kept across the reload.
                                        if (mAdapter != null &&
                                                (event == FileObserver.CREATE ||
                                                        event == FileObserver.DELETE ||
                                                        event == FileObserver.DELETE_SELF)) {
                                            Category category = mAdapter.getSelectedCategory();
                                            if (category != null) {
                                                startUpdateCategories(category.getId());
                                            }
                                        }
                                            }
                                        });
                                    }
                                };
                            }

                            mWatchFolder = true;
                        }

                        result.add(stickerCreatorCategory);
                    }
                }

                // When we're in expand mode, we don't want to include predefined packs
                if (mExpandSettings) {
                    // The index steps back after each removal so the element that shifted into
                    // that slot is checked. Example: [P1, P2, U] with both P predefined removes
                    // index 0, retries index 0, removes P2, leaving [U].
                    for (int i = 0; i < result.size(); i++) {
                        if (result.get(i).isPredefined()) {
                            result.remove(i);
                            i--;
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<Category> result) {
            // A null result means the activity was gone during loading, and nothing is applied.
            if (result != null) {
                // Replace all categories
                mCategories.clear();
                // The list is replaced even if the activity is finishing, so mCategories always
                // holds the latest completed load.
                mCategories.addAll(result);

                Activity activity = getActivity();
                // UI work stops here for a finishing activity; the file observer is not started in
                // that case.
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                // getView is null after onDestroyView, which prevents restarting a watch that
                // onDestroyView just stopped.
                if (mWatchFolder && getView() != null) {
                    mStickerCreatorObserver.startWatching();
                }

                // Reapplying the current mode copies the new list into the adapter, filtered for
                // settings when needed.
                setMode(mMode);
                // First completed load makes the settings footer appear; it was invisible since
                // inflation.
                mSettingsFooter.setVisibility(View.VISIBLE);

                // An id missing from the new list leaves the adapter's fallback from setCategories
                // in place, and the details pane shows that pack.
                mAdapter.setSelected(mSelectedId);
                updateDetailsView(mAdapter.getSelectedCategory());
            }
        }
    }

    /**
     * Unknown or null ids leave the scroll position unchanged.
     */
    private void scrollToCategory(String categoryId) {
        int i = findCategoryPosition(categoryId);

        if (i >= 0) {
            mList.setSelection(i);
        }
    }

    /**
     * Returns an index into the fragment's full list, which matches list rows in picker mode where
     * the adapter holds the same list; -1 for null or no exact match.
     */
    private int findCategoryPosition(String categoryId) {
        if (categoryId == null) {
            return -1;
        }

        for (int idx = 0; idx < mCategories.size(); idx++) {
            if (categoryId.equals(mCategories.get(idx).getId())) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * mSelectedId is updated first in both branches, so a later reload keeps this pack.
     */
    private void selectCategory(Category category) {
        mSelectedId = category.getId();
        // Expand mode with the icon-only layout has no inline pane, so the pack opens in
        // DetailsActivity. Its result returns to onActivityResult.
        if (mExpandSettings && mShowIconOnly) {
            // The row is marked before leaving for DetailsActivity, so it stays highlighted when
            // the user comes back.
            mAdapter.setSelected(mSelectedId);

            Intent intent = new Intent(getActivity(), DetailsActivity.class);
            intent.putExtra("sketch:ContentDetailsActivity:category", category);
            intent.putExtra("sketch:ContentDetailsActivity:forceUseCategory", false);

            startActivityForResult(intent, StoreActivity.SELECT_STICKER_REQUEST);
        } else {
            // The details pane is replaced before the highlight moves, both driven by the same id.
            updateDetailsView(category);

            mAdapter.setSelected(mSelectedId);
        }
    }

    /**
     * Holds its own copy of the categories and tracks the selection by id and position, which must
     * stay in step. A drag temporarily puts a placeholder in that copy; the new order is written
     * through StickerManager when the drag ends.
     */
    public static class MyContentPickerCategoriesAdapter extends BaseAdapter {

        /**
         * Stored as the tag of each row and of its delete button, so click, touch and drag
         * handlers can get the row's pack and position from the view.
         */
        private static class ViewHolder {
            public int position;
            public Category category;
            public ImageView icon;
            public TextView name;
            public TextView size;
            public ImageView divider;
            public View textContainer;
            public ImageView rearrange;
            public ImageView delete;
        }

        private final Context mContext;
        private final LayoutInflater mInflater;
        private final MyContentAdapterListener mListener;
        private final List<Category> mCategories;
        /**
         * When true, rows in picker mode show icons only, and in settings mode rows are not
         * highlighted or clickable.
         */
        private final boolean mShowIconsOnly;
        private final ListView mListView;
        private CategoryThumbCache mCategoryThumbCache;
        private boolean mShowText;
        private boolean mShowDelete;
        private boolean mShowRearrange;
        private boolean mShowDivider;
        private boolean mShowSelection;
        private String mSelectedId;
        /**
         * Index into mCategories of mSelectedId; setCategories and both setSelected methods update
         * it together with the id.
         */
        private int mSelectedPosition;
        /**
         * When true, the selected row keeps its normal background and relies only on the activated
         * state.
         */
        private boolean mSetSelectedBackground;
        /**
         * True while a reorder is being written to storage; new drags are refused until the
         * completion callback clears it.
         */
        private boolean mRearrangeUpdateOngoing;

        public interface MyContentAdapterListener {
            void onSelected(Category category);
            void onRemove(Category category);
        }

        public MyContentPickerCategoriesAdapter(Context context, LayoutInflater inflater,
                                                boolean showIconOnly, ListView list,
                                                MyContentAdapterListener listener,
                                                boolean setSelectedBackground) {
            mContext = context;
            mInflater = inflater;
            mShowIconsOnly = showIconOnly;
            mListener = listener;
            mListView = list;
            mCategories = new ArrayList<>();
            mCategoryThumbCache = CategoryThumbCache.getInstance(mContext);
            mSetSelectedBackground = setSelectedBackground;
        }

        @Override
        public int getCount() {
            return mCategories.size();
        }

        /**
         * Positions past the end give null instead of throwing.
         */
        @Override
        public Category getItem(int position) {
            if (position < mCategories.size()) {
                return mCategories.get(position);
            } else {
                return null;
            }
        }

        /**
         * Derived from the id's hash, so the same pack keeps the same item id across reloads and
         * reorders; positions past the end give 0.
         */
        @Override
        public long getItemId(int position) {
            if (position < mCategories.size()) {
                return mCategories.get(position).getId().hashCode();
            }
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout base = null;
            ViewHolder holder = null;
            //try to reuse the views
            if(convertView != null && convertView instanceof RelativeLayout) {
                // Only RelativeLayout rows are reused; anything else is replaced by a fresh
                // inflation, and its holder comes from the row tag.
                base = (RelativeLayout) convertView;
                holder = (ViewHolder) base.getTag();
            }

            if (base == null) {
                holder = new ViewHolder();
                base = (RelativeLayout) mInflater.inflate(R.layout.my_content_picker_row, parent, false);
                holder.icon = (ImageView) base.findViewById(R.id.icon);
                holder.name = (TextView) base.findViewById(R.id.name);
                holder.size = (TextView) base.findViewById(R.id.size);
                holder.divider = (ImageView) base.findViewById(R.id.divider);
                holder.textContainer = base.findViewById(R.id.text_container);
                holder.rearrange = (ImageView) base.findViewById(R.id.rearrange);
                holder.delete = (ImageView) base.findViewById(R.id.remove);

                // Listeners are attached once per inflated row and read the holder at click time,
                // so they follow the pack the row currently shows.
                holder.delete.setOnClickListener(mRemoveListener);
                // The rearrange handle reacts only to touches, which start a drag on ACTION_DOWN.
                holder.rearrange.setOnClickListener(null);
                holder.rearrange.setOnTouchListener(mRearrangeOnTouchListener);

                base.setOnClickListener(mClickListener);

                // The delete button gets the holder too, because the remove listener receives the
                // button, not the row.
                holder.delete.setTag(holder);
                base.setTag(holder);
            }


            // Set on every bind, so recycled rows also take part in drag-and-drop.
            base.setOnDragListener(mOnDragListener);

            // Icon and name are made visible first because a recycled row may have been the
            // placeholder, which hides them.
            Category category = mCategories.get(position);
            holder.icon.setVisibility(View.VISIBLE);
            holder.name.setVisibility(View.VISIBLE);
            holder.category = category;
            holder.name.setText(category.getName());
            // Bytes are shown in megabytes: 5,242,880 bytes / 1024 / 1024 = 5.0.
            holder.size.setText(mContext.getString(R.string.size_in_mb, category.getSize() / 1024f / 1024f));
            holder.position = position;

            // Size appears only for packs that are neither predefined nor from an external source.
            if (!holder.category.isPredefined() && !holder.category.isExternalSource()) {
                holder.size.setVisibility(View.VISIBLE);
            } else {
                holder.size.setVisibility(View.GONE);
            }

            if (mShowText) {
                holder.textContainer.setVisibility(View.VISIBLE);
            } else {
                holder.textContainer.setVisibility(View.GONE);
            }

            // Predefined packs never show a delete button, even in settings.
            if (mShowDelete && !holder.category.isPredefined()) {
                holder.delete.setVisibility(View.VISIBLE);
            } else {
                holder.delete.setVisibility(View.GONE);
            }

            if (mShowRearrange) {
                holder.rearrange.setVisibility(View.VISIBLE);
            } else {
                holder.rearrange.setVisibility(View.GONE);
            }

            // The placeholder row is left as an empty slot of the same height, hiding content but
            // not collapsing it.
            if (CATEGORY_ID_DRAG_INSERT.equals(category.getId())) {
                holder.icon.setVisibility(View.INVISIBLE);
                holder.name.setVisibility(View.INVISIBLE);
                holder.size.setVisibility(View.INVISIBLE);
                holder.textContainer.setVisibility(View.INVISIBLE);
                holder.rearrange.setVisibility(View.GONE);
                holder.delete.setVisibility(View.GONE);
            }

            // The divider marks the end of the non-external packs. Example: 5 rows with an
            // external pack last puts the divider under row 3; with no external pack last it goes
            // under row 4.
            boolean isLastCategory = (position == getCount() - 1) &&
                    !mCategories.get(position).isExternalSource();

            boolean isLastButOneCategory = (position == getCount() - 2) &&
                    mCategories.get(position+1).isExternalSource();

            if ((isLastCategory || isLastButOneCategory) && mShowDivider) {
                holder.divider.setVisibility(View.VISIBLE);
            } else {
                holder.divider.setVisibility(View.GONE);
            }

            // Called on every bind; loadIcon clears the old image only when the row switches to
            // another pack.
            loadIcon(category, holder.icon);

            // The selected row is activated in any case; with mSetSelectedBackground it keeps the
            // settings background from the other branch.
            if (category.getId().equals(mSelectedId) && mShowSelection) {
                if (!mSetSelectedBackground) {
                    base.setBackgroundColor(ContextCompat.getColor(
                            mContext, R.color.content_details_picker_background));
                }
                base.setActivated(true);
            } else if (mShowSelection) {
                base.setBackgroundResource(R.drawable.my_content_picker_settings_bg);
                base.setActivated(false);
            } else {
                // Resource id 0 removes the background entirely when selection is not shown.
                base.setBackgroundResource(0);
                base.setActivated(false);
            }

            return base;
        }

        /**
         * Only sets flags; no rows are redrawn until the next notifyDataSetChanged or layout pass.
         */
        public void setMode(MyContentMode mode) {
            switch(mode) {
                case PICKER:
                    mShowText = !mShowIconsOnly;
                    mShowDelete = false;
                    mShowRearrange = false;
                    mShowDivider = true;
                    mShowSelection = true;
                    break;
                case SETTINGS:
                    mShowText = true;
                    mShowDelete = true;
                    mShowRearrange = true;
                    mShowDivider = false;
                    // In icon-only settings mode rows are not highlighted, and mClickListener
                    // ignores taps.
                    mShowSelection = !mShowIconsOnly;
                    break;

                default: break;
            }
        }

        /**
         * Keeps the current selection when its id is still present, otherwise falls back to the
         * first pack. Example: selected "b" and new list [a, c] gives "a" at position 0; an empty
         * list gives no selection.
         */
        public void setCategories(List<Category> categories) {
            mCategories.clear();
            mCategories.addAll(categories);

            boolean validSelected = false;
            mSelectedPosition = 0;

            if (mCategories.size() > 0) {
                if (mSelectedId != null) {
                    int i = 0;
                    for (Category c : mCategories) {
                        if (c.getId().equals(mSelectedId)) {
                            validSelected = true;
                            mSelectedPosition = i;
                            break;
                        }
                        i++;
                    }

                    if (!validSelected) {
                        mSelectedId = mCategories.get(0).getId();
                    }
                } else {
                    mSelectedId = mCategories.get(0).getId();
                }
            } else {
                // No categories available, so selected ID must be null
                mSelectedId = null;
            }

            notifyDataSetChanged();
        }

        public List<Category> getCategories() {
            return mCategories;
        }

        /**
         * Relies on mSelectedPosition matching mSelectedId; null only when there is no selection.
         */
        public Category getSelectedCategory() {
            if (mSelectedId != null) {
                return mCategories.get(mSelectedPosition);
            } else {
                return null;
            }
        }

        /**
         * Positions at or beyond the list size are ignored and leave the selection unchanged.
         */
        public void setSelected(int position) {
            if (position < mCategories.size()) {
                mSelectedId = mCategories.get(position).getId();
                mSelectedPosition = position;
                notifyDataSetChanged();
            }
        }

        /**
         * An id not in the list leaves the selection unchanged and does not notify; the fragment
         * relies on this to keep the adapter's fallback.
         */
        public void setSelected(String categoryId) {
            for (int i = 0; i < mCategories.size(); i++) {
                if (mCategories.get(i).getId().equals(categoryId)) {
                    mSelectedId = categoryId;
                    mSelectedPosition = i;
                    notifyDataSetChanged();
                    break;
                }
            }
        }

        private final View.OnClickListener mRemoveListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewHolder holder = (ViewHolder) v.getTag();
                if (mListener != null) {
                    mListener.onRemove(holder.category);
                }

            }
        };

        private final View.OnClickListener mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In modes without a visible selection, taps on a row do nothing.
                if (!mShowSelection) {
                    return;
                }

                ViewHolder holder = (ViewHolder) v.getTag();
                if (mListener != null) {
                    mListener.onSelected(holder.category);
                }
            }
        };

        private final View.OnTouchListener mRearrangeOnTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only ACTION_DOWN starts a drag; returning true for every event keeps the rest of
                // the gesture on the handle.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    final int categorySize = mCategories.size();
                    // At least two packs are required; the drop code reads the pack at index 1
                    // when the drag ends at the top.
                    if (!mRearrangeUpdateOngoing && categorySize > 1) {
                        // The handle must sit directly inside the row, whose tag holds the
                        // ViewHolder.
                        View categoryView = (View) view.getParent();
                        ViewHolder viewHolder = (ViewHolder) categoryView.getTag();
                        if (viewHolder.position >= 0 &&
                                viewHolder.position <= categorySize - 1) {
                            // Set up flags for auto-scroll detection
                            mDragFirstMove = true;
                            // The first ACTION_DRAG_ENTERED after this only records its Y, so
                            // auto-scroll can't start before there is a previous position to
                            // compare with.
                            mDragScrollingUp = false;
                            mDragScrollingDown = false;

                            mDragCategory = mCategories.get(viewHolder.position);
                            CategoryDragShadowBuilder builder =
                                    new CategoryDragShadowBuilder(
                                            categoryView, (int) event.getX(),
                                            (int) event.getY());

                            // The clip carries the pack id under a private MIME type; the row view
                            // is passed as local state.
                            ClipData data = new ClipData(
                                    mContext.getString(R.string.editor_tool_stickers),
                                    new String[]{"sketch.internal/x-sticker-pack"},
                                    new ClipData.Item(viewHolder.category.getId()));

                            categoryView.startDrag(data, builder, categoryView, 0);

                            // The dragged row is replaced by an empty placeholder
                            mCategories.set(viewHolder.position, createInsertCategory());
                            // The placeholder now occupies the start index, so dropping without
                            // moving gives an insert position equal to this and no storage write.
                            mDragStartPosition = viewHolder.position;
                            notifyDataSetChanged();
                        }
                    }
                }

                return true;
            }
        };

        /**
         * Shadow matches the row's size and is held at the point where the finger touched it.
         */
        private class CategoryDragShadowBuilder extends View.DragShadowBuilder {

            final int mWidth;
            final int mHeight;
            final int mTouchX;
            final int mTouchY;

            @SuppressWarnings("deprecation")
            CategoryDragShadowBuilder(View categoryView, int touchX, int touchY) {
                super(categoryView);

                // A null or unmeasured view gives zero sizes, which makes onProvideShadowMetrics
                // fall back to the default.
                mWidth = categoryView != null ? categoryView.getWidth() : 0;
                mHeight = categoryView != null ? categoryView.getHeight() : 0;

                mTouchX = touchX;
                mTouchY = touchY;
            }

            @Override
            public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
                if (mWidth > 0 && mHeight > 0) {
                    // flip touch X to account for mirroring
                    int touchX = mTouchX;
                    // In right-to-left layouts the touch X is measured from the other side of the
                    // list's parent. Example: parent width 400 and touch X 50 gives 350.
                    if (SystemUIUtils.isRTL(mContext)) {
                        View listViewParent = (View) mListView.getParent();
                        touchX = listViewParent.getWidth() - mTouchX;
                    }

                    shadowSize.set(mWidth, mHeight);
                    shadowTouchPoint.set(touchX, mTouchY);
                } else {
                    super.onProvideShadowMetrics(shadowSize, shadowTouchPoint);
                }
            }
        }

        private final View.OnDragListener mOnDragListener =
                new View.OnDragListener() {

            @Override
            public boolean onDrag(View view, DragEvent event) {
                // Each row reports the position stored at its last bind.
                final int position = ((ViewHolder) view.getTag()).position;

                switch (event.getAction()) {
                    case DragEvent.ACTION_DRAG_ENDED: {
                        // Any pending scrolling is terminated by this action
                        mDragScrollingUp = false;
                        // The platform delivers ACTION_DRAG_ENDED to every row whose listener
                        // accepted the drag, so this block runs once per row. The first run
                        // replaces the placeholder, and later runs find no placeholder and do
                        // nothing.
                        mDragScrollingDown = false;

                        int insertPosition = findInsertPosition();

                        if (insertPosition >= 0) {
                            int orderIndex;
                            // Takes the order index of the pack just above the drop point.
                            // Example: dropped at position 3 with position 2 at index 7 gives 7.
                            // At the top it takes position 1's index plus one: 10 gives 11.
                            if (insertPosition != 0) {
                                orderIndex = mCategories.get(insertPosition - 1).getOrderIndex();
                            } else {
                                orderIndex = mCategories.get(1).getOrderIndex() + 1;
                            }

                            // The dragged pack goes back into the list at the placeholder's slot
                            // before storage is updated, so the list shows the new order right
                            // away.
                            mCategories.set(insertPosition, mDragCategory);
                            notifyDataSetChanged();

                            // Now that cosmetic effects are dealt with, update the
                            // database. But lock user input until update is complete!
                            if (insertPosition != mDragStartPosition) {
                                // Set before the write starts and cleared only by the completion
                                // callback; until then onTouch refuses new drags.
                                mRearrangeUpdateOngoing = true;
                                StickerManager.updateOrderIndex(mContext, mDragCategory.getId(), orderIndex, new Runnable() {
                                    @Override
                                    public void run() {
                                        mRearrangeUpdateOngoing = false;
                                    }
                                });
                            }
                        }
                        break;
                    }
                    case DragEvent.ACTION_DRAG_ENTERED: {
                        int dragPositionY = (int) event.getY();
                        // Positions outside the list skip moving and scrolling, but the Y and
                        // first-move flag are still updated below.
                        if (position >= 0 && position <= mCategories.size() - 1) {
                            // Scroll the list view based on whether we've reached the top or the bottom
                            // of the current sticker packs screen
                            int firstVisiblePosition = mListView.getFirstVisiblePosition();
                            int lastVisiblePosition = mListView.getLastVisiblePosition();

                            // Entering a row away from the edge stops an auto-scroll in that
                            // direction.
                            if (mDragScrollingUp && position > firstVisiblePosition) {
                                mDragScrollingUp = false;
                            } else if (mDragScrollingDown && position < lastVisiblePosition) {
                                mDragScrollingDown = false;
                            }

                            // Move the drag insert position (= the position to where the category
                            // would permanently move when the drag ends)
                            if (!mDragScrollingUp && !mDragScrollingDown) {
                                // Moving the placeholder: removing it shifts later rows up, then
                                // it is inserted at the entered position. Example: [A,B,P,C,D]
                                // entering row 4 gives [A,B,C,D,P]; entering row 1 gives
                                // [A,P,B,C,D].
                                if (!CATEGORY_ID_DRAG_INSERT.equals(mCategories.get(position).getId())) {
                                    int insertPosition = findInsertPosition();
                                    if (insertPosition >= 0) {
                                        mCategories.remove(insertPosition);
                                        mCategories.add(position, createInsertCategory());
                                        notifyDataSetChanged();
                                    }
                                }
                            }

                            // Auto-scroll starts only when the drag moves toward an edge while
                            // over the first or last visible row, after a SCROLL_UPDATE_WAIT
                            // delay.
                            if (!mDragFirstMove) {
                                // Prepare scrolling if we're over the first or last position
                                if (dragPositionY < mDragPreviousY && position <= firstVisiblePosition ) {
                                    mDragScrollingUp = true;
                                    mListView.postDelayed(mDragScrollRunnable, SCROLL_UPDATE_WAIT);
                                } else if (dragPositionY > mDragPreviousY && position >= lastVisiblePosition) {
                                    mDragScrollingDown = true;
                                    mListView.postDelayed(mDragScrollRunnable, SCROLL_UPDATE_WAIT);
                                }
                            }
                        }
                        // Stored for every entered event, so the direction is always judged
                        // against the most recent one.
                        mDragPreviousY = dragPositionY;
                        mDragFirstMove = false;
                        break;
                    }
                    case DragEvent.ACTION_DRAG_EXITED:
                        // Leaving row 1 upward while the list is at the top moves the placeholder
                        // to position 1.
                        if (position == 1 &&
                                mListView.getFirstVisiblePosition() == 0 &&
                                event.getY() <= mDragPreviousY) {
                            int insertPosition = findInsertPosition();
                            if (insertPosition >= 0) {
                                mCategories.remove(insertPosition);
                                mCategories.add(position, createInsertCategory());

                                notifyDataSetChanged();
                            }
                        }
                        break;

                    default:
                        break;
                }
                return true;
            }
        };

        // Variables required for keeping track of last-moved Y to refine scrolling, and adding
        // a delay before scrolling is enabled
        private int mDragPreviousY;
        /**
         * True from ACTION_DOWN until the first ACTION_DRAG_ENTERED has been handled.
         */
        private boolean mDragFirstMove;
        /**
         * While either scroll flag is set, mDragScrollRunnable keeps re-posting itself and
         * ACTION_DRAG_ENTERED does not move the placeholder.
         */
        private boolean mDragScrollingUp;
        private boolean mDragScrollingDown;
        /**
         * Index where the drag began; a drop at the same index skips the storage write.
         */
        private int mDragStartPosition;
        /**
         * The pack being dragged; it is outside mCategories until the drop puts it back.
         */
        private Category mDragCategory;

        // The runnable for scrolling
        private final Runnable mDragScrollRunnable = new Runnable() {
            @Override
            public void run() {
                // Each run scrolls one row and re-posts itself until the edge is reached or a flag
                // is cleared by a drag event.
                if (mDragScrollingUp) {
                    // Scroll up
                    int currentFirstPosition = mListView.getFirstVisiblePosition();
                    // Position 0 visible means the top is reached; scrolling stops and the
                    // placeholder moves to the first slot.
                    if (currentFirstPosition > 0) {
                        currentFirstPosition--;

                        mListView.smoothScrollToPosition(currentFirstPosition);
                        mListView.postDelayed(this, SCROLL_UPDATE_WAIT);
                    } else {
                        // We've reached the top
                        mDragScrollingUp = false;

                        int insertPosition = findInsertPosition();
                        if (insertPosition >= 0) {
                            // Scroll to top to show the new position
                            int y = (int) mListView.getChildAt(0).getY();
                            // A first row partly above the list top has a negative Y; scrolling by
                            // that amount over 200 ms reveals it fully.
                            if (y < 0) {
                                mListView.smoothScrollBy(y,200);
                            }
                            mCategories.remove(insertPosition);
                            mCategories.add(0, createInsertCategory());

                            notifyDataSetChanged();
                        }
                    }
                } else if (mDragScrollingDown) {
                    // Scroll down
                    int currentLastPosition = mListView.getLastVisiblePosition();
                    // Stops once the last pack is visible, then moves the placeholder to the end.
                    if (currentLastPosition < mCategories.size() - 1) {
                        currentLastPosition++;

                        mListView.smoothScrollToPosition(currentLastPosition);
                        mListView.postDelayed(this, SCROLL_UPDATE_WAIT);
                    } else {
                        // We've reached the bottom - see if we need to move the position indicator
                        mDragScrollingDown = false;

                        int insertPosition = findInsertPosition();
                        if (insertPosition >= 0) {
                            // Scroll to bottom to show the new position
                            int lastItemPosition = currentLastPosition -
                                    mListView.getFirstVisiblePosition();
                            // The child index is the adapter position minus the first visible
                            // position, since list children cover only visible rows.
                            View lastItem = mListView.getChildAt(lastItemPosition);

                            int lastItemTopY = (int) lastItem.getY();      // Top of the bottom view
                            int lastItemBottomY = lastItemTopY +
                                    lastItem.getHeight();           // Bottom of the bottom view
                            int viewHeight = mListView.getHeight();        // Listview's own height
                            // Scrolls by the overhang. Example: list height 800 and last row
                            // bottom 860 scrolls by 60.
                            if (lastItemBottomY > viewHeight) {
                                mListView.smoothScrollBy(lastItemBottomY - viewHeight, 200);
                            }
                            mCategories.remove(insertPosition);
                            mCategories.add(createInsertCategory());

                            notifyDataSetChanged();

                        }
                    }
                }
            }
        };

        /**
         * Builds a fresh placeholder each time; the adapter recognises it only by its id.
         */
        private Category createInsertCategory() {
            return new Category(CATEGORY_ID_DRAG_INSERT, null, null, null, null, null, null,
                    CATEGORY_ID_DRAG_INSERT, null, null, null, null, 0, false, false, false, false, 0, null, 0, false,
                    false, false);
        }

        /**
         * Returns the placeholder's index, or -1 when no drag is in progress or the drop has
         * already been applied.
         */
        private int findInsertPosition() {
            Category c;
            int size = mCategories.size();

            for (int i = 0; i < size; i++) {
                c = mCategories.get(i);
                if (CATEGORY_ID_DRAG_INSERT.equals(c.getId())) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * The ImageView's tag records the pack it should show. A callback for another pack is
         * discarded, so a recycled row never shows a stale icon.
         */
        private void loadIcon(Category category, ImageView view) {
            final String id = category.getId();
            // The image is cleared only when the row now shows another pack, so rebinding the same
            // pack doesn't blank it.
            if (!id.equals(view.getTag())) {
                view.setImageBitmap(null);
            }
            view.setTag(id);

            // The pending load holds only a weak reference, so it does not keep a discarded row
            // alive.
            final WeakReference<ImageView> ref = new WeakReference<>(view);

            mCategoryThumbCache.load(category, new CachedLoader.LoaderListener<Bitmap>() {
                @Override
                public void onLoadResult(Bitmap result) {
                    ImageView imageView = ref.get();
                    if (imageView != null && imageView.getTag().equals(id)) {
                        imageView.setImageBitmap(result);
                    }
                }
            });
        }
    }
}
