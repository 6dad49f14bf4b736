/*
 * Hosts the subscription screens and runs the purchase flow for them. It shows either a feature
 * list or, when the intent names a feature, that feature's detail view, placed in the content
 * area. A retained DataFragment loads the available subscriptions; the first is kept as
 * mSubscription, and purchase results arrive at mOnStatusListener. Listeners handed to fragments
 * are not restored when the activity is re-created, so onStart re-attaches them by tag. subscribe
 * needs network and a successful Auth login before it starts the purchase. If no subscription is
 * known and the device has no account of the checked type, it opens the store's account page, then
 * reloads and retries once via mRetry on return.
 */
package com.bralelio.appimage.subscription;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.bralelio.appimage.R;
import com.bralelio.appimage.billing.InAppBilling;
import com.bralelio.appimage.login.ActivityWrapper;
import com.bralelio.appimage.login.Auth;
import com.bralelio.appimage.login.Result;
import com.bralelio.appimage.utils.Network;
import com.bralelio.appimage.utils.StringUtils;

import java.util.List;

public class SubscriptionFeaturesActivity extends AppCompatActivity
{
   public static final String EXTRA_FEATURE_NAME = "extra_feature_name";
   public static final String EXTRA_FEATURE_INFO_ONLY = "extra_feature_info_only";

   /**
    * Marks the return from the store account page; onActivityResult checks for it only after
    * billing and Auth decline the result.
    */
   private static final int REQUEST_CODE_SET_GOOGLE_ACCOUNT = 643;

   private DataFragment mData;
   /**
    * First subscription from the latest load; null until one arrives. An empty or null list keeps
    * the previous value.
    */
   private InAppBilling.Subscription mSubscription;
   /**
    * Set when the user returns from the account page, so the next onSubscriptionsAvailable starts
    * the purchase again.
    */
   private boolean mRetry;
   /**
    * Read from the intent and passed to every fragment this activity creates.
    */
   private boolean mShowFeaturesInfoOnly;

   private final SubscriptionFeaturesFragment.OnSubscriptionFeaturesListener mFeaturesListener
           = new SubscriptionFeaturesFragment.OnSubscriptionFeaturesListener()
   {
      @Override
      public void onFeatureClick(View v, String featureName)
      {
         // showAllFeatures is false because this view is pushed over the list, so only the large
         // subscribe button is shown; pressing back returns to the list.
         final SubscriptionFeatureDetailsFragment df
                 = SubscriptionFeatureDetailsFragment.newInstance(featureName, false, mShowFeaturesInfoOnly);

         final FragmentTransaction ft = getFragmentManager().beginTransaction();

         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
         {
            final Transition st = TransitionInflater.from(SubscriptionFeaturesActivity.this)
                                                    .inflateTransition(R.transition.image_shared_element_transition);

            df.setSharedElementEnterTransition(st);
            // The clicked view's own transition name is used as the shared element name; the
            // details fragment gives its icon the feature name as its transition name.
            ft.addSharedElement(v, v.getTransitionName());
         }

         ft.replace(android.R.id.content, df, SubscriptionFeatureDetailsFragment.TAG);
         ft.addToBackStack(SubscriptionFeatureDetailsFragment.TAG);
         ft.commit();

         // Calling these after commit still works, because both setters only store fields that
         // onCreateView and the click handlers read later.
         df.setListener(mDetailsListener);

         if (mSubscription != null && StringUtils.isNotEmpty(mSubscription.priceString))
            df.setPrice(mSubscription.priceString);
      }

      @Override public void onSubscribe()
      {
         SubscriptionFeaturesActivity.this.subscribe();
      }
   };

   private final SubscriptionFeatureDetailsFragment.OnSubscriptionDetailsListener mDetailsListener
           = new SubscriptionFeatureDetailsFragment.OnSubscriptionDetailsListener()
   {
      @Override
      public void onShowAllFeatures()
      {
         // A detail view opened from the intent has no list behind it, so a list is created and
         // pushed; an existing list is reused and just gets the listener and price.
         SubscriptionFeaturesFragment ff = (SubscriptionFeaturesFragment)
                 getFragmentManager().findFragmentByTag(SubscriptionFeaturesFragment.TAG);

         if (ff == null)
         {
            final FragmentTransaction ft = getFragmentManager().beginTransaction();
            ff = SubscriptionFeaturesFragment.newInstance(mShowFeaturesInfoOnly);

            ft.replace(android.R.id.content, ff, SubscriptionFeaturesFragment.TAG);
            ft.addToBackStack(SubscriptionFeaturesFragment.TAG);
            ft.commit();
         }

         ff.setListener(mFeaturesListener);

         if (mSubscription != null && StringUtils.isNotEmpty(mSubscription.priceString))
            ff.setPrice(mSubscription.priceString);
      }

      @Override
      public void onSubscribe()
      {
         SubscriptionFeaturesActivity.this.subscribe();
      }
   };

