/*
 * Shows a bottom sheet that lists the activities able to handle an intent, sorted by label.
 * newInstance puts the intent and the title resource into the fragment arguments, and
 * createContentView reads them back and builds the list. Tapping a row passes the chosen component
 * to an optional listener. If the listener does not consume the choice, the intent is launched
 * with that component set. The sheet is then dismissed. The intent is kept in a field that
 * createContentView sets and handleOnSelected reads.
 */
package com.bralelio.appimage.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bralelio.appimage.BottomSheetFragment;
import com.bralelio.appimage.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChooserIntentDialog extends BottomSheetFragment {
  public static final String TAG = ChooserIntentDialog.class.getName();

  private static final String EXTRA_CHOOSER_INTENT = "chooser_intent";
  private static final String EXTRA_TITLE_RESOURCE = "title_resource";
  private Intent mChooserIntent;
  private OnSelectedListener mOnSelectedListener;

  /**
   * A return of true skips the default launch in handleOnSelected.
   */
  public interface OnSelectedListener {
    /** Return true if handled */
    boolean onSelected(ComponentName targetComponent, Intent intentToDispatch);
  }

  /**
   * The values go into the arguments Bundle, and createContentView reads them back under the same
   * two keys.
   */
  public static ChooserIntentDialog newInstance(Intent chooserIntent, int titleResource) {
    ChooserIntentDialog instance = new ChooserIntentDialog();
    Bundle bundle = new Bundle();
    bundle.putParcelable(EXTRA_CHOOSER_INTENT, chooserIntent);
    bundle.putInt(EXTRA_TITLE_RESOURCE, titleResource);
    instance.setArguments(bundle);
    return instance;
  }

  @Override
  protected View createContentView(LayoutInflater inflater, Bundle savedInstanceState) {
    final Activity activity = getActivity();
    Bundle bundle = getArguments();

    // handleOnSelected uses this field, so it is only usable after the content view has been
    // created.
    mChooserIntent = bundle.getParcelable(EXTRA_CHOOSER_INTENT);
    int titleResource = bundle.getInt(EXTRA_TITLE_RESOURCE);

    final PackageManager pm = activity.getPackageManager();
    List<ResolveInfo> apps = new ArrayList<>();
    // Flags 0 return the activities matching the intent, copied into a list this method owns.
    apps.addAll(pm.queryIntentActivities(mChooserIntent, 0));

    final List<RowInfo> appList = new ArrayList<>();
    for (ResolveInfo info : apps) {
      String packageName = info.activityInfo.packageName;
      String className = info.activityInfo.name;
      Drawable drawable = info.loadIcon(pm);
      CharSequence label = info.loadLabel(pm);
      appList.add(
          new RowInfo(packageName, className, drawable, label != null ? label.toString() : ""));
    }
    // The adapter and the click handler share this one sorted list, so a click position indexes
    // the same row that was drawn.
    Collections.sort(appList, new Comparator<RowInfo>() {
      @Override
      public int compare(RowInfo lhs, RowInfo rhs) {
        return lhs.label.compareToIgnoreCase(rhs.label);
      }
    });

    // The layout's root must be a ListView for this cast to work. It is inflated with no parent
    // because the bottom sheet hosts it.
    ListView view = (ListView) inflater.inflate(R.layout.chooser_list, null);
    view.setAdapter(new ListAdapter(activity, appList));
    view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
        String packageName = appList.get(which).packageName;
        String activityName = appList.get(which).activityName;
        // Selection is handled before dismissing, while the fragment is still attached to its
        // activity.
        handleOnSelected(packageName, activityName);
        ChooserIntentDialog.this.dismiss();
      }
    });

    setTitle(titleResource);
    // Reports whether the list is scrolled to its top. That is true only when at least one row
    // exists, the first visible position is 0 and that row's top is at 0, so an empty list reports
    // false.
    setContentAtOriginCallback(new BottomSheetView.ContentAtOriginCallback() {
      @Override
      public boolean isAtOrigin(View content) {
        ListView list = (ListView) content;
        return (list.getChildCount() > 0 && list.getFirstVisiblePosition() == 0
            && list.getChildAt(0).getTop() == 0);
      }
    });

    return view;
  }

  public void setOnSelectedListener(OnSelectedListener onSelectedListener) {
    mOnSelectedListener = onSelectedListener;
  }

  private void handleOnSelected(String packageSelected, String activitySelected) {
    ComponentName targetComponent = new ComponentName(packageSelected, activitySelected);

    // Allow the listener to do something first and make it possible to consume the intent.
    boolean handled = mOnSelectedListener != null
        ? mOnSelectedListener.onSelected(targetComponent, mChooserIntent) : false;

    // The component is set on the same intent object the dialog holds, so the intent keeps that
    // component afterwards.
    if (!handled) {
      // Restart the intent with the targeted activity.
      mChooserIntent.setComponent(targetComponent);
      getActivity().startActivity(mChooserIntent);
    }
  }

  /**
   * Holds one row's component names, icon and display label. The label is never null.
   */
  private static class RowInfo {
    public final String packageName;
    public final String activityName;
    public final Drawable icon;
    public final String label;

    public RowInfo(String packageName, String activityName, Drawable icon, String label) {
      this.packageName = packageName;
      this.activityName = activityName;
      this.icon = icon;
      this.label = label;
    }
  }

  private static class ListAdapter extends ArrayAdapter<RowInfo> {
    /**
     * The icon edge length in pixels, read once from a dimension resource.
     */
    private final int ICON_SIZE;
    private final Context mContext;

    public ListAdapter(Context context, List<RowInfo> items) {
      super(context, R.layout.chooser_list_item, items);
      mContext = context;
      ICON_SIZE =
          context.getResources().getDimensionPixelSize(R.dimen.chooser_intent_icon_size);
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
      TextView textView = null;
      // A recycled view is reused only when it is a TextView. Otherwise a new row is inflated
      // against the parent but not attached to it.
      if (v != null && v instanceof TextView) {
        textView = (TextView) v;
      } else {
        textView = (TextView) LayoutInflater.from(mContext).inflate(
            R.layout.chooser_list_item, parent, false);
      }
      RowInfo info = getItem(position);
      if (info.icon != null) {
        // Bounds are set here because setCompoundDrawablesRelative draws a drawable at its current
        // bounds. A null icon leaves the row without an image.
        info.icon.setBounds(0, 0, ICON_SIZE, ICON_SIZE);
      }
      // The icon goes in the start position, which follows the layout direction.
      textView.setCompoundDrawablesRelative(info.icon, null, null, null);
      textView.setText(info.label);
      return textView;
    }
  }
}
