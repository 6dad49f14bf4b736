/*
 * Runs the sticker store against StandInBackend and the unpaid billing bind, from the store grid
 * through pack details, download, sign-in, rewarded ads, My content, the external content provider
 * and deep links. setUp accepts terms, allows network access and clears the static Downloader
 * before each test. Helpers find cells by their name view, open a pack's details through a touch
 * on its cell, and answer a screen started for a result by building it, optionally clicking one
 * button and returning its result to the caller. installDoodles is the shared route to an
 * installed free pack, which the editor, ads, My content and external provider tests build on. The
 * paid pack always stays uninstalled, since billing refuses every purchase.
 */
package com.bralelio.appimage.content;

import static com.bralelio.appimage.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bralelio.appimage.R;
import com.bralelio.appimage.SketchEditorActivity;
import com.bralelio.appimage.SketchEditorActivityTest;
import com.bralelio.appimage.StandInBackend;
import com.bralelio.appimage.billing.PlayBilling;
import com.bralelio.appimage.login.SignInActivity;
import com.bralelio.appimage.model.Layer;
import com.bralelio.appimage.profile.SocialFixture;
import com.bralelio.appimage.provider.ClientActionEventsProvider;
import com.bralelio.appimage.tools.stickertool.Category;
import com.bralelio.appimage.tools.stickertool.Sticker;
import com.bralelio.appimage.tools.stickertool.StickerManager;
import com.bralelio.appimage.utils.Downloader;
import com.bralelio.appimage.utils.Settings;
import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The sticker store against the content service stand-in (packs "doodles" free, "shapes" free
 * with sign-in, "premium" paid) and the unpaid Play billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @Before
    public void setUp() throws Exception {
        // The backend and the billing bind must be in place before any store screen is built.
        StandInBackend.start();
        PlayBilling.installUnpaid();
        Settings.getInstance().setBool("terms_accepted", true);
        Settings.getInstance().setBool("network_access", true);
        newProcess();
    }

    /** A fresh app process: no downloads from an earlier one. */
    private static void newProcess() throws Exception {
        // Downloader keeps a static sInstance; setting it to null drops the downloader and
        // downloads that an earlier test left behind.
        java.lang.reflect.Field downloader = Downloader.class.getDeclaredField("sInstance");
        downloader.setAccessible(true);
        downloader.set(null, null);
    }

    /** The pack cells the store grid shows: name and price/state text. */
    private static List<String> cells(RecyclerView grid) {
        List<String> out = new ArrayList<>();
        // Only attached children are read, and children with no name view are skipped; a named
        // cell is assumed to have a state view too.
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView name = grid.getChildAt(i).findViewById(R.id.name);
            TextView state = grid.getChildAt(i).findViewById(R.id.purchase_state);
            if (name != null) out.add(name.getText() + ":" + state.getText());
        }
        return out;
    }

    private static View cell(ViewGroup grid, String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView n = grid.getChildAt(i).findViewById(R.id.name);
            // contentEquals compares the String with the view's CharSequence, which need not be a
            // String.
            if (n != null && name.contentEquals(n.getText())) return grid.getChildAt(i);
        }
        return null;
    }

    @Test
    public void storeListsFreeAndPricedPacksAndBuyingIsRefused() throws Exception {
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        RecyclerView grid = store.findViewById(R.id.recycler);
        waitFor(() -> cell(grid, "Premium") != null);

        // The paid pack is listed because billing priced it; it is not owned.
        assertTrue(cells(grid).toString(), cells(grid).contains("Premium:$0.99"));
        assertNotNull(cell(grid, "Doodles"));
        // The banner of a pack shows above the grid.
        ViewFlipper banners = store.findViewById(R.id.banner_flipper);
        // The banner image loads later, so the test waits until the current flipper child has a
        // drawable.
        waitFor(() -> ((ImageView) banners.getCurrentView()).getDrawable() != null);

        // Opening the paid pack and buying it: the billing stand-in can't make the purchase.
        DetailsActivity details = openDetails(store, "Premium");
        Button buy = details(details).getView().findViewById(R.id.details_buy_button);
        // The buy button is usable only once the details have loaded.
        waitFor(buy::isEnabled);
        buy.performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(store.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
        // A refused purchase leaves no local category for the pack.
        assertNull(StickerManager.getLocalCategory(store, "premium"));
    }

    private static Fragment details(android.app.Activity activity) {
        // The details fragment is looked up by this fixed tag in any activity.
        return activity.getFragmentManager().findFragmentByTag("sketch:details:tag");
    }

    /** Opens a pack from the store grid: its details screen, with the fragment's view made. */
    private static DetailsActivity openDetails(String name) throws Exception {
        return openDetails(Robolectric.buildActivity(StoreActivity.class).setup().get(), name);
    }

    private static DetailsActivity openDetails(StoreActivity store, String name) throws Exception {
        RecyclerView grid = store.findViewById(R.id.recycler);
        waitFor(() -> cell(grid, name) != null);
        // A cell opens on the release of a touch (it has no click handling).
        View cell = cell(grid, name);
        // Down then up at (1, 1) with event time 0; the release is what opens the pack.
        cell.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // The store starts details for a result, so the intent is read from the for-result queue.
        Intent intent = shadowOf(store).getNextStartedActivityForResult().intent;
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        // Both the fragment and its view appear after setup, so the helper waits for both before
        // callers look up buttons in it.
        waitFor(() -> details(details) != null && details(details).getView() != null);
        return details;
    }

    @Test
    public void freePackDownloadsAndInstallsWithItsStickers() throws Exception {
        installDoodles();

        // Its stickers show in the editor's sticker tool, and a picked one becomes a new layer.
        new SketchEditorActivityTest().setUp();
        Intent edit = SketchEditorActivityTest.newSketch();
        SketchEditorActivity editor = Robolectric.buildActivity(SketchEditorActivity.class, edit).setup().get();
        View root = editor.getWindow().getDecorView();
        // The sticker tool is found by its content description once the editor shows it.
        waitFor(() -> tool(root, R.string.editor_tool_stickers) != null);
        tool(root, R.string.editor_tool_stickers).performClick();
        // Stickers appear after the tool loads the installed packs, so the search is polled.
        waitFor(() -> sticker(root) != null);
        View sticker = sticker(root);
        sticker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        sticker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));

        tool(root, R.string.editor_tool_layers).performClick();
        ListView layers = root.findViewById(R.id.list);
        // A sticker layer reports its analytics info as image-sticker:, the pack id, a comma and
        // the sticker id; finding it in the layer list shows that the pick added a layer.
        String info = "image-sticker:doodles," + ((Sticker) sticker.getTag()).getId();
        waitFor(() -> {
            for (int i = 0; i < layers.getAdapter().getCount(); i++) {
                if (info.equals(((Layer) layers.getAdapter().getItem(i)).getAnalyticsInfo())) return true;
            }
            return false;
        });
    }

    private static View tool(View root, int description) {
        ArrayList<View> found = new ArrayList<>();
        // Null while nothing matches, so waitFor keeps polling.
        root.findViewsWithText(found, root.getContext().getString(description), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The first shown sticker of the installed pack under root. */
    private static View sticker(View root) {
        // Depth-first search: a shown view tagged with a doodles Sticker matches before any of its
        // children are checked.
        if (root.getTag() instanceof Sticker && root.isShown()
                && "doodles".equals(((Sticker) root.getTag()).getCategoryId())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = sticker(((ViewGroup) root).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static DetailsActivity installDoodles() throws Exception {
        DetailsActivity store = openDetails("Doodles");
        Button action = details(store).getView().findViewById(R.id.details_action_button);
        waitFor(action::isEnabled);
        // Free packs install from the action button without a purchase.
        action.performClick();

        // The install finishes later; the local category appears once it is done.
        waitFor(() -> StickerManager.getLocalCategory(store, "doodles") != null);
        Category pack = StickerManager.getLocalCategory(store, "doodles");
        // Ten is the number of stickers the backend serves in the doodles pack.
        assertEquals(10, pack.getStickers().size());
        // The data is encrypted with the pack's key and decodes through the sticker.
        assertNotNull(pack.getStickers().get(0).getSticker(store));
        return store;
    }

    @Test
    public void packThatNeedsSignInInstallsAfterGoogleSignIn() throws Exception {
        // The account chosen before the sign-in screen is built; null makes the flow fail, as the
        // cancelled test shows.
        SignInHubActivity.setAccount("pat@example.com");
        assertNotNull(downloadShapesWithSignIn(R.id.google_login, SignInHubActivity.class));
    }

    @Test
    public void packThatNeedsSignInInstallsAfterFacebookSignIn() throws Exception {
        FacebookActivity.setAccount("Pat");
        assertNotNull(downloadShapesWithSignIn(R.id.facebook_login, FacebookActivity.class));
    }

    @Test
    public void packThatNeedsSignInFailsWhenTheSignInIsCancelled() throws Exception {
        SignInHubActivity.setAccount(null);
        assertNull(downloadShapesWithSignIn(R.id.google_login, SignInHubActivity.class));
    }

    /**
     * Signed out, downloads "shapes" from its details screen, signing in on the screens it opens
     * with a provider; returns the installed pack, or null once the download has failed.
     */
    private static Category downloadShapesWithSignIn(int provider, Class<? extends android.app.Activity> screen) throws Exception {
        SocialFixture.signOutApp();
        Settings.getInstance().setBool("terms_accepted", true);
        DetailsActivity details = openDetails("Shapes");
        Button action = details(details).getView().findViewById(R.id.details_action_button);
        waitFor(action::isEnabled);
        action.performClick();
        // First the app's own sign-in screen with the provider button clicked, then the provider's
        // screen with no click; each result goes back to the details screen.
        answer(details, SignInActivity.class, provider);
        answer(details, screen, 0);
        Downloader downloader = Downloader.getInstance(details);
        // Ends when the pack is installed, or when the downloader no longer tracks the shapes
        // download, which covers the failed case.
        waitFor(() -> StickerManager.getLocalCategory(details, "shapes") != null || downloader.findDownload("shapes") == null);
        return StickerManager.getLocalCategory(details, "shapes");
    }

    /** Builds the screen that host started for a result, clicks button there (0: none) and hands its result back. */
    private static void answer(android.app.Activity host, Class<? extends android.app.Activity> screen, int button) throws Exception {
        // Peek waits for the start without taking it; get then takes it from the queue.
        waitFor(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        android.app.Activity shown = Robolectric.buildActivity(screen, started.intent).setup().get();
        if (button != 0) shown.findViewById(button).performClick();
        // The shown screen's result code and intent go back to host as if it had finished.
        shadowOf(host).receiveResult(started.intent, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
    }

    @Test
    public void freeDownloadGoesThroughTheRewardedAdThatHasNoFill() throws Exception {
        // An ad_config client action for the rewarded placement turns RewardedAds on.
        ContentValues config = new ContentValues();
        config.put("client_action_id", "ads-1");
        config.put("provider", "admob");
        config.put("placement", "content-download-rewarded");
        config.put("placement_id", "rewarded-1");
        config.put("bucket_size", 1);
        config.put("frequency", 1);
        config.put("app_id", "app-1");
        // Inserted through the app's own ClientActionEventsProvider before the details screen
        // opens, so the download finds this config.
        RuntimeEnvironment.getApplication().getContentResolver().insert(ClientActionEventsProvider.AD_CONFIG_CONTENT_URI, config);

        DetailsActivity details = installDoodles();
        DataFragment data = (DataFragment) details.getFragmentManager().findFragmentByTag(DataFragment.TAG);
        // The install still completed through installDoodles, so a rewarded placement with no fill
        // does not block the download.
        assertTrue(data.mRewardedAds.isActive());
    }

    @Test
    public void myContentReordersAndDeletesInstalledPacks() throws Exception {
        installDoodles();
        android.content.Context context = RuntimeEnvironment.getApplication();
        List<Category> before = StickerManager.getLocalCategories(context);
        // At least two packs are local, so moving the last one to the front changes the order.
        assertTrue(before.size() >= 2);
        String last = before.get(before.size() - 1).getId();
        final boolean[] moved = {false};
        // The list runs from the highest order index; a drag to the front gives the first one's + 1.
        StickerManager.updateOrderIndex(context, last, before.get(0).getOrderIndex() + 1, () -> moved[0] = true);
        // updateOrderIndex reports completion through the callback, so the test waits for it
        // before reading the order.
        waitFor(() -> moved[0]);
        assertEquals(last, StickerManager.getLocalCategories(context).get(0).getId());

        // In a new process the store marks the installed pack from the local database; its My
        // content tab deletes it.
        newProcess();
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        RecyclerView grid = store.findViewById(R.id.recycler);
        waitFor(() -> cell(grid, "Doodles") != null);
        // The badge marks the pack as installed in the grid.
        assertEquals(View.VISIBLE, cell(grid, "Doodles").findViewById(R.id.indicator_badge).getVisibility());
        ((ViewPager) store.findViewById(R.id.pager)).setCurrentItem(1);
        ListView list = store.findViewById(R.id.my_content_categories);
        waitFor(() -> cell(list, "Doodles") != null);
        cell(list, "Doodles").findViewById(R.id.remove).performClick();
        // Idling the main looper lets the confirm dialog show before its positive button is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> StickerManager.getLocalCategory(context, "doodles") == null);
        // Deleting the pack removes both its database entry and its files folder.
        assertFalse(new java.io.File(context.getFilesDir(), "content/stickers/doodles").exists());
    }

    @Test
    public void anotherAppGetsInstalledStickersThroughTheExternalStore() throws Exception {
        installDoodles();
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // Base URI of the external content provider that other apps query.
        String base = "content://com.bralelio.appimage.provider.external.ContentProvider/";

        // The meta query returns at least one row.
        try (Cursor meta = cr.query(Uri.parse(base + "meta"), null, null, null, null)) {
            assertTrue(meta.moveToFirst());
        }
        List<String> ids = new ArrayList<>();
        try (Cursor packages = cr.query(Uri.parse(base + "packages"), null, null, null, null)) {
            while (packages.moveToNext()) ids.add(packages.getString(packages.getColumnIndex("package_id")));
        }
        // Passing the id list as the message shows what was listed if doodles is missing.
        assertTrue(ids.toString(), ids.contains("doodles"));
        Sticker sticker = StickerManager.getLocalCategory(RuntimeEnvironment.getApplication(), "doodles").getStickers().get(0);
        try (Cursor stickers = cr.query(Uri.parse(base + "packages/doodles"), null, null, null, null)) {
            assertEquals(10, stickers.getCount());
            assertTrue(stickers.moveToFirst());
            // The first row's content_url is the URI built from the first local sticker of the
            // pack.
            assertEquals(ExternalStoreProvider.createUri(sticker).toString(),
                    stickers.getString(stickers.getColumnIndex("content_url")));
            // The sticker and its preview are read through the provider (streams left open: closing
            // one needs java.io opened to Robolectric).
            for (String path : new String[]{"content_url", "preview_url"}) {
                InputStream in = cr.openInputStream(Uri.parse(stickers.getString(stickers.getColumnIndex(path))));
                // Robolectric's pipe is a file that the provider's writer fills meanwhile.
                for (int i = 0, size = -1; i < 100 && (size <= 0 || size != in.available()); i++) {
                    size = in.available();
                    Thread.sleep(50);
                }
                assertNotNull(path, BitmapFactory.decodeStream(in));
            }
        }

        // The picker screen stays open for a caller signed like the app, started for a result.
        Intent pick = new Intent("com.bralelio.appimage.action.SHOW_CONTENT");
        org.robolectric.android.controller.ActivityController<ExternalStoreActivity> controller =
                Robolectric.buildActivity(ExternalStoreActivity.class, pick);
        // A calling activity set on the shadow makes the screen see itself started for a result by
        // this app's StoreActivity.
        shadowOf(controller.get()).setCallingActivity(new ComponentName(RuntimeEnvironment.getApplication(), StoreActivity.class));
        assertFalse(controller.setup().get().isFinishing());
        // ...and closes for a caller started without a result.
        assertTrue(Robolectric.buildActivity(ExternalStoreActivity.class, pick).setup().get().isFinishing());
    }

    @Test
    public void deepLinkOpensThePackDetails() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("sketch://content/premium"));
        ShowContentDispatcherActivity dispatcher = Robolectric.buildActivity(ShowContentDispatcherActivity.class, link).setup().get();
        waitFor(() -> shadowOf(dispatcher).peekNextStartedActivityForResult() != null);
        Intent details = shadowOf(dispatcher).getNextStartedActivityForResult().intent;
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details intent carries the whole Category, and premium is marked as needing a
        // purchase.
        Category category = details.getParcelableExtra(DetailsActivity.CATEGORY_EXTRA);
        assertEquals("premium", category.getId());
        assertTrue(category.isPurchaseRequired());

        // An id outside [A-Za-z0-9_-] is refused.
        Intent bad = new Intent(Intent.ACTION_VIEW, Uri.parse("sketch://content/a%20b"));
        assertTrue(Robolectric.buildActivity(ShowContentDispatcherActivity.class, bad).setup().get().isFinishing());
    }
}