   private final DataFragment.OnStatusListener mOnStatusListener = new DataFragment.OnStatusListener()
   {
      @Override public void onSubscriptionPurchased(String productId)
      {}

      @Override public void onSubscriptionSuccess(String productId)
      {
         // Opens the done screen and closes this one, unless the activity is already finishing.
         if (!isFinishing())
         {
            startActivity(new Intent(SubscriptionFeaturesActivity.this,
                                     SubscriptionDoneActivity.class));
            finish();
         }
      }

      @Override
      public void onSubscriptionFail(String productId, int code)
      {
         // Buttons are enabled again first. Code 1 then closes the activity, and any other code
         // shows a short toast.
         setButtonsState(true);

         if (code == 1)
            finish();
         else if (code != 1)
            Toast.makeText(SubscriptionFeaturesActivity.this, R.string.sketch_error_try_later, Toast.LENGTH_SHORT).show();
      }

      @Override
      public void onSubscriptionsAvailable(List<InAppBilling.Subscription> subscriptions)
      {
         if (subscriptions != null && !subscriptions.isEmpty())
            mSubscription = subscriptions.get(0);

         // Only a retry after the account page continues here: with a subscription it updates the
         // list's price and subscribes again, and without one it just enables the buttons.
         if (mRetry)
         {
            mRetry = false;

            final SubscriptionFeaturesFragment fragment = (SubscriptionFeaturesFragment)
                    getFragmentManager().findFragmentByTag(SubscriptionFeaturesFragment.TAG);

            if (mSubscription != null)
            {
               if (fragment != null)
                  fragment.setPrice(mSubscription.priceString);

               subscribe();
            }
            else
               setButtonsState(true);
         }
      }
   };

