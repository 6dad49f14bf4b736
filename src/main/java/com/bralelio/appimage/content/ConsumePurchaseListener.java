/*
 * Handles the result of consuming the purchase for the category shown in a DetailsFragment. On
 * success it clears the purchase, resets the action to download and tells the fragment's listener.
 * In every case it shows a toast with the outcome.
 */
package com.bralelio.appimage.content;

import android.widget.Toast;

import com.bralelio.appimage.utils.SketchFuture;

class ConsumePurchaseListener implements SketchFuture.ResultListener<Boolean> {

    final DetailsFragment detailsFragment;

    ConsumePurchaseListener(DetailsFragment fragment) {
        detailsFragment = fragment;
    }

    @Override
    public void onResult(Boolean result) {
        String toast = "Failed to consume purchase";
        // A null result counts as a failure, the same as false.
        if (result != null && result.booleanValue()) {
            toast = "Purchase consumed";
            detailsFragment.mCategory.setPurchase(null);
            detailsFragment.setActionState(DetailsFragment.ActionState.DOWNLOAD);

            if (detailsFragment.mStateChangedListener != null) {
                detailsFragment.mStateChangedListener.onContentPurchaseStateChanged(detailsFragment.mCategory);
            }
        }
        Toast.makeText(detailsFragment.getActivity(), toast, Toast.LENGTH_SHORT).show();
    }
}
