package com.bralelio.appimage.subscription;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.bralelio.appimage.R;

/**
 * Shown once a subscription was bought and registered (started by SubscriptionFeaturesActivity,
 * which then finishes): thanks the user and shows the features it turned on, with no subscribe
 * part. Closes on the exit button or back.
 */
public class SubscriptionDoneActivity extends AppCompatActivity
{
   @Override
   protected void onCreate(@Nullable Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      final ActionBar actionBar = getSupportActionBar();
      if (actionBar != null)
      {
         actionBar.setDisplayHomeAsUpEnabled(true);
         actionBar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_exit_light));
         actionBar.setElevation(0);
         actionBar.setTitle(R.string.subscription_thank_you_text);
      }

      // Restored with the activity after recreation, so added only once.
      if (getFragmentManager().findFragmentByTag(SubscriptionFeaturesFragment.TAG) == null)
      {
         getFragmentManager().beginTransaction()
                             .add(android.R.id.content, SubscriptionFeaturesFragment.newInstance(true),
                                  SubscriptionFeaturesFragment.TAG)
                             .commit();
      }
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      if (item.getItemId() == android.R.id.home)
      {
         finish();
         return true;
      }
      return super.onOptionsItemSelected(item);
   }
}
