/*
 * Drives the dashboard's local sketch grid against sketches saved straight into LocalStorage:
 * ordering and opening, multi-select duplicate and delete, export behind the storage permission,
 * and the three ways of starting a new sketch. Each test saves sketches through save(), then
 * builds a DashboardActivity with launch(), which idles the main looper so the grid has loaded
 * before it is queried. select() checks grid positions and reads the fragment's private action
 * mode by reflection, so its menu actions can be pressed directly. Work the app hands to other
 * components, such as the delete service or the permission screen, is captured from Robolectric's
 * recorded intents and then run by hand.
 */
package com.bralelio.appimage.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bralelio.appimage.MainLooper;
import com.bralelio.appimage.R;
import com.bralelio.appimage.ShareDataFragment;
import com.bralelio.appimage.SketchEditorActivity;
import com.bralelio.appimage.SketchEditorLaunchActivity;
import com.bralelio.appimage.model.Sketch;
import com.bralelio.appimage.permissions.GrantPermissionDialogFragment;
import com.bralelio.appimage.permissions.PermissionActivity;
import com.bralelio.appimage.preview.LocalSketchPreviewActivity;
import com.bralelio.appimage.storage.LocalStorage;
import com.bralelio.appimage.storage.StorageService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** My sketches: the grid, its selection actions, new sketches and the storage permission. */
@RunWith(RobolectricTestRunner.class)
public class MySketchesTest {
    /**
     * Application from RuntimeEnvironment, read again in each setUp; used for storage, resources
     * and the shadow that records started activities and services.
     */
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        // The fixture is started before the application is read and before any activity is built;
        // its return value is not needed here, unlike in NavigationTest.
        DashboardFixture.start();
        mApp = RuntimeEnvironment.getApplication();
    }

    /**
     * Saves a 200 by 100 sketch and returns its id, parsed from the last path segment of the URI
     * that save returns, so that segment has to be numeric or parseLong throws.
     */
    private long save() throws Exception {
        Uri uri = LocalStorage.getInstance(mApp).save(new Sketch(200, 100), null, null);
        // The short pause puts two sketches saved back to back apart in time, which the
        // newest-first order asserted in theGridListsNewestFirstAndOpensASketch needs.
        Thread.sleep(5);
        return Long.parseLong(uri.getLastPathSegment());
    }

    private DashboardActivity launch() throws InterruptedException {
        // setup() takes the activity through create, start, resume and visible in one call.
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Idling lets the grid load the saved sketches before callers read its adapter.
        MainLooper.idle();
        return activity;
    }

    private static MySketchesFragment mySketches(DashboardActivity dashboard) {
        // Picks the MySketchesFragment from the activity's framework fragments; get() throws
        // NoSuchElementException if none is attached.
        return (MySketchesFragment) dashboard.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MySketchesFragment).findFirst().get();
    }

    /**
     * Checks each given grid position; the checked items are expected to have opened the
     * fragment's action mode, which is returned so its menu items can be invoked.
     */
    private static ActionMode select(DashboardActivity dashboard, int... positions) throws Exception {
        GridView grid = dashboard.findViewById(R.id.grid_view);
        for (int p : positions) {
            grid.setItemChecked(p, true);
        }
        // The field is private, so it is read by reflection; renaming it makes this throw
        // NoSuchFieldException.
        Field mode = MySketchesFragment.class.getDeclaredField("mActionMode");
        mode.setAccessible(true);
        return (ActionMode) mode.get(mySketches(dashboard));
    }

    @Test
    public void aSketchThatDoesNotLoadIsNotSharedAsTheOneBefore() throws Exception {
        long id = save();
        // The fragment is never attached to an activity and is used only for its URI creation and
        // listener.
        ShareDataFragment shareData = new ShareDataFragment();
        List<Uri> uris = new ArrayList<>();
        // Results are appended in arrival order, so index 0 belongs to the first request and index
        // 1 to the second.
        shareData.addListener((sketchId, uri) -> uris.add(uri));
        shareData.createPublicUri(mApp, id);
        // createPublicUri answers asynchronously, so the test polls the main looper until the
        // listener has fired.
        MainLooper.waitFor(() -> uris.size() == 1);
        assertNotNull(uris.get(0));
        // An id with no sketch behind it, as after the sketch was deleted.
        shareData.createPublicUri(mApp, id + 1);
        MainLooper.waitFor(() -> uris.size() == 2);
        // A null here, rather than the URI from the previous call, shows the earlier result is not
        // handed back for a missing sketch.
        assertNull(uris.get(1));
    }

    @Test
    public void theGridListsNewestFirstAndOpensASketch() throws Exception {
        long older = save();
        long newer = save();
        GridView grid = launch().findViewById(R.id.grid_view);
        // With two saves in a row, adapter position 0 must hold the newer id and position 1 the
        // older one.
        assertEquals(newer, grid.getAdapter().getItemId(0));
        assertEquals(older, grid.getAdapter().getItemId(1));

        // Clicking position 1 with its id must start the preview with that id in the sketch_id
        // extra.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, older);
        Intent preview = shadowOf(mApp).getNextStartedActivity();
        assertEquals(LocalSketchPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(older, preview.getLongExtra("sketch_id", -1));

        // The preview's menu opens from the overflow of its bar (Delete asks first); its edit button
        // shows once the sketch is loaded and edits it.
        LocalSketchPreviewActivity local = Robolectric.buildActivity(LocalSketchPreviewActivity.class, preview).setup().get();
        Toolbar bar = local.findViewById(R.id.action_bar);
        ArrayList<View> found = new ArrayList<>();
        // The overflow button is found by the support library's content description string.
        bar.findViewsWithText(found, local.getString(R.string.abc_action_menu_overflow_description),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        MainLooper.waitFor(bar::isOverflowMenuShowing);
        // The overflow menu shows in a window of its own; the last view held by the window manager
        // is taken as that popup.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(local.getWindowManager())).getViews();
        // findViewsWithText appends to found, so the overflow button stays at index 0 and the
        // Delete item's text lands at index 1.
        windows.get(windows.size() - 1).findViewsWithText(found, local.getString(R.string.dashboard_dlg_delete_txt),
                View.FIND_VIEWS_WITH_TEXT);
        View row = found.get(1);
        // Climbs from the matched text up to the row that is a direct child of the popup's
        // ListView, since performItemClick needs that row and its position.
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView items = (ListView) row.getParent();
        items.performItemClick(row, items.getPositionForView(row), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The confirmation is only read, never answered, so the sketch still exists for the edit
        // step below.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(local.getString(R.string.delete_sketch_confirmation),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // The edit button appears only once the sketch has loaded, hence waiting before the click.
        MainLooper.waitFor(() -> local.findViewById(R.id.fab_button).isShown());
        local.findViewById(R.id.fab_button).performClick();
        Intent edit = shadowOf(local).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(older, Long.parseLong(edit.getData().getLastPathSegment()));
    }

    @Test
    public void selectedSketchesAreDuplicatedAndDeletedAfterThePluralConfirmation() throws Exception {
        save();
        save();
        DashboardActivity dashboard = launch();
        select(dashboard, 0, 1).getMenu().performIdentifierAction(R.id.selectmode_option_duplicate, 0);
        MainLooper.idle();
        // Duplicating both of two selected sketches doubles the count, from 2 to 4.
        assertEquals(4, LocalStorage.getInstance(mApp).count());

        select(dashboard, 0, 1).getMenu().performIdentifierAction(R.id.selectmode_option_delete, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message must be the plural form for a quantity of 2, so the singular wording would
        // fail this check.
        assertEquals(mApp.getResources().getQuantityString(R.plurals.dashboard_dlg_list_content_delete_txt, 2),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // Clearing earlier services makes the next service taken below the delete request.
        shadowOf(mApp).clearStartedServices();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming does not delete directly; it starts StorageService with a DELETE action and
        // the two ids in a serialized list.
        Intent delete = shadowOf(mApp).getNextStartedService();
        assertEquals("com.bralelio.appimage.action.DELETE", delete.getAction());
        assertEquals(2, ((ArrayList<?>) delete.getSerializableExtra("DELETE_SERVICE_ID_LIST")).size());
        // Robolectric does not run the started service by itself, so it is built from the captured
        // intent and given one start command.
        Robolectric.buildService(StorageService.class, delete).create().startCommand(0, 1);
        // Deletion finishes asynchronously; up to 100 idles wait for the count to drop from 4 to
        // 2, and the assertion then reports a timeout as a wrong count.
        for (int i = 0; i < 100 && LocalStorage.getInstance(mApp).count() != 2; i++) {
            MainLooper.idle();
        }
        assertEquals(2, LocalStorage.getInstance(mApp).count());
    }

    @Test
    public void exportAsksForStorageExplainsADenialAndExportsOnceGranted() throws Exception {
        save();
        shadowOf(mApp).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DashboardActivity dashboard = launch();
        // With the permission denied, export first starts PermissionActivity for a result instead
        // of exporting.
        select(dashboard, 0).getMenu().performIdentifierAction(R.id.selectmode_option_export, 0);
        ShadowActivity shadow = shadowOf(dashboard);
        IntentForResult ask = shadow.getNextStartedActivityForResult();
        assertEquals(PermissionActivity.class.getName(), ask.intent.getComponent().getClassName());

        // Denied: the dialog says why the permission is needed, and the export is cancelled.
        PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class, ask.intent).setup().get();
        // The denial is replayed by hand; -1 is PackageManager.PERMISSION_DENIED.
        permission.onRequestPermissionsResult(1956, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{-1});
        shadowOf(Looper.getMainLooper()).idle();
        // After a denial the activity shows GrantPermissionDialogFragment under its TAG, and
        // pressing its positive button finishes the activity with RESULT_CANCELED.
        DialogFragment explain = (DialogFragment) permission.getFragmentManager()
                .findFragmentByTag(GrantPermissionDialogFragment.TAG);
        assertNotNull(explain);
        ((AlertDialog) explain.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(permission.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(permission).getResultCode());

        // Granted: the sketches selected before the prompt are exported.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A fresh PermissionActivity from the same intent now reports 0,
        // PackageManager.PERMISSION_GRANTED, and sets an OK result.
        permission = Robolectric.buildActivity(PermissionActivity.class, ask.intent).setup().get();
        permission.onRequestPermissionsResult(1956, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{0});
        // The result goes to the fragment with the original request code; the fragment must still
        // hold the selection made before the prompt to export it.
        mySketches(dashboard).onActivityResult(ask.requestCode,
                shadowOf(permission).getResultCode(), shadowOf(permission).getResultIntent());
        // Export runs in the background and ends with a toast; up to 200 idles wait for the first
        // toast to appear.
        for (int i = 0; i < 200 && ShadowToast.shownToastCount() == 0; i++) {
            MainLooper.idle();
        }
        assertEquals(mApp.getString(R.string.sketch_toast_image_exported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newSketchesStartBlankFromACameraPhotoOrFromAnImage() throws Exception {
        DashboardActivity dashboard = launch();
        // Blank: the size selector's first entry is the full screen (EGL reports no texture limit).
        dashboard.findViewById(R.id.new_drawing_button).performClick();
        MainLooper.idle();
        GridView sizes = ((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.sketch_size_gridview);
        // A null view at position 0 selects the first size entry.
        sizes.performItemClick(null, 0, 0);
        Intent blank = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(SketchEditorActivity.class.getName(), blank.getComponent().getClassName());
        // The blank sketch is portrait: for a default size of 1920 by 1080, width is 1080 and
        // height 1920.
        Point screen = Sketch.getDefaultSize(dashboard);
        assertEquals(Math.min(screen.x, screen.y), blank.getIntExtra("width", 0));
        assertEquals(Math.max(screen.x, screen.y), blank.getIntExtra("height", 0));

        // As on a device, the public Pictures folder lies in external storage (the FileProvider root).
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        ShadowActivity shadow = shadowOf(dashboard);
        // The photo waits for the storage permission.
        dashboard.findViewById(R.id.new_photo_button).performClick();
        IntentForResult ask = shadow.getNextStartedActivityForResult();
        assertEquals(PermissionActivity.class.getName(), ask.intent.getComponent().getClassName());
        // Granting before the PermissionActivity is built lets the replayed result of 0 set an OK
        // result.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class, ask.intent).setup().get();
        permission.onRequestPermissionsResult(1956, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{0});
        // Passing that result back to the dashboard is what makes it start the camera capture.
        shadow.receiveResult(ask.intent, shadowOf(permission).getResultCode(), shadowOf(permission).getResultIntent());
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture output has to be a content URI under the app's FileProvider authority.
        assertEquals("com.bralelio.appimage.provider.FileProvider", output.getAuthority());

        dashboard.findViewById(R.id.new_image_button).performClick();
        // Picking an image starts ACTION_GET_CONTENT at once, with no permission step in between.
        IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Uri image = Uri.parse("file:///sdcard/Pictures/cat.jpg");
        // The picked URI must reach SketchEditorLaunchActivity unchanged as the intent data.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        Intent edit = shadow.getNextStartedActivity();
        assertEquals(SketchEditorLaunchActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(image, edit.getData());
    }
}
