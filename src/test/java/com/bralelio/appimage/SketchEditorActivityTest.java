/*
 * Drives SketchEditorActivity under Robolectric through intents like those the size picker, a
 * share and an opened saved sketch produce. Results are checked by rendering SketchView into
 * bitmaps and comparing pixels with a blank sample taken before any drawing. setUp marks the terms
 * accepted and hands a started StorageService's binder to the editor's bind; start builds the
 * activity and idles about a second so posted work lands. Helpers find views by type or content
 * description, synthesise horizontal strokes, and reach the text dialog, the done menu and the
 * font spinners. Each UI action is followed by idling before anything is asserted.
 */
package com.bralelio.appimage;

import static com.bralelio.appimage.MainLooper.idle;
import static com.bralelio.appimage.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.bralelio.appimage.model.Sketch;
import com.bralelio.appimage.model.TextLayer;
import com.bralelio.appimage.provider.SketchProvider;
import com.bralelio.appimage.storage.LocalStorage;
import com.bralelio.appimage.storage.StorageService;
import com.bralelio.appimage.ui.BrushPickerView;
import com.bralelio.appimage.ui.LayerToolView;
import com.bralelio.appimage.ui.SketchView;
import com.bralelio.appimage.utils.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The editor started the way the size picker and the app start it.
 */
