/*
 * A fragment that holds a billing-service binding and mediates subscription price lookups,
 * purchases and purchase verification, reporting each outcome to registered listeners. Requests go
 * through handleRunnable: once billing is bound they are posted to the main handler, and before
 * that only the latest one is kept and posted when the bind completes. A completed or verified
 * purchase is registered with the server and then refreshed, which ends in a success or fail
 * callback. Queried prices are cached in memory for an hour.
 */
package com.bralelio.appimage.subscription;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.bralelio.appimage.billing.InAppBilling;
import com.bralelio.appimage.login.ActivityWrapper;
import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.utils.ValueHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DataFragment extends Fragment {

  public static final String TAG = DataFragment.class.getName();

  /**
   * Cached prices older than this are queried again when loadSubscriptions is asked to use the
   * cache.
   */
  private final long CACHE_TIMEOUT_MS = TimeUnit.HOURS.toMillis(1);

  /**
   * Time of the last details query; starts at 0, so the first cached call always queries.
   */
  private long mLastCheckTime;

  /**
   * Product of the latest purchase or verification; the cancel and error callbacks read it to name
   * the sku.
   */
  private InAppBilling.Subscription mPendingItem;
  /**
   * Only one request is held while unbound; a later request replaces an earlier one.
   */
  private Runnable mPendingRunnable;

  /**
   * Empty until the bind completes; every request checks it before touching billing.
   */
  private final ValueHolder<InAppBilling> mBillingHolder = new ValueHolder<>();

  /**
   * Volatile so a bind callback sees the flag set by onDestroy.
   */
  private volatile boolean mDestroyed = false;

  private final ArrayList<OnStatusListener> mListeners = new ArrayList<>();

  private List<InAppBilling.Subscription> mAvailableItems = new ArrayList<>();

  /**
   * Receives results routed through onIABActivityResult; a completed purchase records the
   * purchased state and user id, tells listeners, then registers the purchase with the server.
   */
  private InAppBilling.PurchaseCallback mPurchaseCallback = new InAppBilling.PurchaseCallback() {
    @Override
    public void onPurchaseCompleted(InAppBilling.Purchase purchase) {
      SubscriptionInfo.setState("purchased");
      SubscriptionInfo.setUserId(SyncSettingsHelper.getUserId());
      sendPurchased(purchase.productId);
      syncWithServer(purchase);
    }

    @Override
    public void onPurchaseCancelled() {
      sendFail(mPendingItem.productId, OnStatusListener.REASON_PURCHASE_CANCELED);
    }

    @Override
    public void onPurchaseError(int code) {
      // 7 - item already owned
      int reason = (code == 7) ?
              OnStatusListener.REASON_PURCHASE_ALREADY_OWNED :
              OnStatusListener.REASON_PURCHASE_FAILED;
      sendFail(mPendingItem.productId, reason);
    }
  };

  /**
   * Bound to the looper of the thread that creates the fragment; queued requests run there.
   */
  private Handler mHandler = new Handler();

  public static DataFragment newInstance() {
    return new DataFragment();
  }

  public void addListener(OnStatusListener listener) {
    mListeners.add(listener);
  }

  public void removeListener(OnStatusListener listener) {
    mListeners.remove(listener);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Binds only when no billing is held yet.
    if (mBillingHolder.get() == null) {
      initBind();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Set before unbinding so a bind that completes later unbinds itself instead of being stored.
    mDestroyed = true;
    InAppBilling billing = mBillingHolder.get();
    if (billing != null) {
      billing.unbind();
    }
  }

  /**
   * Returns what InAppBilling.onActivityResult returns, with results delivered through the
   * purchase callback.
   */
  public boolean onIABActivityResult(int requestCode, int resultCode, Intent data) {
    return InAppBilling.onActivityResult(requestCode, resultCode, data, mPurchaseCallback);
  }

  public void loadSubscriptions(boolean cache) {
    // With caching on, prices checked 30 minutes ago and a non-empty list are returned as they
    // are; after 61 minutes, or with an empty list, they are queried again.
    if (cache && mLastCheckTime + CACHE_TIMEOUT_MS > System.currentTimeMillis() &&
            !mAvailableItems.isEmpty()) {

      // newest prices checked less than 1 hour ago - return them
      sendSubscriptionsAvailable(mAvailableItems);

    } else {

      // renewed price query
      handleRunnable(() -> {

        InAppBilling billing = mBillingHolder.get();
        if (billing != null && billing.supportsSubscriptions()) {

          SubscriptionInfo.querySubscriptions().then(list -> {
            if (list != null && !list.isEmpty()) {
              billing.getSubscriptionsDetails(list).then(items -> {

                // replacing previously cached items with the renewed ones
                mAvailableItems.clear();
                // The check time is updated even when no details come back, so an empty result is
                // not retried from the cache.
                mLastCheckTime = System.currentTimeMillis();

                if (items != null && !items.isEmpty()) {
                  mAvailableItems.addAll(items);
                }

                // Listeners get the items as returned, which may be null or empty.
                sendSubscriptionsAvailable(items);
              });

            } else {
              // returning last successfully queried prices whether they were or not
              sendSubscriptionsAvailable(mAvailableItems);
            }
          });

        } else {
          // Without billing or subscription support, listeners get an empty list.
          sendSubscriptionsAvailable(new ArrayList<>());
        }

      });
    }
  }

  /**
   * Looks up details for one sku and starts a purchase with the first result; with no details or
   * no subscription support no listener is notified.
   */
  public void purchaseSubscription(final ActivityWrapper wrapper, final String sku) {

    handleRunnable(() -> {
      InAppBilling billing = mBillingHolder.get();

      if (billing != null && billing.supportsSubscriptions()) {
        ArrayList<String> skus = new ArrayList<>();
        skus.add(sku);

        billing.getSubscriptionsDetails(skus).then(result -> {
          if (result != null && !result.isEmpty()) {
            mPendingItem = result.get(0);
            String payload = billing.generatePayload(mPendingItem);
            // On a false return the failure is reported at once; otherwise the outcome arrives
            // through onIABActivityResult.
            if (!billing.initiatePurchase(wrapper, mPendingItem, payload)) {
              sendFail(mPendingItem.productId, OnStatusListener.REASON_PURCHASE_FAILED);
            }
          }
        });
      }
    });
  }

  /**
   * Queries the server's skus, their details and the owned purchases, then validates each purchase
   * against them.
   */
  public void verifySubscription() {

    handleRunnable(() -> {
      InAppBilling billing = mBillingHolder.get();
      if (billing != null && billing.supportsSubscriptions()) {
        // querying subscription sku from server, and checking purchases
        SubscriptionInfo.querySubscriptions().then(el -> {
          if (el != null && !el.isEmpty()) {
            billing.getSubscriptionsDetails(el).then(itemDetails ->
              billing.getSubscriptionPurchases().then(purchases ->
                validate(itemDetails, purchases)));
          }
        });
      }
    });
  }

  /**
   * Starts a new bind; the held billing is replaced when it completes.
   */
  public void rebind() {
    initBind();
  }

  private void initBind() {
    // Uses the application context so the binding isn't tied to the activity.
    InAppBilling.bind(getActivity().getApplicationContext(), new InAppBilling.OnBoundListener() {
      @Override
      public void onBound(InAppBilling billing) {
        if (!mDestroyed) {
          mBillingHolder.set(billing);
          if (mPendingRunnable != null) {
            // A request queued before the bind runs now.
            mHandler.post(mPendingRunnable);
          }
        } else {
          if (billing != null) {
            billing.unbind();
          }
        }
      }
    });
  }

  /**
   * Matches each purchase to details by product id and registers every purchase whose payload
   * validates; purchases with no matching detail are ignored.
   */
  private void validate(List<InAppBilling.Subscription> details, Map<String, InAppBilling.Purchase> purchases) {

    InAppBilling billing = mBillingHolder.get();
    if (billing != null && billing.supportsSubscriptions()) {
  
      for (String key : purchases.keySet()) {
        InAppBilling.Purchase purchase = purchases.get(key);

        for (InAppBilling.Subscription sub : details) {
          if (purchase.productId.equals(sub.productId)) {
            // sku matched - verify further
            if (billing.validatePayload(sub, purchase.payload)) {
              mPendingItem = sub;
              syncWithServer(purchase);
            }
          }
        }
      }
    }
  }

  private void handleRunnable(Runnable r) {
    if (mBillingHolder.get() != null) {
      mHandler.post(r);
    } else {
      mPendingRunnable = r;
    }
  }

  /**
   * On successful registration the state becomes registered and the user id is cleared, then a
   * refresh decides success or fail; each failure step reports its own reason.
   */
  private void syncWithServer(InAppBilling.Purchase purchase) {

    SubscriptionInfo.registerSubscription(purchase.productId,
            purchase.receipt, purchase.signature).then(success -> {

      if (success) {
        SubscriptionInfo.setState("registered");
        SubscriptionInfo.setUserId(null);
        SubscriptionInfo.refreshSubscription().then(success1 -> {
          if (success1) {
            sendSuccess(purchase.productId);
          } else {
            sendFail(purchase.productId, OnStatusListener.REASON_REFRESH_FAILED);
          }
        });

      } else {
        sendFail(purchase.productId, OnStatusListener.REASON_REGISTRATION_FAILED);
      }
    });
  }

  /**
   * Listeners are called in the order they were added, on the caller's thread.
   */
  private void sendPurchased(String sku) {
    for (OnStatusListener listener : mListeners) {
      listener.onSubscriptionPurchased(sku);
    }
  }

  private void sendSuccess(String sku) {
    for (OnStatusListener listener : mListeners) {
      listener.onSubscriptionSuccess(sku);
    }
  }

  private void sendFail(String sku, int code) {
    for (OnStatusListener listener : mListeners) {
      listener.onSubscriptionFail(sku, code);
    }
  }

  private void sendSubscriptionsAvailable(List<InAppBilling.Subscription> items) {
    for (OnStatusListener listener : mListeners) {
      listener.onSubscriptionsAvailable(items);
    }
  }

  /**
   * Reason codes are passed to onSubscriptionFail.
   */
  interface OnStatusListener {
    int REASON_PURCHASE_CANCELED = 1;
    int REASON_PURCHASE_ALREADY_OWNED = 1;
    int REASON_PURCHASE_FAILED = 2;
    int REASON_REGISTRATION_FAILED = 3;
    int REASON_REFRESH_FAILED = 4;

    void onSubscriptionPurchased(String sku);
    void onSubscriptionSuccess(String sku);
    void onSubscriptionFail(String sku, int code);
    void onSubscriptionsAvailable(List<InAppBilling.Subscription> details);
  }
}
