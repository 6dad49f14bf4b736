/*
 * Drives DashboardActivity's first start under Robolectric: the terms screen, IntroductionActivity
 * and its three choices, and the what's-new tutorial. setUp clears terms_accepted, content type
 * and auth type and sets the shown what's-new version to 0, so a launch meets the terms screen
 * first. acceptAndChoose plays the dashboard and the introduction by hand, delivering the
 * introduction's result back through the dashboard's shadow. Each choice test then checks the next
 * activity the dashboard starts for a result, or the content type it stores.
 */
package com.bralelio.appimage.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.bralelio.appimage.R;
import com.bralelio.appimage.SketchEditorActivity;
import com.bralelio.appimage.SketchEditorLaunchActivity;
import com.bralelio.appimage.StandInBackend;
import com.bralelio.appimage.tutorial.TutorialActivity;
import com.bralelio.appimage.utils.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Arrays;
import java.util.Locale;

/** First run: terms, introduction and its three choices; the what's-new screen once. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Before
    public void setUp() throws Exception {
        StandInBackend.start();
        Settings settings = Settings.getInstance();
        settings.setBool("terms_accepted", false);
        settings.setString("dashboard_content_type", null);
        settings.setString("auth_type", null);
        settings.setInteger(DashboardActivity.SETTING_SHOWN_WHATS_NEW_VERSION, 0);
    }

    /**
     * Builds the dashboard from a MAIN and LAUNCHER intent, as a home screen would start it, then
     * idles so posted startup work runs before the caller reads it.
     */
    static DashboardActivity launch() {
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Accepts the terms and picks a choice in the introduction; returns the dashboard's shadow. */
    private static ShadowActivity acceptAndChoose(int button) {
        DashboardActivity dashboard = launch();
        dashboard.findViewById(R.id.startup_agree).performClick();
        // Agreeing must store terms_accepted and start IntroductionActivity for a result.
        assertTrue(Settings.getInstance().getBool("terms_accepted", false));
        ShadowActivity shadow = shadowOf(dashboard);
        IntentForResult intro = shadow.getNextStartedActivityForResult();
        assertEquals(IntroductionActivity.class.getName(), intro.intent.getComponent().getClassName());

        // Robolectric only records the introduction's start, so it is built here from the recorded
        // intent.
        Activity introduction = Robolectric.buildActivity(IntroductionActivity.class, intro.intent).setup().get();
        // Of the three slides, Tab onto a choice shows its own: draw, photo, inspire.
        ViewPager pager = introduction.findViewById(R.id.intro_view_pager);
        // A Tab key-up on a choice button must move the pager to that button's slide, whose index
        // is the button's position in draw, photo, inspire; the photo button, for example, expects
        // item 1.
        introduction.findViewById(button).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_TAB));
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(Arrays.asList(R.id.intro_draw_button, R.id.intro_photo_button,
                R.id.intro_inspire_me_button).indexOf(button), pager.getCurrentItem());
        // Clicking the choice finishes the introduction; its result code and intent are then
        // handed to the dashboard as an activity result, and the idle runs the dashboard's
        // response.
        introduction.findViewById(button).performClick();
        assertTrue(introduction.isFinishing());
        shadow.receiveResult(intro.intent, shadowOf(introduction).getResultCode(),
                shadowOf(introduction).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return shadow;
    }

    @Test
    public void notNowClosesTheApp() {
        // Declining finishes the dashboard and leaves terms_accepted false.
        DashboardActivity dashboard = launch();
        dashboard.findViewById(R.id.startup_not_now).performClick();
        assertTrue(dashboard.isFinishing());
        assertFalse(Settings.getInstance().getBool("terms_accepted", false));
    }

    @Test
    public void drawOpensANewSketchInTheEditorThenMySketches() {
        ShadowActivity dashboard = acceptAndChoose(R.id.intro_draw_button);
        // The draw choice starts the editor for a result with ACTION_INSERT, and RESULT_OK from it
        // leaves the content type at HOME_SKETCH.
        IntentForResult editor = dashboard.getNextStartedActivityForResult();
        assertEquals(SketchEditorActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(Intent.ACTION_INSERT, editor.intent.getAction());
        dashboard.receiveResult(editor.intent, Activity.RESULT_OK, null);
        assertEquals("HOME_SKETCH", Settings.getInstance().getString("dashboard_content_type"));
    }

    @Test
    public void photoPicksAnImageForTheEditorLauncher() {
        ShadowActivity dashboard = acceptAndChoose(R.id.intro_photo_button);
        IntentForResult pick = dashboard.getNextStartedActivityForResult();
        // The photo choice first asks for content; the picked Uri then reaches
        // SketchEditorLaunchActivity as ACTION_EDIT data with the background extra set true.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Uri image = Uri.parse("file:///sdcard/Pictures/photo.jpg");
        dashboard.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        Intent edit = dashboard.getNextStartedActivityForResult().intent;
        assertEquals(SketchEditorLaunchActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(image, edit.getData());
        assertTrue(edit.getBooleanExtra("background", false));
    }

    @Test
    public void inspireOpensTheFeed() throws InterruptedException {
        // FeedClient caches the feed tabs per locale for the process; this start keeps its own.
        Locale locale = Locale.getDefault();
        // The finally block puts the previous default locale back even when an assertion fails.
        Locale.setDefault(new Locale("en", "ZY"));
        try {
            acceptAndChoose(R.id.intro_inspire_me_button);
            assertEquals("GLOBAL_FEED", Settings.getInstance().getString("dashboard_content_type"));
            // Twenty rounds of a 50 ms sleep and an idle, about a second in all, let work from
            // other threads post to the main looper and run before the locale is restored.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void whatsNewShowsOnceAndRecordsItsVersion() {
        // With terms accepted and the shown version still 0 from setUp, launch starts the
        // what's-new tutorial at once.
        Settings.getInstance().setBool("terms_accepted", true);
        ShadowActivity dashboard = shadowOf(launch());
        IntentForResult whatsNew = dashboard.getNextStartedActivityForResult();
        assertEquals(TutorialActivity.class.getName(), whatsNew.intent.getComponent().getClassName());
        assertEquals(TutorialActivity.TutorialMode.WHATS_NEW,
                whatsNew.intent.getSerializableExtra("tutorial_mode"));
        // The tutorial is built from its intent; RESULT_OK back to the dashboard must then store
        // 21 as the shown version.
        Robolectric.buildActivity(TutorialActivity.class, whatsNew.intent).setup();
        dashboard.receiveResult(whatsNew.intent, Activity.RESULT_OK, null);
        assertEquals(21, Settings.getInstance().getInteger(
                DashboardActivity.SETTING_SHOWN_WHATS_NEW_VERSION, 0));

        // The next start goes straight to the dashboard.
        IntentForResult next = shadowOf(launch()).getNextStartedActivityForResult();
        // The next start may launch nothing, so next may be null; otherwise it must not be the
        // tutorial.
        assertTrue(next == null || !TutorialActivity.class.getName().equals(next.intent.getComponent().getClassName()));
    }
}
