/*
 * Shows a scrolling list of hashtags that a loader fills, with a progress footer and paging, and
 * supports prefix search and local filtering. A caller supplies the loader through the factory.
 * restartLoader records a pending search term and shows progress. onLoadFinished swaps in the
 * results, notifies the status listeners and hides progress once the loaded prefix catches up with
 * the pending term. Scrolling near the end asks loader 0 for another page unless a search is
 * pending or the list was filtered. Pending and loaded terms are kept across recreation through
 * the saved-state bundle, and row taps go to an optional listener before falling back to the
 * hashtag screen.
 */
package com.bralelio.appimage.feed;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.utils.CollectionUtils;
import com.bralelio.appimage.utils.StringUtils;

import java.text.Collator;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/*
 * 标签列表碎片
 */
public class TagListFragment extends Fragment implements SearchFragment<SearchTagLoader> {

    // 标签列表碎片的标识
    public static final String TAG = TagListFragment.class.getName();

    // 下一页限制
    private static final int NEXT_PAGE_LIMIT = 15;

    // 是否是密集布局变量键
    private static final String KEY_DENSE_LAYOUT = "dense_layout";

    // 待搜索的变量键
    private static final String KEY_PENDING_SEARCH = "pending_search";

    // 已加载的变量键
    private static final String KEY_LOADED_SEARCH = "loaded_search";

    // 标签适配器
    private TagsAdapter mAdapter;

    // 列表控件
    private ListView mListView;

    // 标签项的点击监听器
    private TagItemClickListener mClickListener;

    // 布局填充器
    private LayoutInflater mInflater;

    // 是否使用紧凑的布局
    private boolean mUseDenseLayout;

    // 加载器工厂
    private LoaderFactory<SearchTagLoader> mLoaderFactory;

    // 状态监听器的数组列表
    private final ArrayList<StatusListener> mStatusListeners = new ArrayList<>();

    // 待搜索的
    private String mPendingSearch;

    // 已加载的
    private String mLoadedSearch;

    // 排序器
    private Collator mCollator;

    // 标签列表
    private List<Hashtag> mTags = new ArrayList<>();

    // 是否已过滤
    private boolean mIsFiltered;

    // 进度视图
    private View mProgress;

    // 加载器回调
    private final LoaderManager.LoaderCallbacks<List<Hashtag>> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<Hashtag>>() {
        // Returns null while no factory has been set, so the factory is expected to be in place
        // before loader 0 is first created in onActivityCreated.
        @Override
        public Loader<List<Hashtag>> onCreateLoader(int id, Bundle args) {
            return mLoaderFactory != null ? mLoaderFactory.newLoader() : null;
        }

        @Override
        public void onLoadFinished(Loader<List<Hashtag>> loader, List<Hashtag> data) {
            SearchTagLoader tagLoader = (SearchTagLoader) loader;
            // Remembering which prefix these results belong to lets the progress check below and
            // the paging request in onScroll compare it with the pending term.
            mLoadedSearch = tagLoader.getSearchPrefix();
            mTags = data;
            // A fresh load replaces any locally filtered list, so paging is allowed again.
            mIsFiltered = false;
            // Iterates over a copy so that a listener can register or unregister during the
            // callback without a ConcurrentModificationException.
            for (StatusListener statusListener : new ArrayList<>(mStatusListeners)) {
                statusListener.onLoadFinished(loader);
            }
            mAdapter.notifyDataSetChanged();
            // Progress stays up while an older result arrives. For example, with "ca" pending,
            // results for "c" keep the spinner and the pending term, and results for "ca" hide it
            // and clear the term, which unblocks paging.
            if (StringUtils.isEmpty(mLoadedSearch) || (mLoadedSearch.equals(mPendingSearch))) {
                mProgress.setVisibility(View.GONE);
                mPendingSearch = null;
            }
        }

        @Override
        public void onLoaderReset(Loader<List<Hashtag>> loader) {

        }
    };

