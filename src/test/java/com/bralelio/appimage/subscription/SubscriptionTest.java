/*
 * Runs the subscription screen and SubscriptionInfo under Robolectric. setUp starts
 * StandInBackend, installs the unpaid PlayBilling and stores a signed-in session. One test then
 * drives the screen and waits on its asynchronous results. The other writes raw values into the
 * shared Settings singleton and checks what SubscriptionInfo reads back.
 */
package com.bralelio.appimage.subscription;

import static com.bralelio.appimage.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.TextView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.StandInBackend;
import com.bralelio.appimage.billing.PlayBilling;
import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.utils.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


/**
 * Subscriptions against the content service stand-in (one plan) and the unpaid Play billing
 * stand-in: the plan is priced, buying it fails, and paid features stay off.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    @Before
    public void setUp() throws Exception {
        StandInBackend.start();
        PlayBilling.installUnpaid();
        Settings.getInstance().setBool("terms_accepted", true);
        String[] signedIn = StandInBackend.signIn("ann");
        // The expiry is a week ahead in milliseconds, 7 * 24 * 3600 * 1000 = 604,800,000, and the
        // L suffix makes the whole product a long.
        SyncSettingsHelper.updateToken("googlejwt", signedIn[0], System.currentTimeMillis() + 7 * 24 * 3600 * 1000L);
    }

    @Test
    public void featuresShowThePlanPriceSubscribingFailsAndFeaturesStayOff() throws Exception {
        // setup() takes the activity through create, start, resume and visible before any view is
        // looked up.
        SubscriptionFeaturesActivity activity = Robolectric.buildActivity(SubscriptionFeaturesActivity.class).setup().get();
        TextView price = activity.findViewById(R.id.subscription_features_price_text);
        // The price fills in asynchronously, so the test waits for it; $0.99 is the PRICE that
        // BillingServiceStandIn gives every SKU.
        waitFor(() -> price.getText().toString().contains("$0.99"));

        Button subscribe = activity.findViewById(R.id.subscription_features_subscribe_button);
        subscribe.performClick();
        // The failed purchase shows only as a toast with the try-later text: the screen stays open
        // and starts no other activity.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.sketch_error_try_later), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The status refresh finds no subscription on the service: every paid feature stays off,
        // one left on from an expired subscription too.
        Settings.getInstance().setBool("paid-content", true);
        // get() blocks until the refresh finishes, so the checks below see its outcome rather than
        // the paid-content flag written just above.
        assertTrue(SubscriptionInfo.refreshSubscription().get());
        for (String feature : new String[]{"paid-content", "no-ads", "custom-canvas", "transparent-background"}) {
            // The feature name is the assertion message, so a failure tells which feature stayed
            // on.
            assertFalse(feature, SubscriptionInfo.featureOn(feature));
        }
    }

    @Test
    public void cancelReasonIsReadFromTheReasonNotTheCancelTime() {
        Settings settings = Settings.getInstance();
        settings.setLong("sub.cancel", 0L);
        settings.setInteger("sub.cancel.reason", -1);
        assertNull(SubscriptionInfo.getCancelReason(RuntimeEnvironment.getApplication()));
        settings.setLong("sub.cancel", 1234L);
        settings.setInteger("sub.cancel.reason", 1);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.subscription_cancelled_system),
                SubscriptionInfo.getCancelReason(RuntimeEnvironment.getApplication()));
    }
}
