/*
 * Checks the gate in Analytics: events sent before analytics is allowed are held and replayed by
 * enableAnalytics, exceptions sent before then are dropped, and the unregistered name is never
 * pushed. It reads the GaGtmUtils pushed list and Crashlytics.LOGGED, both static, so the test
 * resets the private sAllowed flag by reflection and clears both lists before sending anything.
 */
package com.bralelio.appimage.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.crashlytics.android.Crashlytics;
import com.sonymobile.gagtmhelper.GaGtmUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void eventsReachTheServicesOnlyOnceAllowedAndOnlyWithRegisteredNames() throws Exception {
        // Statics outlive a test in Robolectric's shared sandbox: start from "terms not accepted".
        Field allowed = Analytics.class.getDeclaredField("sAllowed");
        allowed.setAccessible(true);
        allowed.setBoolean(null, false);
        Analytics.flushEventQueue(); // not allowed: drops what earlier tests queued
        List<String> pushed = GaGtmUtils.getInstance().pushed;
        pushed.clear();
        Crashlytics.LOGGED.clear();

        Analytics.sendEvent(Analytics.ACTION_UNDO, "toolbar");
        Analytics.sendEvent("not_registered", "x");
        Analytics.sendActivityStart("Dashboard");
        Analytics.sendTiming(Analytics.METRIC_SKETCH_SAVE_TIME, 5);
        Analytics.sendException(new RuntimeException("early"));
        Analytics.logExceptionToCrashlytics(new RuntimeException("early"));
        // Nothing has reached either service yet, although a view, an event, a timing and two
        // exceptions were sent.
        assertFalse(Analytics.analyticsAllowed());
        assertTrue(pushed.isEmpty());
        assertTrue(Crashlytics.LOGGED.isEmpty());

        // Accepting the terms replays the queue in order, dropping unregistered names; exceptions
        // raised before were never queued.
        Analytics.enableAnalytics(RuntimeEnvironment.getApplication());
        // An event sent with no value pushes 0 as its value, and the timing pushes null where a
        // label would go.
        assertEquals(Arrays.asList("event usage undo toolbar 0", "view Dashboard",
                "timing system sketch_save_time null 5"), pushed);

        pushed.clear();
        RuntimeException late = new RuntimeException("late");
        Analytics.sendEvent("not_registered", "x");
        Analytics.sendEvent(Analytics.ACTION_HINT, "shown", 2);
        Analytics.sendException(late);
        Analytics.logExceptionToCrashlytics(late);
        // Once allowed, events push straight away and sendException pushes one crash line naming
        // the current thread; logExceptionToCrashlytics passes the same exception object to
        // Crashlytics.
        assertEquals(Arrays.asList("event usage hint shown 2",
                "crash " + Thread.currentThread().getName() + " " + late), pushed);
        assertEquals(Arrays.asList(late), Crashlytics.LOGGED);
    }
}
