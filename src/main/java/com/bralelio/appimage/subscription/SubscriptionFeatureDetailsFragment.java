/*
 * Shows one subscription feature in detail: the large icon, title and long description of the
 * feature named in the arguments. Unless only the feature info is wanted, it also shows a monthly
 * price line and buttons to subscribe or to open the full feature list. It shares a retained
 * DataFragment with its host, found or created under DataFragment.TAG. It listens to that fragment
 * while its view exists and asks it for subscriptions when no price is known yet. Button clicks
 * reach only the listener the host sets, so they do nothing until setListener is called.
 */
package com.bralelio.appimage.subscription;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.billing.InAppBilling;
import com.bralelio.appimage.utils.StringUtils;

import java.util.List;

public class SubscriptionFeatureDetailsFragment extends Fragment
{
   /**
    * Callbacks to the host for the two actions on this screen; both the small and the large
    * subscribe buttons call onSubscribe.
    */
   public interface OnSubscriptionDetailsListener
   {
      void onShowAllFeatures();
      void onSubscribe();
   }


   public static final String TAG = SubscriptionFeatureDetailsFragment.class.getName();
   private static final String EXTRA_DETAILS_FEATURE_NAME = "extra_details_feature_name";  // String
   private static final String EXTRA_SHOW_ALL_FEATURES = "extra_show_all_features";  // boolean
   private static final String EXTRA_SHOW_FEATURE_INFO_ONLY = "extra_show_feature_info_only";  // boolean
   private static final String KEY_PRICE = "key_price";

   private DataFragment mData;
   private OnSubscriptionDetailsListener mListener;
   private Button mSubscribe;
   private TextView mPriceTextView;
   /**
    * Price text for the price line. It can come from setPrice before the view exists, from saved
    * state, or from the first subscription that DataFragment reports.
    */
   private String mPrice;

   /**
    * Packs the three options into the arguments, so they are read again when the system re-creates
    * the fragment.
    */
   public static SubscriptionFeatureDetailsFragment newInstance(String detailsFeatureName,
                                                                boolean showAllFeatures,
                                                                boolean showFeaturesInfoOnly)
   {
      final SubscriptionFeatureDetailsFragment df = new SubscriptionFeatureDetailsFragment();

      final Bundle args = new Bundle();
      args.putString(EXTRA_DETAILS_FEATURE_NAME, detailsFeatureName);
      args.putBoolean(EXTRA_SHOW_ALL_FEATURES, showAllFeatures);
      args.putBoolean(EXTRA_SHOW_FEATURE_INFO_ONLY, showFeaturesInfoOnly);

      df.setArguments(args);

      return df;
   }

   public void setListener(OnSubscriptionDetailsListener l)
   {
      mListener = l;
   }

   public void setPrice(final String price)
   {
      mPrice = price;
   }

   /**
    * Does nothing until the subscribe button is bound, which happens only in onCreateView when
    * more than the feature info is shown; a disabled button is drawn at 0.3 alpha.
    */
   public void setButtonState(boolean e)
   {
      if (mSubscribe != null)
      {
         mSubscribe.setEnabled(e);
         mSubscribe.setAlpha(e ? 1.0f : 0.3f);
      }
   }

