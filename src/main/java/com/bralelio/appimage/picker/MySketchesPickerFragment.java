/*
 * Shows the user's local sketches as a grid of thumbnails with a fixed "add" cell in front, and
 * hands the tapped sketch's id back to the hosting activity. A loader started in onActivityCreated
 * fills the adapter with SketchItem results and empties it on reset. The adapter shifts every data
 * index by one to make room for the add cell. Tapping the add cell opens a SizeSelectorFragment.
 * Tapping a sketch sets RESULT_OK with EXTRA_SKETCH_ID and finishes the activity.
 */
package com.bralelio.appimage.picker;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.SizeSelectorFragment;
import com.bralelio.appimage.dashboard.LocalSketchLoader;
import com.bralelio.appimage.storage.SketchFileUtils;
import com.bralelio.appimage.ui.ImageViewLoader;
import com.bralelio.appimage.ui.SquareImageView;
import com.bralelio.appimage.utils.GlobalFutureImageCache;
import com.bralelio.appimage.utils.ImageLoader;

import java.util.List;

public class MySketchesPickerFragment extends Fragment {
    /**
     * Key for the long sketch id placed in the result intent.
     */
    public static final String EXTRA_SKETCH_ID = "picked_sketch_id";
    /**
     * Grid slot reserved for the add cell; the adapter offsets every sketch by this one slot.
     */
    private static final int ADD_BUTTON_POSITION = 0;


    private GridView mGridView;
    private SketchThumbAdapter mAdapter;

    private final LoaderManager.LoaderCallbacks<List<LocalSketchLoader.SketchItem>> mLoaderCallback =
            new LoaderManager.LoaderCallbacks<List<LocalSketchLoader.SketchItem>>() {
        @Override
        public Loader<List<LocalSketchLoader.SketchItem>> onCreateLoader(int id, Bundle args) {
            return new LocalSketchLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<List<LocalSketchLoader.SketchItem>> loader,
                List<LocalSketchLoader.SketchItem> sketches) {
            // Clearing before adding makes each delivery replace the list rather than append to
            // it; a null result leaves only the add cell.
            mAdapter.clear();
            if (sketches != null) {
                mAdapter.addAll(sketches);
            }
        }

        @Override
        public void onLoaderReset(Loader<List<LocalSketchLoader.SketchItem>> loader) {
            mAdapter.clear();
        }
    };

    private final AdapterView.OnItemClickListener mItemClickListener =
            new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Because the adapter reports stable ids, the id argument here comes from
                    // SketchThumbAdapter.getItemId.
                    if (position==ADD_BUTTON_POSITION) {
                        // The add cell does not return a result; it adds a SizeSelectorFragment
                        // with no container, and commitAllowingStateLoss keeps the commit from
                        // throwing if the activity's state has already been saved.
                        SizeSelectorFragment fragment = SizeSelectorFragment.newInstance(1);
                        getFragmentManager().beginTransaction()
                                .add(fragment, "SizeSelectorFragment").commitAllowingStateLoss();
                    } else {
                        // For a sketch cell, id is that SketchItem's id, so the caller reads it
                        // back as a long extra.
                        Intent data = new Intent();
                        data.putExtra(EXTRA_SKETCH_ID, id);
                        getActivity().setResult(Activity.RESULT_OK, data);
                        getActivity().finish();
                    }
                }
            };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sketch_picker_fragment, container, false);

        mGridView = (GridView) view.findViewById(R.id.grid_view);
        mGridView.setOnItemClickListener(mItemClickListener);
        mGridView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // Draws the selection highlight over the thumbnail instead of behind it.
        mGridView.setDrawSelectorOnTop(true);
        View emptyView = view.findViewById(R.id.empty);
        mGridView.setEmptyView(emptyView);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must exist before initLoader because the callbacks write to mAdapter, and
        // onLoadFinished can run from inside initLoader when data is already loaded.
        mAdapter = new SketchThumbAdapter(getActivity());
        mGridView.setAdapter(mAdapter);

        // Loader id 0 with no arguments; on a configuration change initLoader reconnects to the
        // existing loader instead of starting a new one.
        getLoaderManager().initLoader(0, null, mLoaderCallback);
    }

    /**
     * Array adapter whose visible positions are one ahead of its stored items, with position 0
     * rendered as the add cell.
     */
    private class SketchThumbAdapter extends ArrayAdapter<LocalSketchLoader.SketchItem> {
        /**
         * Built over GlobalFutureImageCache, so decoded thumbnails are shared through that cache
         * rather than held per adapter.
         */
        final ImageLoader mImageLoader;

        SketchThumbAdapter(Context context) {
            // Resource id 0 is passed because getView builds its own views.
            super(context, 0);
            mImageLoader = ImageLoader.builder(context)
                    .withMemoryCache(GlobalFutureImageCache.getInstance())
                    .build();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public long getItemId(int position) {
            // The add cell and any position at or past getCount give -1. For example, position 3
            // reads getItem(3), which is stored item 2, and returns its id.
            return position < getCount() && position!= ADD_BUTTON_POSITION
                    ? getItem(position).id : -1;
        }

        @Override
        public int getCount() {
            // One extra slot for the add cell.
            return super.getCount() + 1;
        }

        @Nullable
        @Override
        public LocalSketchLoader.SketchItem getItem(int position) {
            // Visible position 1 maps to stored item 0; position 0 would map to -1, so callers
            // skip the add cell first.
            return super.getItem(position-1);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            ImageView view;
            // A recycled ImageView keeps the ImageViewLoader in its tag; a new cell gets a
            // SquareImageView and a fresh loader.
            if (convertView instanceof ImageView) {
                view = (ImageView) convertView;
            } else {
                view = new SquareImageView(parent.getContext());
                view.setTag(new ImageViewLoader(view, mImageLoader));
            }
            if (position==ADD_BUTTON_POSITION) {
                view.setImageResource(R.drawable.ic_add_48dp_light);
                view.setBackgroundResource(R.drawable.dashed_border);
                view.setScaleType(ImageView.ScaleType.CENTER);
            } else {
                LocalSketchLoader.SketchItem item = getItem(position);

                // Scale type and background are reset here because a recycled view may last have
                // been the add cell.
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                view.setBackgroundColor(0xFFFFFFFF);
                ImageViewLoader imageViewLoader = (ImageViewLoader) view.getTag();
                String thumbnailPath = SketchFileUtils.getThumbnailPath(view.getContext(), item.id);
                // The modified date in the key makes an edited sketch miss the old cache entry.
                // For example, thumbnail path P with date 1000 gives key "P_1000".
                String cacheKey = thumbnailPath + "_" + item.modifiedDate;
                imageViewLoader.loadAsync(Uri.parse(thumbnailPath), cacheKey);
            }

            return view;
        }
    }
}
