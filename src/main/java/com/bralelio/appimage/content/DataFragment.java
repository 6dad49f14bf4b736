/*
 * Holds state meant to outlive the hosting activity's views: a rewarded ads object, an in-app
 * billing connection kept in a ValueHolder, a thread pool, and a list of content-selection
 * listeners. Billing is bound in onActivityCreated only while the holder is empty and released in
 * onDestroy. The mDestroyed flag covers a bind that completes after destruction. The two update
 * methods send a selection to each registered listener in the order they were added.
 */
package com.bralelio.appimage.content;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;

import com.bralelio.appimage.SketchApplication;
import com.bralelio.appimage.ads.RewardedAds;
import com.bralelio.appimage.billing.InAppBilling;
import com.bralelio.appimage.tools.stickertool.Sticker;
import com.bralelio.appimage.utils.ValueHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DataFragment extends Fragment {

    public static final String TAG = DataFragment.class.getName();

    /** Rewarded Ads object. */
    public final RewardedAds mRewardedAds = new RewardedAds(SketchApplication.context);

    /** Attached listeners. */
    private final List<OnContentSelectedListener> mListeners = new ArrayList<>();

    /** Billing holder for retained fragment. */
    private final ValueHolder<InAppBilling> mBillingHolder = new ValueHolder<>();

    /**
     * Set in onDestroy and read in the billing bind callback, so a connection that arrives late is
     * unbound instead of stored. Volatile makes the write visible to whichever thread runs that
     * callback.
     */
    private volatile boolean mDestroyed = false;

    /** Task executor */
    public final ThreadPoolExecutor executor;


    /**
     * Core and maximum size are both CPU count plus one; for example, 4 cores gives 5 threads. The
     * unbounded queue makes extra tasks wait instead of being rejected, and the core time-out lets
     * idle threads end after 120 seconds.
     */
    public DataFragment() {
        // Create the thread pool executor
        final int numCPU = Runtime.getRuntime().availableProcessors();
        final int maxPoolSize = numCPU + 1;
        executor = new ThreadPoolExecutor(
                maxPoolSize, maxPoolSize, 120L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        executor.allowCoreThreadTimeOut(true);
    }


    public static DataFragment newInstance() {
        return new DataFragment();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Skips binding when the holder already has a connection, for example when the fragment
        // instance is re-attached to a recreated activity.
        if (mBillingHolder.get() == null) {
            Context ctx = getActivity().getApplicationContext();
            InAppBilling.bind(ctx, new InAppBilling.OnBoundListener() {
                @Override
                public void onBound(InAppBilling billing) {
                    // destroyed while we were binding?
                    if (!mDestroyed) {
                        mBillingHolder.set(billing);
                    } else if ((billing != null) && mDestroyed) {
                        billing.unbind();
                    }
                }
            });
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
        // Releases the stored connection; a bind still in flight is handled by the mDestroyed
        // check in onBound.
        InAppBilling billing = mBillingHolder.get();
        if (billing != null) {
            billing.unbind();
        }
        // shutdown lets queued tasks finish but rejects new submissions, so nothing may use
        // executor after this fragment is destroyed.
        if (executor != null) {
            executor.shutdown();
        }
    }


    public ValueHolder<InAppBilling> getBillingHolder() {
        return mBillingHolder;
    }


    /**
     * Listeners are not de-duplicated: one added twice is called twice, and each remove call drops
     * one occurrence.
     */
    public void addDataFragmentListener(OnContentSelectedListener listener) {
        mListeners.add(listener);
    }


    public void removeDataFragmentListener(OnContentSelectedListener listener) {
        mListeners.remove(listener);
    }


    public void updateSelectedContent(Sticker sticker) {
        for (OnContentSelectedListener listener : mListeners) {
            listener.onContentSelected(sticker);
        }
    }


    public void updateSelectedContentPack(String packageName) {
        for (OnContentSelectedListener listener : mListeners) {
            listener.onContentPackSelected(packageName);
        }
    }


    /**
     * Simple interface to notify changes
     */
    public interface OnContentSelectedListener {

        void onContentPackSelected(String packageName);

        void onContentSelected(Sticker sticker);

    }
}
