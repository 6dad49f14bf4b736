/*
 * A RecyclerView adapter showing a fixed array of features as rows with a small icon and title,
 * reporting clicks by adapter position to an optional listener. On Lollipop and later each row's
 * views get transition names made from the feature name, so shared-element transitions can find
 * them.
 */
package com.bralelio.appimage.subscription;

import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralelio.appimage.R;

public class FeaturesAdapter extends RecyclerView.Adapter<FeaturesAdapter.ViewHolder> {

  private final Feature[] mFeatures;

  private OnItemClickListener mItemClickListener;

  public FeaturesAdapter(Feature[] features) {
    mFeatures = features;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
            .inflate(R.layout.subscription_feature_item, parent, false);

    ViewHolder vh = new ViewHolder(v);
    return vh;
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {

    holder.featureIcon.setImageResource(mFeatures[position].iconSmallResId);
    holder.featureText.setText(mFeatures[position].titleResId);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      String transitionName = mFeatures[position].name;
      // A feature named "sync" gives "sync", "sync-text" and "sync-full-view"; features sharing a
      // name would share transition names.
      holder.featureIcon.setTransitionName(transitionName);
      holder.featureText.setTransitionName(transitionName + "-text");
      holder.itemView.setTransitionName(transitionName + "-full-view");
    }
  }

  @Override
  public int getItemCount() {
    // The count is fixed by the array given at construction.
    return mFeatures.length;
  }

  /**
   * May be set after rows exist, since the click handler reads this field only when a click
   * happens.
   */
  public void setOnItemClickListener(OnItemClickListener listener) {
    mItemClickListener = listener;
  }

  public interface OnItemClickListener {
    void onClick(int position);
  }

  public class ViewHolder extends RecyclerView.ViewHolder  {

    ImageView featureIcon;
    TextView featureText;

    public ViewHolder(LinearLayout v) {
      super(v);

      featureIcon = (ImageView) v.findViewById(R.id.subscription_feature_icon);
      featureText = (TextView) v.findViewById(R.id.subscription_feature_text);

      v.setOnClickListener(view -> {
        if (mItemClickListener != null) {
          // getAdapterPosition may be RecyclerView.NO_POSITION while a row is pending removal, and
          // that value is passed on as is.
          mItemClickListener.onClick(getAdapterPosition());
        }
      });
    }
  }
}
