/*
 * Shows a grid of subscription features and, unless created in features-only mode, a subscribe
 * button with the monthly price. onCreateView finds or adds a retained DataFragment under its
 * shared tag and registers a status listener that fills in the price from the first subscription
 * it reports; onDestroyView removes that listener. The price comes from setPrice, from saved
 * instance state, or from a subscription load started when neither gives one, and
 * onSaveInstanceState keeps it across recreation. Taps on a feature or on subscribe go to the host
 * through OnSubscriptionFeaturesListener, and a feature tap first gives the exit fade its targets.
 */
package com.bralelio.appimage.subscription;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.transition.Transition;
import android.transition.TransitionInflater;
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

public class SubscriptionFeaturesFragment extends Fragment {

    public static final String TAG = SubscriptionFeaturesFragment.class.getName();
    /**
     * Argument key; when true the subscribe area is hidden, no price is loaded and the subscribe
     * button is never bound.
     */
    private static final String EXTRA_SHOW_FEATURES_ONLY = "extra_all_features_info_only";
    /**
     * Saved-state key for the price; written only when the price is non-empty.
     */
    private static final String KEY_PRICE = "key_price";

    /**
     * Host callback; while null, taps on features and on subscribe do nothing.
     */
    private OnSubscriptionFeaturesListener mListener;

    /**
     * Display price string, set by setPrice, by saved state or by the first subscription the data
     * fragment reports.
     */
    private String mPrice;

    /**
     * Stays null in features-only mode and before onCreateView, which is why setButtonState checks
     * it.
     */
    private Button mSubscribe;
    private TextView mPriceTextView;

    /**
     * Retained fragment shared by tag with other screens, looked up or created in onCreateView.
     */
    private DataFragment mData;

    private final DataFragment.OnStatusListener mOnStatusListener = new DataFragment
            .OnStatusListener() {

        @Override
        public void onSubscriptionSuccess(String item) {}

        @Override
        public void onSubscriptionPurchased(String item) {}

        @Override
        public void onSubscriptionsAvailable(List<InAppBilling.Subscription> items) {
            // Only the first subscription's price is shown; a null or empty list leaves the
            // current price as it is.
            if (items != null && !items.isEmpty()) {
                mPrice = items.get(0).priceString;
                setPriceText(mPrice);
            }
        }

        @Override
        public void onSubscriptionFail(String item, int ec) {}
    };

    public SubscriptionFeaturesFragment() {}