    // 列表的滚动监听器
    private final AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Pages when fewer than 15 rows remain below the visible ones. For example, with 100
            // total, first visible 80 and 10 visible, 10 remain, so the next page is requested.
            // Pending searches and filtered lists are excluded so the results are not mixed.
            if (totalItemCount - firstVisibleItem - visibleItemCount < NEXT_PAGE_LIMIT
                    && StringUtils.isEmpty(mPendingSearch)
                    && !mIsFiltered) {
                // Id 0 is the same id used by initLoader and restartLoader.
                SearchTagLoader loader = (SearchTagLoader) (Object) getLoaderManager().getLoader(0);
                if (loader != null) {
                    // When the next page comes back with this same prefix, onLoadFinished sees a
                    // match, hides progress and clears the pending term.
                    mPendingSearch = mLoadedSearch;
                    loader.loadNextPage();
                }
            }
        }
    };

    /**
     * Returns a new instance of this fragment, optionally using the dense layout.
     */
    public static TagListFragment newInstance(boolean dense) {
        TagListFragment fragment = new TagListFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_DENSE_LAYOUT, dense);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The dense flag picks both the footer layout and the row layout.
            mUseDenseLayout = getArguments().getBoolean(KEY_DENSE_LAYOUT);
        }
        if (savedInstanceState != null) {
            mPendingSearch = savedInstanceState.getString(KEY_PENDING_SEARCH);
            mLoadedSearch = savedInstanceState.getString(KEY_LOADED_SEARCH);
        }
        // The collator is used by filter to compare prefixes regardless of case and accents.
        mCollator = TagUtils.newCollator();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mInflater = inflater;
        View rootView = inflater.inflate(R.layout.tag_list, container, false);
        mListView = (ListView) rootView.findViewById(R.id.list);
        mListView.setOnScrollListener(mOnScrollListener);
        // The footer carries the progress indicator shown during loads.
        View footer = inflater.inflate(
                mUseDenseLayout ? R.layout.tag_list_footer_dense : R.layout.tag_list_footer,
                mListView, false);
        // Passing isSelectable as false makes the footer a non-clickable trailing row.
        mListView.addFooterView(footer, null, false);
        mProgress = footer.findViewById(R.id.progress);
        mAdapter = new TagsAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Hashtag tag = mAdapter.getItem(position);
                // A listener that returns true consumes the tap; otherwise the default hashtag
                // screen opens.
                if (mClickListener == null || !mClickListener.handleItemClick(tag)) {
                    TagUtils.launchHashtagActivity(getActivity(), tag.name);
                }
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(0, null, mLoaderCallbacks);
        // After recreation, this shows progress again if a saved search had not finished loading.
        if (mPendingSearch != null && !mPendingSearch.equals(mLoadedSearch)) {
            mProgress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_PENDING_SEARCH, mPendingSearch);
        outState.putString(KEY_LOADED_SEARCH, mLoadedSearch);
    }

    @Override
    public void setLoaderFactory(LoaderFactory<SearchTagLoader> loaderFactory) {
        mLoaderFactory = loaderFactory;
    }

    @Override
    public void registerStatusListener(StatusListener statusListener) {
        mStatusListeners.add(statusListener);
    }

    @Override
    public void unregisterStatusListener(StatusListener statusListener) {
        mStatusListeners.remove(statusListener);
    }

    public void setItemClickListener(TagItemClickListener clickListener) {
        mClickListener = clickListener;
    }

    @Override
    public void restartLoader(String searchTerm) {
        mPendingSearch = searchTerm;
        // The progress view and list are set in onCreateView, so this expects the view to exist.
        mProgress.setVisibility(View.VISIBLE);
        // Jumps back to the top so the new results start at row 0.
        mListView.setSelection(0);
        getLoaderManager().restartLoader(0, null, mLoaderCallbacks);
    }

    @Override
    public void clear() {
        mTags.clear();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void filter(CharSequence constraint) {
        // Keeps tags whose first constraint.length() characters are collator-equal to the
        // constraint. For example, "ca" keeps "Cat" and "cab" and drops "dog" and "c". The length
        // check also keeps substring in range. It narrows the current list, so repeated calls
        // narrow further and only a new load restores dropped tags.
        mTags = CollectionUtils.filter(mTags,
                hashtag -> (constraint.length() <= hashtag.name.length()
                        && mCollator.equals(constraint.toString(),
                        hashtag.name.substring(0, constraint.length()))));
        // Filtering sets this flag, which stops onScroll from paging until the next load result
        // clears it.
        mIsFiltered = true;
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    // 标签项的点击监听器接口
    public interface TagItemClickListener {
        /**
         * Return true to handle the tap and skip the default hashtag screen.
         */
        boolean handleItemClick(Hashtag tag);
    }

    // 标签适配器
    private class TagsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mTags.size();
        }

        @Override
        public Hashtag getItem(int position) {
            return mTags.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, matching hasStableIds returning false.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused. A new row is inflated only when none is offered.
            if (convertView == null) {
                convertView = mInflater.inflate(
                        mUseDenseLayout ? R.layout.tag_list_item_dense : R.layout.tag_list_item,
                        parent, false);
            }
            TextView name = (TextView) convertView.findViewById(R.id.name);
            TextView count = (TextView) convertView.findViewById(R.id.count);
            Hashtag tag = getItem(position);
            name.setText("#" + tag.name);
            // A negative count leaves the count blank. Otherwise it is formatted with the default
            // locale's grouping, such as 12345 as "12,345" in English.
            count.setText(tag.count >= 0 ? NumberFormat.getInstance().format(tag.count) : "");
            return convertView;
        }
    }
}
