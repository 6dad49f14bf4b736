/*
 * Dialog that lets the user check their subscription again or open SubscriptionFeaturesActivity to
 * subscribe. When the stored state is purchased, the check verifies through the retained
 * DataFragment found or added under its tag and reports through a status listener; otherwise it
 * calls SubscriptionInfo.refreshSubscription and reports whether a subscription is now stored. The
 * check button is disabled while a check runs and re-enabled when either path reports back. Each
 * check replaces the listener, and onDestroyView removes the last one.
 */
package com.bralelio.appimage.subscription;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.billing.InAppBilling;
import com.bralelio.appimage.login.Auth;
import com.bralelio.appimage.utils.Network;

import java.util.List;

/**
 * Shows the subscription status and lets the user check it again
 */
public class SubscriptionRefreshDialog extends DialogFragment {

    public final static String FRAGMENT_TAG = "SubscriptionRefreshDialog";

    /**
     * Null until the first check made in the purchased state.
     */
    private DataFragment mData;
    private DataFragment.OnStatusListener mStatusListener;

    private TextView mMessage;
    private Button mCheck;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Activity act = getActivity();
        // Returns null when there is no activity or it is finishing.
        if (act == null || act.isFinishing()) {
            return null;
        }

        final View view = act.getLayoutInflater().inflate(
                R.layout.subscription_refresh_dialog, null);

        mMessage = view.findViewById(R.id.message_tv);

        mCheck = view.findViewById(R.id.check_bv);
        mCheck.setOnClickListener(view1 ->  {
            checkSubscription();
        });

        view.findViewById(R.id.subscribe_bv).setOnClickListener(view1 -> {
            // go to Subscription activity
            Intent launchSubscriptionIntent = new Intent(getActivity(),
                    SubscriptionFeaturesActivity.class);
            startActivity(launchSubscriptionIntent);
        });

        final AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(getResources().getString(R.string.subscription_info));
        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onDestroyView() {
        // Detaches from the retained fragment so it no longer updates this dialog's views.
        if (mData != null && mStatusListener != null) {
            mData.removeListener(mStatusListener);
        }
        super.onDestroyView();
    }

    /**
     * A missing network or a signed-out user only sets a message and leaves the check button
     * enabled.
     */
    private void checkSubscription() {
        final String state = SubscriptionInfo.getState();
        if (!Network.isAvailable(getActivity())) {
            mMessage.setText(R.string.toast_no_network);     // internet problem
        } else if (!Auth.isLoggedIn(getActivity())) {
            mMessage.setText(R.string.subscription_signin_title);
        } else {
            setCheckStatus(false);
            if (SubscriptionInfo.STATE_PURCHASED.equals(state)) {
                // verify the subscription
                mMessage.setText(R.string.subscription_activating_title);
                // The previous listener is removed first so repeated checks do not stack listeners
                // on the retained fragment.
                if (mData != null && mStatusListener != null) {
                    mData.removeListener(mStatusListener);
                }
                mData = (DataFragment)getFragmentManager().
                        findFragmentByTag(DataFragment.TAG);

                if (mData == null) {
                    mData = DataFragment.newInstance();
                    // retain instance across configuration changes
                    mData.setRetainInstance(true);
                    getFragmentManager().beginTransaction().add(mData,
                            DataFragment.TAG).commit();
                }

                // Both outcomes set a message and re-enable the check button.
                mStatusListener = new DataFragment.OnStatusListener() {
                    @Override
                    public void onSubscriptionSuccess(String item) {
                        mMessage.setText(R.string.subscription_thank_you_text);
                        setCheckStatus(true);
                    }

                    @Override
                    public void onSubscriptionPurchased(String item) {}

                    @Override
                    public void onSubscriptionFail(String item, int ec) {
                        mMessage.setText(R.string.subscription_check_not_ok_title);
                        setCheckStatus(true);
                    }

                    @Override
                    public void onSubscriptionsAvailable(
                            List<InAppBilling.Subscription> items) {}
                };
                mData.addListener(mStatusListener);

                // try to verify the subscription
                mData.verifySubscription();
            } else {
                mMessage.setText(R.string.subscription_check_title);
                // Success only means the server answered; hasSubscription then chooses between the
                // found and not-found messages.
                SubscriptionInfo.refreshSubscription().then(success -> {
                    if (success) {
                        final int status = SubscriptionInfo.hasSubscription() ?
                                R.string.subscription_check_ok_title :
                                R.string.subscription_check_not_ok_text;
                        mMessage.setText(status);
                    } else {
                        mMessage.setText(R.string.sketch_error_try_later); // something failed
                    }

                    setCheckStatus(true);
                });
            }
        }
    }

    /**
     * A disabled button is dimmed to 30% opacity, matching the features screen.
     */
    private void setCheckStatus(boolean enable) {
        mCheck.setEnabled(enable);
        mCheck.setAlpha(enable ? 1f : 0.3f);
    }

}
