package com.bralelio.appimage.billing;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.BillingServiceStandIn;
import com.android.vending.billing.IInAppBillingService;

import org.robolectric.RuntimeEnvironment;

/**
 * Makes the bind of the Play billing service (what InAppBilling binds to) connect to a stand-in:
 * the unpaid BillingServiceStandIn, or a paid one that a test writes.
 */
public final class PlayBilling {

    private PlayBilling() {
    }

    public static void install(IInAppBillingService.Stub service) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName("com.android.vending", "InAppBillingService"), service);
    }

    public static void installUnpaid() {
        install(new BillingServiceStandIn());
    }
}
