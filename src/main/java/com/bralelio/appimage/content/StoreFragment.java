/*
 * Hosts a two-tab sticker store, an available-packs tab and a my-content picker tab, shown in a
 * ViewPager that a TabViewLayout drives. newInstance turns the creation flags into boolean
 * arguments, and onCreateView reads them back to choose each tab's arguments, the starting tab,
 * the tab colors and an optional rounded outline. A retained DataFragment, looked up in the
 * activity's fragment manager, reports sticker and pack selections through the
 * OnContentSelectedListener callbacks. Those callbacks are forwarded to the StoreFragmentListener
 * given to setListener. Results from the store activity reach onActivityResult and go either to
 * the same callbacks or to the first tab.
 */
package com.bralelio.appimage.content;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Outline;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;

import com.bralelio.appimage.R;
import com.bralelio.appimage.tools.stickertool.Sticker;
import com.bralelio.appimage.ui.TabPagerAdapter;
import com.bralelio.appimage.ui.TabViewLayout;
import com.bralelio.appimage.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class StoreFragment extends Fragment implements DataFragment.OnContentSelectedListener {
    public static final String TAG = "sketch:store:tag";

    /**
     * Each flag is a single bit, so flags can be OR'd together; for example FLAG_SHOW_PICKER |
     * FLAG_ROUNDED_CORNERS is 0x09.
     */
    public static final int FLAG_SHOW_PICKER = 0x01;
    public static final int FLAG_SHOW_ACTIONBAR = 0x02;
    public static final int FLAG_HIDE_START_USING = 0x04;
    public static final int FLAG_ROUNDED_CORNERS = 0x08;

    /**
     * Argument keys. FULLSCREEN_KEY holds the inverse of FLAG_SHOW_ACTIONBAR, not the flag itself.
     */
    private static final String FULLSCREEN_KEY = "fullscreen_key";
    private static final String REQUEST_PICKER_KEY = "request_picker";
    private static final String HIDE_START_USING_KEY = "hide_start_using";
    private static final String PICKER_SELECTED_CATEGORY_KEY = "selected_category";
    private static final String ROUNDED_CORNERS_KEY = "corner_radius";

    private ViewPager mViewPager;
    private TabPagerAdapter mAdapter;
    /**
     * Index of the my-content tab. It is set only in picker mode and stays 0 otherwise, and
     * onContentPackSelected reads it only in picker mode.
     */
    private int mPickerPosition;
    /**
     * Shared retained DataFragment; this fragment registers as its listener in onCreateView and
     * unregisters in onDestroy.
     */
    private DataFragment mData;
    private StoreFragmentListener mListener;

    public interface StoreFragmentListener {
        void onStickerSelected(@NonNull Sticker sticker);
        void onStickerPackSelected(@NonNull String packName);
    }

    /**
     * Sets the mode in which this content store will operate.
     *
     * @param flags: {@link StoreFragment#FLAG_SHOW_PICKER}, {@link StoreFragment#FLAG_SHOW_ACTIONBAR},
     *               {@link StoreFragment#FLAG_HIDE_START_USING}, {@link StoreFragment#FLAG_ROUNDED_CORNERS}
     */
    public static StoreFragment newInstance(int flags) {
        return newInstance(flags, null);
    }

    public static StoreFragment newInstance(int flags, @Nullable String selectedCategory) {
        StoreFragment fragment = new StoreFragment();
        Bundle args = new Bundle();
        args.putBoolean(REQUEST_PICKER_KEY, (flags & FLAG_SHOW_PICKER) > 0);
        args.putBoolean(HIDE_START_USING_KEY, (flags & FLAG_HIDE_START_USING) > 0);
        // Fullscreen is on when the action-bar flag is absent; flags 0x01 give fullscreen true,
        // while 0x03 give false.
        args.putBoolean(FULLSCREEN_KEY, (flags & FLAG_SHOW_ACTIONBAR) == 0);
        args.putBoolean(ROUNDED_CORNERS_KEY, (flags & FLAG_ROUNDED_CORNERS) > 0);

        // The category is stored only when it is non-empty, so a null or empty value leaves the
        // key absent and onCreateView later reads null for it.
        if (StringUtils.isNotEmpty(selectedCategory)) {
            args.putString(PICKER_SELECTED_CATEGORY_KEY, selectedCategory);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // if the device's locale changed, update the category database.
        new UpdateCategoryLanguageTask(getActivity()).execute();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final Activity activity = getActivity();

        // The DataFragment is reused by tag, so the stores in one activity share a single
        // instance; setRetainInstance keeps it alive across activity recreation.
        mData = (DataFragment) activity.getFragmentManager().findFragmentByTag(DataFragment.TAG);
        if (mData == null) {
            mData = DataFragment.newInstance();
            mData.setRetainInstance(true);
            activity.getFragmentManager().beginTransaction()
                    .add(mData, DataFragment.TAG).commit();
        }
        mData.addDataFragmentListener(this);

        final View view = inflater.inflate(R.layout.store_fragment, container, false);

        final Bundle args = getArguments();
        // Each setting defaults to false when there are no arguments, so a fragment built without
        // newInstance gets neither picker mode nor fullscreen.
        final boolean isRequestingContent = args != null && args.getBoolean(REQUEST_PICKER_KEY, false);
        final boolean fullscreen = args != null && args.getBoolean(FULLSCREEN_KEY, false);
        final boolean hideStartUsing = args != null && args.getBoolean(HIDE_START_USING_KEY, false);
        final boolean roundedCorners = args != null && args.getBoolean(ROUNDED_CORNERS_KEY, false);

        List<TabPagerAdapter.TabElement> tabs = new ArrayList<>();

        // The available tab is always added first and gets an extra argument only in
        // hide-start-using mode.
        if (hideStartUsing) {
            Bundle availableArgs = new Bundle();
            availableArgs.putBoolean("hide_start_using_key", true);
            tabs.add(new TabPagerAdapter.TabElement(getString(R.string.available_content_tab), AvailablePacksFragment.class, availableArgs));
        } else {
            tabs.add(new TabPagerAdapter.TabElement(getString(R.string.available_content_tab), AvailablePacksFragment.class));
        }

        // In picker mode the picker tab receives the chosen category, which may be null, plus
        // editor_launch when fullscreen; otherwise it receives expand_settings instead.
        if (isRequestingContent) {
            final String selectedCategory = args.getString(PICKER_SELECTED_CATEGORY_KEY);
            Bundle pickerArgs = new Bundle();
            pickerArgs.putString("selected_category_id", selectedCategory);
            if (fullscreen) {
                pickerArgs.putBoolean("editor_launch", true);
            }
            tabs.add(new TabPagerAdapter.TabElement(getString(R.string.my_content_tab), MyContentPickerFragment.class, pickerArgs));
        } else {
            Bundle pickerArgs = new Bundle();
            pickerArgs.putBoolean("expand_settings", true);
            tabs.add(new TabPagerAdapter.TabElement(getString(R.string.my_content_tab), MyContentPickerFragment.class, pickerArgs));
        }

        // The adapter is built on the activity's fragment manager, the same one that holds the
        // DataFragment.
        mAdapter = new TabPagerAdapter(activity.getFragmentManager(), activity, tabs);

        // The selected tab depends on the mode this fragment launches in.
        final int selectedTab;
        // The starting tab is found by its title. In picker mode that index is also kept in
        // mPickerPosition so later pack selections can switch back to it.
        if (isRequestingContent) {
            selectedTab = mAdapter.getPosition(getString(R.string.my_content_tab));
            mPickerPosition = selectedTab;
        } else {
            selectedTab = mAdapter.getPosition(getString(R.string.available_content_tab));
        }

        final TabViewLayout mTabsLayout = (TabViewLayout) view.findViewById(R.id.tabs);

        ViewCompat.setElevation(mTabsLayout, getResources().getDimensionPixelSize(R.dimen.tab_standard_elevation));

        // Different design in the editor
        if (fullscreen) {
            // Fullscreen (editor) mode recolors the tab strip, and passes the same indicator color
            // to the adapter as an override.
            mTabsLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.picker_tabs_bg));
            final int indicatorColor = ContextCompat.getColor(activity, R.color.picker_indicator);
            mTabsLayout.setIndicatorColor(indicatorColor);
            mAdapter.setColorOverride(indicatorColor);
        }

        mTabsLayout.setAdapter(mAdapter, selectedTab);

        mViewPager = (ViewPager) view.findViewById(R.id.pager);
        mTabsLayout.bindToPager(mViewPager);

        // The outline API exists only from Lollipop on, so on older devices the corners stay
        // square even when the flag is set.
        if (roundedCorners && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setOutlineProvider(new ViewOutlineProvider() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void getOutline(View view, Outline outline) {
                    // The outline is rebuilt from the view's current size on each call, so it
                    // follows layout changes.
                    Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
                    int cornerRadius = getResources().getDimensionPixelSize(R.dimen.toolbar_border_radius);
                    outline.setRoundRect(rect, cornerRadius);
                }
            });
            // Clipping to the outline is what makes the rounded shape cut off child content at the
            // corners.
            view.setClipToOutline(true);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The DataFragment is retained and outlives this fragment, so without this removal it
        // would keep calling a destroyed fragment.
        mData.removeDataFragmentListener(this);
    }

    @Override
    public void onContentSelected(Sticker content) {
        // With no listener set, the selected sticker is dropped.
        if (mListener != null) {
            mListener.onStickerSelected(content);
        }
    }

    @Override
    public void onContentPackSelected(String packId) {
        // In picker mode the pager jumps to the picker tab and passes it the pack id. The listener
        // is notified in either mode.
        final Bundle args = getArguments();
        final boolean isRequestingContent = args != null && args.getBoolean(REQUEST_PICKER_KEY, false);
        if (isRequestingContent) {
            mViewPager.setCurrentItem(mPickerPosition);
            // getTabObject can return null when the picker page has not been created yet; then
            // only the page switch happens.
            MyContentPickerFragment fragment = (MyContentPickerFragment) mAdapter.getTabObject(mPickerPosition);
            if (fragment != null) {
                fragment.setSelectedCategory(packId);
            }
        }

        if (mListener != null) {
            mListener.onStickerPackSelected(packId);
        }
    }

    public void setListener(StoreFragmentListener listener) {
        mListener = listener;
    }

    /**
     * Handles results from the content store: a reload request is forwarded to
     * {@link AvailablePacksFragment}, a selected sticker or sticker pack is handled here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results for SELECT_STICKER_REQUEST that carry data are handled here, and
        // everything else goes to the default handling. A reload flag takes precedence over a
        // sticker, a sticker over a pack, and an empty pack id is ignored.
        if (requestCode == StoreActivity.SELECT_STICKER_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            // Redirect to the proper fragment
            boolean reload = data.getBooleanExtra("sketch:ContentStoreActivity:reload", false);
            if (reload) {
                // A reload goes to tab 0, which is the available-packs tab in the list built in
                // onCreateView. The instanceof check skips any other kind of tab.
                final Object tab = mAdapter.getTabObject(0);
                if (tab instanceof AvailablePacksFragment) {
                    ((AvailablePacksFragment) tab).onActivityResult(requestCode, resultCode, data);
                }
            } else {
                Sticker result = data.getParcelableExtra("sketch:ContentStoreActivity:sticker");
                if (result != null) {
                    onContentSelected(result);
                } else {
                    String resultId = data.getStringExtra("sketch:ContentStoreActivity:stickerPack");
                    if (StringUtils.isNotEmpty(resultId)) {
                        onContentPackSelected(resultId);
                    }
                }
            }
        } else {
            // Other request codes, non-OK results and results with no data intent go to the
            // default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