   @Nullable
   @Override
   public View onCreateView(LayoutInflater inflater,
                            @Nullable ViewGroup container,
                            Bundle savedInstanceState)
   {
      // Reuses the retained DataFragment if the host already added it, so the activity and this
      // fragment talk to one instance.
      mData = (DataFragment) getFragmentManager().findFragmentByTag(DataFragment.TAG);
      if (mData == null)
      {
         mData = new DataFragment();
         mData.setRetainInstance(true);
         getFragmentManager().beginTransaction()
                             .add(mData, DataFragment.TAG)
                             .commit();
      }

      // Added here and removed in onDestroyView, so price updates only arrive while a view exists
      // to show them.
      mData.addListener(mOnStatusListener);

      final View v = inflater.inflate(R.layout.subscription_feature_details_fragment,
                                      container, false);

      final String featureName = getArguments().getString(EXTRA_DETAILS_FEATURE_NAME);
      final boolean showAllFeatures = getArguments().getBoolean(EXTRA_SHOW_ALL_FEATURES);
      final boolean showFeatureInfoOnly = getArguments().getBoolean(EXTRA_SHOW_FEATURE_INFO_ONLY);
      // The feature name from the arguments picks the Feature whose resources fill the icon, title
      // and description.
      final Feature feature = SubscriptionInfo.getFeature(featureName);

      final ImageView iconView = v.findViewById(R.id.subscription_details_icon);
      final TextView titleView = v.findViewById(R.id.subscription_details_title);
      final TextView descrView = v.findViewById(R.id.subscription_details_text);

      iconView.setImageResource(feature.iconLargeResId);
      titleView.setText(feature.titleResId);
      descrView.setText(feature.longDescrResId);

      v.findViewById(R.id.subscription_info_container).setVisibility(showFeatureInfoOnly ? View.GONE : View.VISIBLE);

      if (!showFeatureInfoOnly)
      {
         final Button features = v.findViewById(R.id.subscription_details_features);
         mSubscribe = v.findViewById(R.id.subscription_details_subscribe);
         final Button subscribeLarge = v.findViewById(R.id.subscription_details_subscribe_large);
         final View buttonContainer = v.findViewById(R.id.subscription_two_button_container);
         mPriceTextView = v.findViewById(R.id.subscription_details_price);

         // A saved price takes precedence over one passed earlier through setPrice.
         if (savedInstanceState != null)
            mPrice = savedInstanceState.getString(KEY_PRICE);

         // A known price is shown at once; otherwise subscriptions are loaded and
         // onSubscriptionsAvailable fills the line in later.
         if (StringUtils.isNotEmpty(mPrice))
            setPriceText(mPrice);
         else
            mData.loadSubscriptions(true);

         features.setOnClickListener(view -> {
            if (mListener != null)
               mListener.onShowAllFeatures();
         });

         mSubscribe.setOnClickListener(view -> {
            if (mListener != null)
               mListener.onSubscribe();
         });

         subscribeLarge.setOnClickListener(view -> {
            if (mListener != null)
               mListener.onSubscribe();
         });

         // With showAllFeatures the two-button row is shown, a features button beside the small
         // subscribe button; otherwise only the large subscribe button.
         if (showAllFeatures)
         {
            subscribeLarge.setVisibility(View.GONE);
            buttonContainer.setVisibility(View.VISIBLE);
         }
         else
         {
            subscribeLarge.setVisibility(View.VISIBLE);
            buttonContainer.setVisibility(View.GONE);
         }
      }

      // Giving the icon the feature name as its transition name lets a shared-element transition
      // from the list item with that name land on this icon.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
         iconView.setTransitionName(featureName);

      return v;
   }

   @Override
   public void onDestroyView()
   {
      super.onDestroyView();

      // mData is always set by onCreateView, which runs before this.
      mData.removeListener(mOnStatusListener);
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      // An empty price is not saved, so a restored fragment loads the subscriptions again.
      if (StringUtils.isNotEmpty(mPrice))
         outState.putString(KEY_PRICE, mPrice);

      super.onSaveInstanceState(outState);
   }

   private void setPriceText(String price)
   {
      // The price line exists only when more than the feature info is shown; the price is
      // formatted into the monthly-price string resource.
      if (mPriceTextView != null)
         mPriceTextView.setText(getResources().getString(R.string.subscription_price_month, price));
   }

   private final DataFragment.OnStatusListener mOnStatusListener
           = new DataFragment.OnStatusListener()
   {
      @Override
      public void onSubscriptionPurchased(String productId)
      {
         // ignore
      }

      @Override
      public void onSubscriptionSuccess(String productId)
      {
         // ignore here
      }

      @Override
      public void onSubscriptionFail(String productId, int code)
      {
         // ignore here
      }

      // Only the first subscription's price is used; a null or empty list leaves the current price
      // unchanged.
      @Override
      public void onSubscriptionsAvailable(List<InAppBilling.Subscription> subscriptions)
      {
         if (subscriptions != null && !subscriptions.isEmpty())
         {
            mPrice = subscriptions.get(0).priceString;
            setPriceText(mPrice);
         }
      }
   };
}