    /**
     * Fragments are rebuilt through the no-argument constructor, so the mode travels in the
     * arguments bundle and onCreateView reads it back from there.
     */
    public static SubscriptionFeaturesFragment newInstance(boolean showFeaturesOnly) {
        SubscriptionFeaturesFragment f = new SubscriptionFeaturesFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_SHOW_FEATURES_ONLY, showFeaturesOnly);
        f.setArguments(bundle);
        return f;
    }

    public void setListener(OnSubscriptionFeaturesListener listener) {
        mListener = listener;
    }

    /**
     * Only stores the value; a non-empty price makes onCreateView show it and skip loading
     * subscriptions, unless saved instance state replaces it first.
     */
    public void setPrice(String price) {
        mPrice = price;
    }

    /**
     * A disabled button is dimmed to 30% opacity; nothing happens while no subscribe button
     * exists.
     */
    public void setButtonState(boolean enabled) {
        if (mSubscribe != null) {
            mSubscribe.setEnabled(enabled);
            mSubscribe.setAlpha(enabled ? 1f : 0.3f);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            Bundle savedInstanceState) {

        // get the retained data fragment
        // used for subscription purchase and info
        mData = (DataFragment)getFragmentManager().findFragmentByTag(DataFragment.TAG);
        // Reuses the instance already registered under the tag; otherwise a new one is retained
        // and added, and the listener is attached to the object directly.
        if (mData == null) {
            mData = new DataFragment();
            // retain instance across configuration changes
            mData.setRetainInstance(true);
            getFragmentManager().beginTransaction().add(mData, DataFragment.TAG).commit();
        }
        // Paired with removeListener in onDestroyView so the retained fragment stops calling back
        // into this view.
        mData.addListener(mOnStatusListener);

        final boolean showFeaturesOnly = getArguments().getBoolean(EXTRA_SHOW_FEATURES_ONLY, false);

        View v = inflater.inflate(R.layout.subscription_features_fragment, container, false);

        // build the grid of subscription features
        final RecyclerView featureList = v.findViewById(R.id.subscription_features);
        featureList.setHasFixedSize(true);
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(),
                getResources().getInteger(R.integer.subscription_column_count));

        featureList.setLayoutManager(layoutManager);
        final FeaturesAdapter adapter = new FeaturesAdapter(SubscriptionInfo.getFeatureList());
        adapter.setOnItemClickListener(pos -> {
            if (mListener != null) {
                // The view holder for the tapped position is looked up at click time to reach its
                // icon view.
                final FeaturesAdapter.ViewHolder viewHolder =
                        (FeaturesAdapter.ViewHolder)
                        featureList.findViewHolderForAdapterPosition(pos);
                final ImageView featureIconView = viewHolder.featureIcon;
                final String featureName =
                        SubscriptionInfo.getFeatureList()[pos].name;
                // Targets are added only above Lollipop, while the fade itself is set from
                // Lollipop on.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    // add animation targets to fading transition
                    final Transition fadeTransition = getExitTransition();
                    // Targets are transition names: for a tap on "no-ads" the fade gets
                    // "no-ads-text" plus "<name>-full-view" for every other feature, so the tapped
                    // feature's full view is left out of the fade.
                    final Feature[] features = SubscriptionInfo.getFeatureList();
                    // hide all views except feature view
                    for(int i = 0; i < adapter.getItemCount(); i++) {
                        if(!features[i].name.equals(featureName)) {
                            fadeTransition.addTarget(features[i].name + "-full-view");
                        } else {
                            fadeTransition.addTarget(features[i].name + "-text");
                        }
                    }
                }
                // The host receives the tapped feature's icon view and its name.
                mListener.onFeatureClick(featureIconView, featureName);
            }
        });
        featureList.setAdapter(adapter);

        // hide subscribe part if feature only
        v.findViewById(R.id.subscription_info_features_container).setVisibility(
                showFeaturesOnly? View.GONE : View.VISIBLE);
        if(!showFeaturesOnly) {
            mSubscribe = v.findViewById(R.id.subscription_features_subscribe_button);
            mSubscribe.setOnClickListener(v1 -> {
                if(mListener != null) mListener.onSubscribe();
            });

            mPriceTextView = v.findViewById(R.id.subscription_features_price_text);
            // A saved value takes precedence over one from setPrice; if none was saved mPrice
            // becomes null and a load is started.
            if (savedInstanceState != null) {
                mPrice = savedInstanceState.getString(KEY_PRICE);
            }
            // A known price is shown at once; loadSubscriptions is asked for only when there is
            // none, and its result arrives through mOnStatusListener.
            if (StringUtils.isNotEmpty(mPrice)) {
                setPriceText(mPrice);
            } else {
                // load the prices
                mData.loadSubscriptions(true);
            }
        }

        // The fade set here is the transition that the click handler later fetches with
        // getExitTransition and adds targets to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // inflate the transition animations
            final Transition fade = TransitionInflater.from(getActivity()).inflateTransition(
                    R.transition.fade_transition);
            setExitTransition(fade);
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mData.removeListener(mOnStatusListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // An empty price is not saved, so a recreated view loads prices again.
        if (StringUtils.isNotEmpty(mPrice)) {
            outState.putString(KEY_PRICE, mPrice);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Formats the price through a string resource; does nothing when there is no price view, as in
     * features-only mode.
     */
    private void setPriceText(String price) {
        if (mPriceTextView != null) {
            mPriceTextView.setText(getResources().getString(R.string.subscription_price_month,
                    price));
        }
    }

    /**
     * Implemented by the host to react to feature taps and to the subscribe button.
     */
    public interface OnSubscriptionFeaturesListener {
        void onFeatureClick(View view, String featureName);
        void onSubscribe();
    }
}