@RunWith(RobolectricTestRunner.class)
public class SketchEditorActivityTest {
    /**
     * The Robolectric application, reused for the content resolver, permissions and cache files.
     */
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // The user accepted the terms earlier (LegalTermsDialog); otherwise the editor waits.
        Settings.getInstance().setBool("terms_accepted", true);
        // The editor starts and binds StorageService; Robolectric runs neither, so the started
        // service's binder is handed to the binding.
        StorageService service = Robolectric.buildService(StorageService.class).create()
                .startCommand(0, 1).get();
        // The binder is keyed by component name, so only a bind to StorageService receives it.
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, StorageService.class), service.onBind(new Intent()));
    }

    /**
     * setup drives the activity to resumed and visible; the following idle gives loading work
     * about a second to post. The controller is returned so callers can take the activity from it.
     */
    static ActivityController<SketchEditorActivity> start(Intent intent) throws InterruptedException {
        ActivityController<SketchEditorActivity> controller =
                Robolectric.buildActivity(SketchEditorActivity.class, intent).setup();
        idle();
        return controller;
    }

    /**
     * Every row of the sketch provider is queried; the test fails unless there is exactly one, and
     * its _id is returned. The try-with-resources closes the cursor on both paths.
     */
    private long onlySketchId() {
        try (Cursor cursor = mApp.getContentResolver().query(SketchProvider.SKETCH_CONTENT_URI,
                null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            return cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        }
    }

    /** The first view under root of the given type, or null. */
    static <T extends View> T find(View root, Class<T> type) {
        // Depth-first, root first, then children in index order, so the match nearest the start of
        // the tree wins.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A horizontal stroke at height y: DOWN at x0, ten MOVEs 10 ms apart in equal steps, then UP
     * at x1 after 120 ms. From centre - 40 to centre + 40 the moves land at centre - 32, -24, ...
     * up to centre + 40.
     */
    static void swipe(View view, float x0, float x1, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y, 0));
    }

    /**
     * Each call renders the whole view again; x and y are truncated to ints and must lie inside
     * the view, or getPixel throws.
     */
    static int pixel(View view, float x, float y) {
        return shown(view).getPixel((int) x, (int) y);
    }

    /** The view as it draws. */
    private static Bitmap shown(View view) {
        // Sized to the view, not the sketch, so coordinates are in view pixels, matching
        // getCanvasRect.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * findViewsWithText matches any view whose content description contains the string, ignoring
     * case; the first in traversal order is clicked, and an empty result throws
     * IndexOutOfBoundsException.
     */
    static void click(View root, int descriptionRes) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, root.getContext().getString(descriptionRes),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
    }

    /** A new 300 x 200 sketch, as the size picker starts the editor. */
    public static Intent newSketch() {
        // ACTION_INSERT with no data URI and only a width and height as extras.
        return new Intent(Intent.ACTION_INSERT, null, RuntimeEnvironment.getApplication(),
                SketchEditorActivity.class).putExtra("width", 300).putExtra("height", 200);
    }

    /** Done, then the item of the done screen's overflow menu. */
    private static void chooseFromDoneMenu(SketchEditorActivity activity, int itemId) throws InterruptedException {
        // Opens the done screen through the done tool, then its overflow popup.
        click(activity.getWindow().getDecorView(), R.string.editor_tool_done);
        idle();
        activity.getFragmentManager().findFragmentByTag(DoneFragment.TAG).getView()
                .findViewById(R.id.overflow).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the menu item instead of clicking a shown
        // row.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        idle();
    }

    @Test
    public void twoBrushStrokesAreDrawnAndUndoneAndRedone() throws Exception {
        Intent intent = newSketch();
        SketchEditorActivity activity = start(intent).get();
        View root = activity.getWindow().getDecorView();
        SketchView view = find(root, SketchView.class);
        RectF canvas = new RectF();
        view.getCanvasRect(canvas);
        // The two strokes are a third of the canvas apart, so the effect of undo on the later one
        // can be told apart from the earlier one.
        float y1 = canvas.top + canvas.height() / 3;
        float y2 = canvas.top + canvas.height() * 2 / 3;
        // Blank is sampled before drawing, at a point the first stroke will cross, since both
        // strokes run through centerX.
        int blank = pixel(view, canvas.centerX(), y1);

        swipe(view, canvas.centerX() - 40, canvas.centerX() + 40, y1);
        idle();
        swipe(view, canvas.centerX() - 40, canvas.centerX() + 40, y2);
        idle();
        assertNotEquals(blank, pixel(view, canvas.centerX(), y1));
        assertNotEquals(blank, pixel(view, canvas.centerX(), y2));

        click(root, R.string.editor_tool_undo);
        idle();
        assertNotEquals(blank, pixel(view, canvas.centerX(), y1));
        // Undo removes only the last stroke: the y2 pixel returns to blank while the y1 stroke
        // stays.
        assertEquals(blank, pixel(view, canvas.centerX(), y2));
        click(root, R.string.editor_tool_redo);
        idle();
        assertNotEquals(blank, pixel(view, canvas.centerX(), y2));
    }

    @Test
    public void aMoveThatBatchesEarlierSamplesDrawsToItsOwnPoint() throws Exception {
        SketchEditorActivity activity = start(newSketch()).get();
        SketchView view = find(activity.getWindow().getDecorView(), SketchView.class);
        RectF canvas = new RectF();
        view.getCanvasRect(canvas);
        float x = canvas.centerX(), y = canvas.centerY();
        int blank = pixel(view, x, y);

        // As a device sends a fast stroke: the move holds an earlier sample, then its own point.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - 60, y, 0));
        MotionEvent move = MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x - 30, y, 0);
        // addBatch moves the x - 30 point into the event's history and makes x + 60 its current
        // point.
        move.addBatch(t + 20, x + 60, y, 1, 1, 0);
        view.dispatchTouchEvent(move);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x + 60, y, 0));
        idle();
        // The drawn curve ends between the last two points: at x + 15 when the move's own point
        // counts, short of x when only its earlier sample does.
        assertNotEquals(blank, pixel(view, x, y));
    }

    @Test
    public void aColourPickedInTheBrushPickerIsDrawn() throws Exception {
        Intent intent = newSketch();
        SketchEditorActivity activity = start(intent).get();
        View root = activity.getWindow().getDecorView();
        click(root, R.string.editor_tool_brushes);
        idle();
        // The palette's colour icons follow its two buttons; the first is red, 0xFFE53935.
        ViewGroup palette = find(root, BrushPickerView.class).findViewById(R.id.palette);
        // Index 2 skips the palette's two buttons at 0 and 1.
        palette.getChildAt(2).performClick();
        click(root, R.string.editor_tool_brushes);
        idle();

        SketchView view = find(root, SketchView.class);
        RectF canvas = new RectF();
        view.getCanvasRect(canvas);
        swipe(view, canvas.centerX() - 40, canvas.centerX() + 40, canvas.centerY());
        idle();
        int drawn = pixel(view, canvas.centerX(), canvas.centerY());
        // Channel bounds instead of equality: 0xFFE53935 has red 229, green 57 and blue 53, which
        // meet these bounds with some margin.
        assertTrue(Color.red(drawn) > 200 && Color.green(drawn) < 100 && Color.blue(drawn) < 100);
    }

    @Test
    public void theSpectrumShowsTheShadePickerAtTheHeightOfItsRow() throws Exception {
        View root = start(newSketch()).get().getWindow().getDecorView();
        click(root, R.string.editor_tool_brushes);
        idle();
        BrushPickerView picker = find(root, BrushPickerView.class);
        picker.findViewById(R.id.spectrum_toggle).performClick();
        idle();
        View shades = picker.findViewById(R.id.shade_picker);
        // Both checks are needed: the equality alone would also pass with the picker and its
        // parent both collapsed to zero height.
        assertTrue(shades.getHeight() > 0);
        assertEquals(((View) shades.getParent()).getHeight(), shades.getHeight());
    }

    @Test
    public void layersAreAddedAndDeletedFromTheLayerPanel() throws Exception {
        Intent intent = newSketch();
        View root = start(intent).get().getWindow().getDecorView();
        click(root, R.string.editor_tool_layers);
        idle();
        LayerToolView panel = find(root, LayerToolView.class);
        ListView list = panel.findViewById(R.id.list);
        // The starting row count is read instead of assumed, and later counts are relative to it.
        int rows = list.getAdapter().getCount();

        panel.findViewById(R.id.add).performClick();
        panel.findViewById(R.id.add).performClick();
        idle();
        assertEquals(rows + 2, list.getAdapter().getCount());
        // The new layer is the active one, so delete removes it.
        panel.findViewById(R.id.delete).performClick();
        idle();
        assertEquals(rows + 1, list.getAdapter().getCount());
        // Undo also covers deleting a layer, restoring the row it removed.
        click(root, R.string.editor_tool_undo);
        idle();
        assertEquals(rows + 2, list.getAdapter().getCount());
    }

    @Test
    public void clearingTheCanvasFromTheDoneMenuIsUndone() throws Exception {
        Intent intent = newSketch();
        SketchEditorActivity activity = start(intent).get();
        View root = activity.getWindow().getDecorView();
        SketchView view = find(root, SketchView.class);
        RectF canvas = new RectF();
        view.getCanvasRect(canvas);
        // Blank is sampled before the stroke, so that after clearing the centre must match it
        // exactly.
        int blank = pixel(view, canvas.centerX(), canvas.centerY());
        swipe(view, canvas.centerX() - 40, canvas.centerX() + 40, canvas.centerY());
        idle();

        chooseFromDoneMenu(activity, R.id.menu_editor_sketch_clear);
        assertEquals(blank, pixel(view, canvas.centerX(), canvas.centerY()));
        click(root, R.string.editor_tool_undo);
        idle();
        // Clearing the canvas is undoable and brings the stroke back.
        assertNotEquals(blank, pixel(view, canvas.centerX(), canvas.centerY()));
    }

    @Test
    public void useAsHandsOutThePixelsOfTheSketchThroughTheFileProvider() throws Exception {
        // The user allowed storage access before (PermissionActivity).
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric keeps the public directories apart from the external storage root that the
        // FileProvider's external-path names; here they are one tree, as on a device.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory("x").getParentFile().toPath());
        Intent intent = newSketch();
        SketchEditorActivity activity = start(intent).get();
        View root = activity.getWindow().getDecorView();
        SketchView view = find(root, SketchView.class);
        RectF canvas = new RectF();
        view.getCanvasRect(canvas);
        swipe(view, canvas.centerX() - 40, canvas.centerX() + 40, canvas.centerY());
        idle();

        chooseFromDoneMenu(activity, R.id.menu_editor_sketch_use_as);

        // The started activity is a chooser; the ATTACH_DATA intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent useAs = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, useAs.getAction());
        assertEquals("com.bralelio.appimage.provider.FileProvider", useAs.getData().getAuthority());
        // Not closed: closing a provider stream needs java.io opened to Robolectric.
        Bitmap image = BitmapFactory.decodeStream(
                mApp.getContentResolver().openInputStream(useAs.getData()));
        // The decoded file has the sketch's own 300 x 200 size from newSketch, not the view's
        // size.
        assertEquals(300, image.getWidth());
        assertEquals(200, image.getHeight());
        // The stroke crosses the canvas centre, (150, 100) in the 300 x 200 image, while (150, 10)
        // lies near the untouched top edge, so the two pixels must differ.
        assertNotEquals(image.getPixel(150, 10), image.getPixel(150, 100));
    }

    @Test
    public void mirrorSymmetryFromTheOtherToolsRepeatsAStroke() throws Exception {
        Intent intent = newSketch();
        View root = start(intent).get().getWindow().getDecorView();
        click(root, R.string.editor_tool_other);
        idle();
        // The third item of the pane is the symmetry guide; mirror is its first type.
        GridView pane = root.findViewById(R.id.pane_grid);
        // Position 2 selects the third item; the view argument is not needed for the click.
        pane.performItemClick(null, 2, 2);
        idle();

        SketchView view = find(root, SketchView.class);
        RectF canvas = new RectF();
        view.getCanvasRect(canvas);
        float y = canvas.top + canvas.height() / 3;
        // Blank is sampled on the right half before drawing, where only a mirrored copy can put
        // ink.
        int blank = pixel(view, canvas.centerX() + 45, y);
        // The stroke covers centre - 60 to centre - 30 on the left half; mirrored across the
        // vertical centre line it covers centre + 30 to centre + 60, so centre + 45 is inked.
        swipe(view, canvas.centerX() - 60, canvas.centerX() - 30, y);
        idle();
        assertNotEquals(blank, pixel(view, canvas.centerX() - 45, y));
        assertNotEquals(blank, pixel(view, canvas.centerX() + 45, y));
        // bottom - y + top reflects y across the horizontal centre: with y at top + height / 3
        // this is top + 2 * height / 3, which must stay blank for a left-right mirror.
        assertEquals(blank, pixel(view, canvas.centerX() + 45, canvas.bottom - y + canvas.top));
    }

    /** Adds a text layer with the text tool and types the text into its dialog. */
    private static void addText(SketchEditorActivity activity, String text) throws Exception {
        typeText(activity, text);
        // Back drops the selection that typeText leaves on the new text layer, which is the only
        // difference between the two helpers.
        activity.onBackPressed();
        idle();
    }

    /** The same, the text layer left selected. */
    private static void typeText(SketchEditorActivity activity, String text) throws Exception {
        // The text tool opens TextLayer.EditDialogFragment, found afterwards by its tag.
        click(activity.getWindow().getDecorView(), R.string.editor_tool_text);
        idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag(TextLayer.EditDialogFragment.TAG);
        // The text goes into the first EditText in the dialog's view tree.
        find(dialog.getDialog().getWindow().getDecorView(), EditText.class).setText(text);
        dialog.dismiss();
        idle();
    }

    @Test
    public void aTextLayerIsAddedAndAnEmptyTextIsDropped() throws Exception {
        Intent intent = newSketch();
        SketchEditorActivity activity = start(intent).get();
        View root = activity.getWindow().getDecorView();
        SketchView view = find(root, SketchView.class);
        RectF canvas = new RectF();
        view.getCanvasRect(canvas);
        // The test relies on the layer panel's list already being in the view tree, so its rows
        // can be counted without opening the layers tool.
        ListView layers = find(root, LayerToolView.class).findViewById(R.id.list);
        int rows = layers.getAdapter().getCount();
        int blank = pixel(view, canvas.centerX(), canvas.centerY());

        addText(activity, "");
        // Empty text leaves the row count unchanged: no layer is kept for it.
        assertEquals(rows, layers.getAdapter().getCount());
        addText(activity, "Hello");
        assertEquals(rows + 1, layers.getAdapter().getCount());
        Bitmap shown = shown(view);
        boolean drawn = false;
        // Every second column and row inside the canvas, a quarter of its pixels, stopping at the
        // first one that differs from blank.
        for (int x = (int) canvas.left; x < canvas.right && !drawn; x += 2) {
            for (int y = (int) canvas.top; y < canvas.bottom && !drawn; y += 2) {
                drawn = shown.getPixel(x, y) != blank;
            }
        }
        assertTrue(drawn);
    }

    /** How many pixels of the view differ from blank. */
    private static int ink(View view, int blank) {
        Bitmap shown = shown(view);
        // One int per view pixel, filled row by row with a stride of the view width.
        int[] pixels = new int[view.getWidth() * view.getHeight()];
        shown.getPixels(pixels, 0, view.getWidth(), 0, 0, view.getWidth(), view.getHeight());
        return (int) Arrays.stream(pixels).filter(p -> p != blank).count();
    }

    /** Opens the spinner's row at the position, as its list does, and picks it once it is enabled. */
    private static void pick(Spinner spinner, int position) throws Exception {
        // A fresh row with no recycled view, built as the spinner's drop-down list would build it.
        View row = spinner.getAdapter().getDropDownView(position, null, spinner);
        // The row is enabled once its font has loaded.
        waitFor(row::isEnabled);
        // Robolectric's spinner tells its listener at once with no selected row; this selects as
        // Android does, on the next layout.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        spinner.setSelection(position);
        idle();
        // The property is cleared after use so it does not carry over to later code in the same
        // JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void theTextToolSetsTheSecondFontAndItsBoldVariant() throws Exception {
        SketchEditorActivity activity = start(newSketch()).get();
        View root = activity.getWindow().getDecorView();
        SketchView view = find(root, SketchView.class);
        // Blank is sampled at the view centre before any text exists.
        int blank = pixel(view, view.getWidth() / 2, view.getHeight() / 2);
        typeText(activity, "Hello");
        // With the text layer still selected, its ink count is taken in the default font.
        int roboto = ink(view, blank);

        // The text tool is the action mode's colour button.
        ((View) root.findViewById(R.id.selected_color).getParent()).performClick();
        idle();
        // Position 1 picks the second font family; the text must render with a different pixel
        // count.
        pick(root.findViewById(R.id.font_family), 1);
        int serif = ink(view, blank);
        assertNotEquals(roboto, serif);
        pick(root.findViewById(R.id.font_variant), 1);
        // This check is stricter than the family one: choosing the bold variant must add ink, not
        // just change it.
        assertTrue(ink(view, blank) > serif);
    }

    @Test
    public void aSharedImageIsInsertedAsALayerOrAsTheBackground() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A 200 x 200 red PNG in the cache directory, shared by file URI in both passes.
        Bitmap red = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        File file = new File(mApp.getCacheDir(), "shared.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Each pass starts a new editor from the same file: first as a layer, then as the
        // background.
        for (boolean background : new boolean[] {false, true}) {
            Intent intent = new Intent(Intent.ACTION_SEND, null, mApp, SketchEditorActivity.class)
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
                    .putExtra("background", background);
            SketchEditorActivity activity = start(intent).get();
            idle();
            // Back ends the placing of the image in the editor; the background crop is an action
            // mode of the window, which takes the back key itself.
            if (background) {
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else {
                activity.onBackPressed();
            }
            idle();
            SketchView view = find(activity.getWindow().getDecorView(), SketchView.class);
            RectF canvas = new RectF();
            view.getCanvasRect(canvas);
            // The message names the pass, and the canvas centre must be exactly red in both.
            assertEquals("background " + background, Color.RED,
                    pixel(view, canvas.centerX(), canvas.centerY()));
        }
    }

    @Test
    public void aSavedSketchOpensAgainWithItsStroke() throws Exception {
        Intent intent = newSketch();
        SketchEditorActivity activity = start(intent).get();
        SketchView view = find(activity.getWindow().getDecorView(), SketchView.class);
        RectF canvas = new RectF();
        view.getCanvasRect(canvas);
        int blank = pixel(view, canvas.centerX(), canvas.centerY());
        swipe(view, canvas.centerX() - 40, canvas.centerX() + 40, canvas.centerY());
        idle();

        // Back asks whether to save the changes; saving closes the editor.
        activity.onBackPressed();
        idle();
        // Back opens the dialog tagged save_dlg_id; its positive button saves the sketch.
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("save_dlg_id");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());

        // The test takes the first stored sketch to be the one just saved.
        long id = LocalStorage.getInstance(mApp).list().get(0).getId();
        // Reopening goes through the sketch provider's content URI for that id with ACTION_EDIT.
        Intent open = new Intent(Intent.ACTION_EDIT,
                ContentUris.withAppendedId(SketchProvider.SKETCH_CONTENT_URI, id), mApp,
                SketchEditorActivity.class);
        SketchView reopened = find(start(open).get().getWindow().getDecorView(), SketchView.class);
        reopened.getCanvasRect(canvas);
        assertNotEquals(blank, pixel(reopened, canvas.centerX(), canvas.centerY()));
        // A point near the top edge, away from the centre stroke, must still be blank, so the
        // centre ink comes from the saved stroke and not from a filled canvas.
        assertEquals(blank, pixel(reopened, canvas.centerX(), canvas.top + 5));
    }

    @Test
    public void newSketchOfAChosenSizeIsCreatedEmpty() throws Exception {
        Intent intent = newSketch();
        // The controller is not needed; only the row the editor stores is checked.
        start(intent);

        // The new sketch is kept as a temporary row of the sketch provider.
        Sketch sketch = LocalStorage.getInstance(mApp).load(onlySketchId()).sketch;
        assertEquals(300, sketch.getWidth());
        assertEquals(200, sketch.getHeight());
        assertTrue(sketch.isEmpty());
    }
}