   @Override
   protected void onCreate(@Nullable Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      final ActionBar actionBar = getSupportActionBar();
      if (actionBar != null)
      {
         actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);
         actionBar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_exit_light));
         actionBar.setElevation(0);
         actionBar.setCustomView(R.layout.subscription_title);
      }

      // The same retained DataFragment the fragments look up, found by DataFragment.TAG.
      mData = (DataFragment) getFragmentManager().findFragmentByTag(DataFragment.TAG);
      if (mData == null)
      {
         mData = new DataFragment();
         mData.setRetainInstance(true);
         getFragmentManager().beginTransaction()
                             .add(mData, DataFragment.TAG)
                             .commit();
      }

      mData.addListener(mOnStatusListener);
      mData.loadSubscriptions(true);

      final String featureName = getIntent().getStringExtra(EXTRA_FEATURE_NAME);
      mShowFeaturesInfoOnly = getIntent().getBooleanExtra(EXTRA_FEATURE_INFO_ONLY, false);

      // A named feature opens its detail view under the tag TAG plus ": " plus the name, with the
      // two-button row so the user can reach the list. Otherwise the list opens. The tag lookup
      // keeps re-creation from adding a second copy.
      if (StringUtils.isNotEmpty(featureName))
      {
         final FragmentManager fm = getFragmentManager();
         final String tag = SubscriptionFeatureDetailsFragment.TAG + ": " + featureName;

         final SubscriptionFeatureDetailsFragment df
                 = (SubscriptionFeatureDetailsFragment) fm.findFragmentByTag(tag);

         if (df == null)
         {
            final SubscriptionFeatureDetailsFragment detailsFragment
                    = SubscriptionFeatureDetailsFragment.newInstance(featureName, true, mShowFeaturesInfoOnly);

            fm.beginTransaction()
              .add(android.R.id.content, detailsFragment, tag)
              .commit();
         }
      }
      else
      {
         final FragmentManager fm = getFragmentManager();
         final SubscriptionFeaturesFragment df = (SubscriptionFeaturesFragment)
                 fm.findFragmentByTag(SubscriptionFeaturesFragment.TAG);

         if (df == null)
         {
            final SubscriptionFeaturesFragment fragment = SubscriptionFeaturesFragment.newInstance(mShowFeaturesInfoOnly);
            fm.beginTransaction()
              .add(android.R.id.content, fragment, SubscriptionFeaturesFragment.TAG)
              .commit();
         }
      }

      setButtonsState(true);
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();

      // Paired with addListener in onCreate, so callbacks stop once the activity is destroyed.
      mData.removeListener(mOnStatusListener);
   }

   @Override
   protected void onStart()
   {
      super.onStart();

      // Fragments survive re-creation but their listeners do not, so each fragment that exists
      // gets its listener again.
      SubscriptionFeaturesFragment df = (SubscriptionFeaturesFragment)
              getFragmentManager().findFragmentByTag(SubscriptionFeaturesFragment.TAG);

      if (df != null)
         df.setListener(mFeaturesListener);

      final String featureName = getIntent().getStringExtra(EXTRA_FEATURE_NAME);
      if (StringUtils.isNotEmpty(featureName))
      {
         final FragmentManager fm = getFragmentManager();
         final String tag = SubscriptionFeatureDetailsFragment.TAG + ": " + featureName;

         final SubscriptionFeatureDetailsFragment detailsFragment
                 = (SubscriptionFeatureDetailsFragment) fm.findFragmentByTag(tag);

         if (detailsFragment != null)
            detailsFragment.setListener(mDetailsListener);
      }

      // Detail views pushed from the list use the plain TAG, unlike the intent-opened one above,
      // so both tags are checked.
      final SubscriptionFeatureDetailsFragment detailsFragment = (SubscriptionFeatureDetailsFragment)
              getFragmentManager().findFragmentByTag(SubscriptionFeatureDetailsFragment.TAG);

      if (detailsFragment != null)
         detailsFragment.setListener(mDetailsListener);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      getMenuInflater().inflate(R.menu.subscription_features_options, menu);

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      switch (item.getItemId())
      {
         case android.R.id.home:
            finish();
            return true;

         // Shows the subscription info dialog as a fragment without a container.
         case R.id.subscription_features_info:
         {
            getFragmentManager().beginTransaction()
                    .add(new SubscriptionInfoDialog(), SubscriptionInfoDialog.TAG)
                    .commit();

            return true;
         }
      }

      return super.onOptionsItemSelected(item);
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // The result goes to billing first and then to Auth; only when neither handles it is the
      // account-page code checked and super called.
      if (!mData.onIABActivityResult(requestCode, resultCode, data)
           && !Auth.onActivityResult(ActivityWrapper.of(this), requestCode, resultCode, data))
      {
         if (requestCode == REQUEST_CODE_SET_GOOGLE_ACCOUNT)
         {
            // After the account page, the billing connection is rebound and subscriptions
            // reloaded; onSubscriptionsAvailable sees mRetry and calls subscribe again.
            mRetry = true;
            mData.rebind();
            mData.loadSubscriptions(false);
         }

         super.onActivityResult(requestCode, resultCode, data);
      }
   }

   private void subscribe()
   {
      // Without network nothing starts: a toast is shown and the buttons stay as they are.
      if (!Network.isAvailable(this))
      {
         Network.showNotAvailableToast(this);
         return;
      }

      // The callback runs after Auth finishes; anything other than SUCCESS does nothing. The
      // string argument is passed to Auth unchanged.
      Auth.withLogin(ActivityWrapper.of(this), result -> {
         if (result == Result.SUCCESS)
         {
            if (mSubscription != null)
            {
               mData.purchaseSubscription(ActivityWrapper.of(this), mSubscription.productId);
            }
            else
            {// no google account on device
               // If accounts of this type exist, nothing happens here. If there are none, the
               // buttons are disabled until the user returns from the account page.
               final AccountManager am = AccountManager.get(this);
               final Account[] accounts = am.getAccountsByType("com.google");

               if (accounts.length == 0)
               {
                  setButtonsState(false);

                  final Intent intent = new Intent(Intent.ACTION_VIEW,
                                                   Uri.parse("https://play.google.com/store/account"));
                  startActivityForResult(intent, REQUEST_CODE_SET_GOOGLE_ACCOUNT);
               }
            }
         }
      }, "features_subscribe");
   }

   /**
    * Applies the state to the list and to a detail view under either tag form, skipping any that
    * are not present.
    */
   private void setButtonsState(boolean e)
   {
      final FragmentManager fm = getFragmentManager();

      final SubscriptionFeaturesFragment ff
              = (SubscriptionFeaturesFragment) fm.findFragmentByTag(SubscriptionFeaturesFragment.TAG);
      if (ff != null)
         ff.setButtonState(e);

      final SubscriptionFeatureDetailsFragment df
              = (SubscriptionFeatureDetailsFragment) fm.findFragmentByTag(SubscriptionFeatureDetailsFragment.TAG);
      if (df != null)
         df.setButtonState(e);

      final String featureName = getIntent().getStringExtra(EXTRA_FEATURE_NAME);
      if (StringUtils.isNotEmpty(featureName))
      {
         final String tag = SubscriptionFeatureDetailsFragment.TAG + ": " + featureName;
         final SubscriptionFeatureDetailsFragment fragment
                 = (SubscriptionFeatureDetailsFragment) fm.findFragmentByTag(tag);
         if (fragment != null)
            fragment.setButtonState(e);
      }
   }
}
