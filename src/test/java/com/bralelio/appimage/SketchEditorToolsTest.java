/*
 * Drives the sketch editor under Robolectric through its real views, as a user would. Each test
 * starts a fresh editor on a new sketch, draws by sending touch events to the SketchView, and
 * works the tool panels by clicks, popup menu items and seek bar listeners. It checks results by
 * comparing shown pixels with a blank reading taken before drawing. setUp reuses
 * SketchEditorActivityTest's setup and helpers, then fills mCanvas with the canvas rectangle in
 * view coordinates. Opening a panel can move the canvas, so tests read that rectangle again
 * afterwards, and each state change is followed by idle() so posted main looper work runs before
 * pixels are read.
 */
package com.bralelio.appimage;

import static com.bralelio.appimage.SketchEditorActivityTest.click;
import static com.bralelio.appimage.SketchEditorActivityTest.find;
import static com.bralelio.appimage.MainLooper.idle;
import static com.bralelio.appimage.SketchEditorActivityTest.pixel;
import static com.bralelio.appimage.SketchEditorActivityTest.start;
import static com.bralelio.appimage.SketchEditorActivityTest.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import com.bralelio.appimage.model.Layer;
import com.bralelio.appimage.subscription.SubscriptionFeaturesActivity;
import com.bralelio.appimage.ui.BackgroundPickerView;
import com.bralelio.appimage.ui.EllipseGuideView;
import com.bralelio.appimage.ui.LayerToolView;
import com.bralelio.appimage.ui.RulerView;
import com.bralelio.appimage.ui.SketchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * The editor's layer panel, background, selection and export, driven as a user drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class SketchEditorToolsTest {
    private SketchEditorActivity mActivity;
    private View mRoot;
    private SketchView mView;
    /**
     * Canvas rectangle in view coordinates, shared by the tests and helpers and refilled by
     * getCanvasRect; a stale value makes pixel samples land in the wrong place once a panel has
     * shifted the canvas.
     */
    private final RectF mCanvas = new RectF();

    @Before
    public void setUp() throws Exception {
        // Runs the other test class's setup first for the shared environment, then opens an editor
        // on an empty sketch from the newSketch intent.
        new SketchEditorActivityTest().setUp();
        Intent intent = SketchEditorActivityTest.newSketch();
        mActivity = start(intent).get();
        mRoot = mActivity.getWindow().getDecorView();
        mView = find(mRoot, SketchView.class);
        mView.getCanvasRect(mCanvas);
    }

    /**
     * Clicks the anchor so it shows its popup, then chooses the item by calling the shadow's click
     * listener with the menu item of the given id; the anchor must open a PopupMenu, or
     * getLatestPopupMenu returns an older menu.
     */
    private void pickFromPopup(View anchor, int itemId) throws Exception {
        anchor.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        idle();
    }

    /** Drags a finger along the given x, y corners, in ten steps per side. */
    private void drag(float... xy) throws Exception {
        // Splits each side into ten MOVE events 10 ms apart: drag(0, 0, 0, 100) sends DOWN at (0,
        // 0), MOVEs at y = 10, 20, … 100, and UP at (0, 100). xy needs an even length; with just
        // one point no MOVE is sent.
        long t = SystemClock.uptimeMillis();
        mView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int k = 2; k < xy.length; k += 2) {
            for (int i = 1; i <= 10; i++) {
                t += 10;
                mView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE,
                        xy[k - 2] + (xy[k] - xy[k - 2]) * i / 10,
                        xy[k - 1] + (xy[k + 1] - xy[k - 1]) * i / 10, 0));
            }
        }
        // UP repeats the last corner so the gesture ends where the last move left it.
        mView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP,
                xy[xy.length - 2], xy[xy.length - 1], 0));
        idle();
    }

    @Test
    public void layerPanelDuplicatesMovesMergesHidesAndSetsBlendModeAndOpacity() throws Exception {
        // Read before any drawing; every later check compares against this colour.
        int blank = pixel(mView, mCanvas.centerX(), mCanvas.centerY());
        // An 80 px horizontal stroke through the canvas centre on the first layer.
        swipe(mView, mCanvas.centerX() - 40, mCanvas.centerX() + 40, mCanvas.centerY());
        idle();
        click(mRoot, R.string.editor_tool_layers);
        idle();
        // The panel shifts the canvas.
        mView.getCanvasRect(mCanvas);
        float x = mCanvas.centerX();
        float y = mCanvas.centerY();
        // After the shift, the stroke must still show at the new centre.
        assertNotEquals(blank, pixel(mView, x, y));
        LayerToolView panel = find(mRoot, LayerToolView.class);
        ListView list = panel.findViewById(R.id.list);
        // Row count before duplicating, so the duplicate and merge steps can be checked as +1 and
        // back.
        int rows = list.getAdapter().getCount();
        // A tap on the row of the drawn layer makes it the active one.
        list.performItemClick(null, 0, 0);

        // The copy opens in transform mode: a drag moves it down, back ends the mode.
        pickFromPopup(panel.findViewById(R.id.overflow), R.id.duplicate);
        assertEquals(rows + 1, list.getAdapter().getCount());
        // Starts on the copied stroke and pulls it 60 px down while transform mode is on.
        drag(x, y, x, y + 60);
        mActivity.onBackPressed();
        idle();
        // The copy passes a small sticky distance before it follows the finger.
        float moved = y + 20;
        // Scans down from 20 px below the stroke, past where the original lies, for the first
        // non-blank row of the moved copy; finding it before 60 px shows the copy moved despite
        // the sticky distance.
        while (moved < y + 60 && pixel(mView, x, moved) == blank) {
            moved++;
        }
        assertTrue(moved < y + 60);
        // Merging the copy into the layer below restores the row count, and both strokes stay
        // visible.
        pickFromPopup(panel.findViewById(R.id.overflow), R.id.merge_down);
        assertEquals(rows, list.getAdapter().getCount());
        assertNotEquals(blank, pixel(mView, x, y));
        assertNotEquals(blank, pixel(mView, x, moved));

        // Row 0 is the merged layer; the blend and opacity checks read this same object.
        Layer layer = (Layer) list.getAdapter().getItem(0);
        pickFromPopup(panel.findViewById(R.id.overflow), R.id.blend_mode);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Index 1 of the blend mode list is MULTIPLY.
        dialog.getListView().performItemClick(null, 1, 1);
        assertEquals(PorterDuff.Mode.MULTIPLY, layer.getBlendMode());

        SeekBar opacity = panel.findViewById(R.id.opacity);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(opacity).getOnSeekBarChangeListener();
        // Calls the listener in the order a real drag does: start, change, stop; progress 100 must
        // give opacity 100.
        listener.onStartTrackingTouch(opacity);
        listener.onProgressChanged(opacity, 100, true);
        listener.onStopTrackingTouch(opacity);
        idle();
        assertEquals(100, layer.getOpacity());

        // Builds a fresh row view for position 0 and clicks its visibility toggle; both sample
        // points going blank shows the merge put both strokes into this one layer.
        list.getAdapter().getView(0, null, list).findViewById(R.id.visibility).performClick();
        idle();
        assertEquals(blank, pixel(mView, x, y));
        assertEquals(blank, pixel(mView, x, moved));
    }

    @Test
    public void backgroundColourTextureOpacityAndTransparencyAreChosen() throws Exception {
        float x = mCanvas.centerX();
        float y = mCanvas.centerY();
        int blank = pixel(mView, x, y);
        click(mRoot, R.string.editor_tool_background);
        idle();
        mView.getCanvasRect(mCanvas);
        BackgroundPickerView picker = find(mRoot, BackgroundPickerView.class);
        // The palette's colour icons follow its two buttons; the first is red.
        ((ViewGroup) picker.findViewById(R.id.palette)).getChildAt(2).performClick();
        idle();
        int red = pixel(mView, x, y);
        // Checks red by channel ranges, not by exact value, so shading of the canvas does not fail
        // it.
        assertTrue(Color.red(red) > 200 && Color.green(red) < 100);

        ViewGroup textures = picker.findViewById(R.id.texture_palette);
        // The second texture icon; it only needs to look different from the plain red.
        textures.getChildAt(1).performClick();
        idle();
        int textured = pixel(mView, x, y);
        assertNotEquals(red, textured);
        SeekBar opacity = picker.findViewById(R.id.opacity_slider);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(opacity).getOnSeekBarChangeListener();
        // Opacity 0 then end of tracking; one undo must bring back exactly the textured pixel, so
        // the opacity change is a single undo step.
        listener.onProgressChanged(opacity, 0, true);
        listener.onStopTrackingTouch(opacity);
        idle();
        assertNotEquals(textured, pixel(mView, x, y));
        click(mRoot, R.string.editor_tool_undo);
        idle();
        assertEquals(textured, pixel(mView, x, y));

        // A transparent canvas is a feature of the subscription; unpaid, its screen opens.
        click(mRoot, R.string.editor_tool_layers);
        idle();
        ListView list = find(mRoot, LayerToolView.class).findViewById(R.id.list);
        // The last row is the background layer, whose visibility toggle would make the canvas
        // transparent.
        int last = list.getAdapter().getCount() - 1;
        list.getAdapter().getView(last, null, list).findViewById(R.id.visibility).performClick();
        // Without a subscription the toggle starts SubscriptionFeaturesActivity.
        assertEquals(SubscriptionFeaturesActivity.class.getName(), shadowOf(mActivity)
                .getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSketchIsSavedAsAnImageAndSharedToAnApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Export writes to public external storage, which needs this permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The FileProvider's external-path and the public directories in one tree, as on a device.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory("x").getParentFile().toPath());
        ComponentName other = new ComponentName("com.example.chat", "com.example.chat.Send");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("image/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, filter);
        // A stroke across the middle so the saved image has content to check.
        swipe(mView, mCanvas.centerX() - 40, mCanvas.centerX() + 40, mCanvas.centerY());
        idle();
        click(mRoot, R.string.editor_tool_done);
        idle();
        View overflow = mActivity.getFragmentManager().findFragmentByTag(DoneFragment.TAG)
                .getView().findViewById(R.id.overflow);

        pickFromPopup(overflow, R.id.menu_editor_sketch_save_as_image);
        // The save waits up to five seconds for the media scanner, which never answers here.
        for (int i = 0; i < 10 && ShadowToast.getTextOfLatestToast() == null; i++) {
            idle();
        }
        assertEquals(app.getString(R.string.sketch_toast_image_exported),
                ShadowToast.getTextOfLatestToast());
        // The export must leave exactly one file in the public Sketch directory.
        File[] saved = Environment.getExternalStoragePublicDirectory("Sketch").listFiles();
        assertEquals(1, saved.length);
        Bitmap image;
        try (FileInputStream in = new FileInputStream(saved[0])) {
            image = BitmapFactory.decodeStream(in);
        }
        // The new sketch is 300 by 200, so (150, 100) is the middle where the stroke lies and
        // (150, 10) is near the blank top.
        assertEquals(300, image.getWidth());
        assertNotEquals(image.getPixel(150, 10), image.getPixel(150, 100));

        pickFromPopup(overflow, R.id.menu_editor_sketch_share_image);
        ShareDialogFragment dialog = (ShareDialogFragment) mActivity.getFragmentManager()
                .findFragmentByTag(ShareDialogFragment.TAG);
        GridView grid = dialog.getView().findViewById(R.id.share_other_grid);
        // Position 0 is the single app registered above.
        grid.performItemClick(null, 0, 0);
        // The app is started once the image is saved.
        Intent sent = null;
        // Polls up to ten idle passes, because the app is started only after the image is saved.
        for (int i = 0; i < 10 && sent == null; i++) {
            idle();
            sent = shadowOf(mActivity).getNextStartedActivity();
        }
        assertEquals(other, sent.getComponent());
        // Not closed: closing a provider stream needs java.io opened to Robolectric.
        image = BitmapFactory.decodeStream(app.getContentResolver()
                .openInputStream(sent.getParcelableExtra(Intent.EXTRA_STREAM)));
        // The shared stream decodes to the sketch's full 200 px height.
        assertEquals(200, image.getHeight());
    }

    /** The shown pixel at the middle of the canvas, the given part of its height down. */
    private int at(float part) throws Exception {
        // Refills mCanvas first, so a call also serves to refresh it; with top 100 and height 300,
        // part 0.33 samples y = 199.
        mView.getCanvasRect(mCanvas);
        return pixel(mView, mCanvas.centerX(), mCanvas.top + mCanvas.height() * part);
    }

    @Test
    public void aSelectedRegionIsClearedDuplicatedAndCut() throws Exception {
        // Blank colour at the first stroke's height, read before drawing.
        int blank = at(0.33f);
        drawTwoStrokes();
        selectAroundFirstStroke();
        // Clearing the selection removes the first stroke; the second, at 0.67, lies outside the
        // selected 0.2 to 0.5 band and must stay.
        clickText(R.string.sketch_dlg_clear_button);
        assertEquals(blank, at(0.33f));
        assertNotEquals(blank, at(0.67f));
        click(mRoot, R.string.editor_tool_undo);
        idle();
        assertNotEquals(blank, at(0.33f));

        // Duplicate and cut paste the region as a new layer in transform mode; a drag moves it.
        for (int tool : new int[] {R.string.sketch_duplicate, R.string.sketch_cut}) {
            // A fresh editor for each tool, since the first half left an edited sketch behind.
            setUp();
            drawTwoStrokes();
            selectAroundFirstStroke();
            clickText(tool);
            float x = mCanvas.centerX();
            float y = mCanvas.top + mCanvas.height() * 0.33f;
            // Starts on the pasted region at 0.33 and pulls it 50 px down.
            drag(x, y, x, y + 50);
            mActivity.onBackPressed();
            idle();
            // Cut must leave the original place blank and duplicate must keep it; one boolean
            // comparison covers both tools.
            assertEquals(tool == R.string.sketch_cut, at(0.33f) == blank);
            float part = 0.4f;
            // Scans from 0.4 to 0.6 of the height in 0.005 steps for the moved region.
            while (part < 0.6f && at(part) == blank) {
                part += 0.005f;
            }
            assertTrue(part < 0.6f);
        }
    }

    private void drawTwoStrokes() throws Exception {
        float x = mCanvas.centerX();
        // Strokes at one third and two thirds of the height, each 80 px wide.
        swipe(mView, x - 40, x + 40, mCanvas.top + mCanvas.height() * 0.33f);
        idle();
        swipe(mView, x - 40, x + 40, mCanvas.top + mCanvas.height() * 0.67f);
        idle();
    }

    private void selectAroundFirstStroke() throws Exception {
        // The fourth item of the other tools is the selection; freehand is its first shape.
        click(mRoot, R.string.editor_tool_other);
        idle();
        ((GridView) mRoot.findViewById(R.id.pane_grid)).performItemClick(null, 3, 3);
        idle();
        // Called only to refresh mCanvas after the tool pane opened.
        at(0);
        float left = mCanvas.centerX() - 60;
        float right = mCanvas.centerX() + 60;
        float top = mCanvas.top + mCanvas.height() * 0.2f;
        float bottom = mCanvas.top + mCanvas.height() * 0.5f;
        // A closed freehand loop 120 px wide from 0.2 to 0.5 of the height; the last corner equals
        // the first, and it encloses the first stroke but not the second.
        drag(left, top, right, top, right, bottom, left, bottom, left, top);
    }

    /**
     * Finds views by content description and clicks each one on screen, skipping matching views in
     * hidden panels; if several are shown, all are clicked.
     */
    private void clickText(int descriptionRes) throws Exception {
        ArrayList<View> found = new ArrayList<>();
        mRoot.findViewsWithText(found, mActivity.getString(descriptionRes),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : found) {
            if (view.isShown()) {
                view.performClick();
            }
        }
        idle();
    }

    private void pickOtherTool(int position) throws Exception {
        click(mRoot, R.string.editor_tool_other);
        idle();
        ((GridView) mRoot.findViewById(R.id.pane_grid)).performItemClick(null, position, position);
        idle();
        // The pane may move the canvas, so callers get a current rectangle.
        mView.getCanvasRect(mCanvas);
    }

    /** The first drawn row in the given column of the sketch view. */
    private int firstDrawn(int blank, float x) {
        // Starts one row below the canvas top; if the column is blank, the result is the first row
        // at or past the canvas bottom.
        int y = (int) mCanvas.top + 1;
        while (y < mCanvas.bottom && pixel(mView, x, y) == blank) {
            y++;
        }
        return y;
    }

    @Test
    public void aSlantedStrokeFollowsTheRulerAndTheEllipseGuideReplacesIt() throws Exception {
        int blank = pixel(mView, mCanvas.centerX(), mCanvas.centerY());
        // The ruler lies level a third of the way down the display, its edge half a brush above.
        pickOtherTool(0);
        assertTrue(find(mRoot, RulerView.class).isShown());
        float x = mCanvas.centerX();
        // The stroke starts 12 px above that line and ends 6 px lower, so it slants; equal first
        // drawn rows at x − 35 and x + 35 show it was held level by the ruler.
        float y = mActivity.getResources().getDisplayMetrics().heightPixels / 3f - 12;
        drag(x - 40, y, x + 40, y + 6);
        assertEquals(firstDrawn(blank, x - 35), firstDrawn(blank, x + 35));

        pickOtherTool(1);
        assertTrue(find(mRoot, EllipseGuideView.class).isShown());
        // Choosing the ellipse guide removes the ruler view entirely, so find returns null.
        assertEquals(null, find(mRoot, RulerView.class));
    }

    /** Two fingers around the canvas centre, from radius r0 at angle 0 to r1 at angle a1. */
    private void twoFingers(float r0, float r1, double a1) throws Exception {
        // Pointer 0 and pointer 1 sit opposite each other through the centre: with r = 30 and
        // angle 0 they are at cx − 30 and cx + 30.
        float cx = mCanvas.centerX();
        float cy = mCanvas.centerY();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            float r = r0 + (r1 - r0) * i / 10;
            double a = a1 * i / 10;
            for (int p = 0; p < 2; p++) {
                props[p] = new MotionEvent.PointerProperties();
                props[p].id = p;
                coords[p] = new MotionEvent.PointerCoords();
                coords[p].x = cx + (p == 0 ? -1 : 1) * r * (float) Math.cos(a);
                coords[p].y = cy + (p == 0 ? -1 : 1) * r * (float) Math.sin(a);
            }
            // Pointer index 1 is shifted 8 bits into the action, marking the second finger as the
            // one going down.
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << 8) : MotionEvent.ACTION_MOVE;
            if (i == 0) {
                // The first finger goes down alone before the second joins it.
                mView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1,
                        props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            }
            mView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, 2, props, coords,
                    0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The second finger lifts first, then the first, both at their final positions.
        mView.dispatchTouchEvent(MotionEvent.obtain(t, t + 220,
                MotionEvent.ACTION_POINTER_UP | (1 << 8), 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        mView.dispatchTouchEvent(MotionEvent.obtain(t, t + 230, MotionEvent.ACTION_UP, 1, props,
                coords, 0, 0, 1, 1, 0, 0, 0, 0));
        idle();
    }

    @Test
    public void theCanvasIsZoomedResetAndRotatedWithTwoFingers() throws Exception {
        float zoom = mView.getZoomFactor();
        twoFingers(30, 90, 0);
        // Spreading the fingers from 30 to 90 px, three times apart, must raise the zoom by more
        // than 1.3 times.
        assertTrue(mView.getZoomFactor() > zoom * 1.3f);
        pickOtherTool(4);
        // Tool 4 brings the zoom back to its starting value.
        assertEquals(zoom, mView.getZoomFactor(), 0.01f);

        // Rotation turns the canvas only once it is enabled in the other tools.
        twoFingers(60, 60, Math.PI / 4);
        // A 45 degree turn leaves the rotation at 0 while rotation is off.
        assertEquals(0, mView.getCanvasRotation(), 0.01f);
        pickOtherTool(6);
        twoFingers(60, 60, Math.PI / 4);
        // After tool 6 enables rotation, the same turn must rotate the canvas by more than 10.
        assertTrue(Math.abs(mView.getCanvasRotation()) > 10);
    }
}
