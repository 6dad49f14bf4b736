/*
 * Offers a two-row list, camera or photo album, inside an alert dialog and reports the choice
 * through an ImportImageCallback. An analytics event is logged for each choice and for cancel.
 * Each row is a RowInfo holding an action code, icon and text resource ids and an optional
 * component. AddImageAdapter turns a RowInfo into a text row with a leading icon, reading
 * resources from another package when the component belongs to one. After any row click the dialog
 * dismisses itself.
 */
package com.bralelio.appimage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class ImportImageDialogFragment extends DialogFragment {
    public static final String TAG = "ImportImageDialogFragment";

    /**
     * Action codes stored in RowInfo.action and matched in the item-click switch.
     */
    private static final int TAKE_PICTURE_OPTION = 0;
    private static final int PICK_IMAGE_OPTION = 1;

    private AddImageAdapter mAdapter;
    private ImportImageCallback mCallback;

    public static ImportImageDialogFragment newInstance() {
        ImportImageDialogFragment fragment = new ImportImageDialogFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public void setCallback(ImportImageCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated dialog is not restored; it is dismissed instead
        if (savedInstanceState != null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();

        // Final so that the click listener can map a clicked position back to its row.
        final List<RowInfo> addImageList = new ArrayList<>();
        addImageList.add(new RowInfo(TAKE_PICTURE_OPTION, R.drawable.ic_editor_camera_light, R.string.sketch_dlg_image_import_choice_camera));
        addImageList.add(new RowInfo(PICK_IMAGE_OPTION, R.drawable.ic_editor_image_light, R.string.sketch_dlg_image_import_choice_album));

        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated with a null parent because the AlertDialog hosts it through setView.
        ListView listView = (ListView) inflater.inflate(R.layout.sketch_add_image_list, null);
        mAdapter = new AddImageAdapter(activity, addImageList);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (addImageList.get(position).action) {
                    case PICK_IMAGE_OPTION:
                        if (mCallback != null) {
                            Analytics.sendEvent("import_image", "album");
                            // The album choice always passes a null component.
                            mCallback.onImportImageSelected(null);
                        }
                        break;
                    case TAKE_PICTURE_OPTION:
                        if (mCallback != null) {
                            Analytics.sendEvent("import_image", "camera");
                            // Both rows built above use the three-argument constructor, so this
                            // component is null here as well.
                            mCallback.onImportPhotoSelected(addImageList.get(position).component);
                        }
                        break;
                }

                // Dismisses with state loss allowed, so a click that lands after state is saved
                // still closes the dialog; it runs even when no callback is set.
                dismissAllowingStateLoss();
            }
        });

        return new AlertDialog.Builder(activity)
                .setTitle(R.string.sketch_dlg_image_import_title)
                .setView(listView)
                .setCancelable(true)
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Called when the dialog is cancelled, for example with back, but not after a row click,
        // which dismisses instead.
        Analytics.sendEvent("import_image", "cancel");
    }

    private static class RowInfo {
        /**
         * Optional image that replaces the resource icon; it is set only through setBitmapIcon.
         */
        public Bitmap bitmap;
        public final int action;
        public final int icon;
        public final int text;
        /**
         * When set and from another package, the row's icon and text ids are resolved in that
         * package's resources.
         */
        public final ComponentName component;

        public RowInfo(int action, int icon, int text) {
            this.action = action;
            this.icon = icon;
            this.text = text;
            this.component = null;
        }

        public RowInfo(int action, int icon, int text, ComponentName component) {
            this.action = action;
            this.icon = icon;
            this.text = text;
            this.component = component;
        }

        public void setBitmapIcon(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }

    private static class AddImageAdapter extends ArrayAdapter<RowInfo> {
        private final Context mContext;
        /**
         * Every row's icon gets the intrinsic size of the first row's icon. For example, a 48 by
         * 48 first icon gives bounds 0,0,48,48 to all rows, bitmap icons included. With an empty
         * list both values stay 0.
         */
        private int mWidth;
        private int mHeight;

        public AddImageAdapter(Context mContext, List<RowInfo> items) {
            super(mContext, R.layout.sketch_add_image_list_item, items);
            this.mContext = mContext;

            if (!items.isEmpty()) {
                RowInfo rowInfo = items.get(0);
                Drawable icon = mContext.getResources().getDrawable(rowInfo.icon);
                mHeight = icon.getIntrinsicHeight();
                mWidth = icon.getIntrinsicWidth();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call; convertView is not reused.
            final TextView textView = (TextView) LayoutInflater.from(mContext).inflate(R.layout.sketch_add_image_list_item, parent, false);
            final RowInfo rowInfo = getItem(position);
            Resources res = null;

            // Rows without a component, or whose component is in this app, use the app's own
            // resources.
            if (rowInfo.component == null || rowInfo.component.getPackageName().equals(mContext.getPackageName())) {
                res = getContext().getResources();
            } else {
                try {
                    res = mContext.getPackageManager().getResourcesForActivity(rowInfo.component);
                } catch (PackageManager.NameNotFoundException exception) {
                }
            }

            // If the other package cannot be found, the row is returned with neither icon nor
            // text.
            if (res == null) {
                return textView;
            }

            // The cropped bitmap is built off the main thread. onPostExecute runs on the main
            // thread after this getView has returned, so it replaces the resource icon set below.
            if (rowInfo.bitmap != null) {
                new AsyncTask<Void, Void, Drawable>() {
                    @Override
                    protected Drawable doInBackground(Void... params) {
                        final Bitmap bitmap = ImageUtils.getCenterCroppedBitmap(rowInfo.bitmap, mWidth, mHeight);
                        return bitmap != null ? new BitmapDrawable(getContext().getResources(), bitmap) : null;
                    }

                    @Override
                    protected void onPostExecute(Drawable drawable) {
                        if (drawable != null && textView != null) {
                            drawable.setBounds(0, 0, mWidth, mHeight);
                            textView.setCompoundDrawablesRelative(drawable, null, null, null);
                        }
                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            Drawable icon = res.getDrawable(rowInfo.icon);
            if (icon != null) {
                icon.setBounds(0, 0, mWidth, mHeight);
                textView.setCompoundDrawablesRelative(icon, null, null, null);
            }

            // A text id of 0 leaves the row's text as inflated.
            if (rowInfo.text != 0)
                textView.setText(res.getString(rowInfo.text));

            return textView;
        }
    }

    public interface ImportImageCallback {
        void onImportImageSelected(ComponentName componentName);

        void onImportPhotoSelected(ComponentName componentName);
    }
}
