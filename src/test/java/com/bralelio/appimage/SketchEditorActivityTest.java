package com.bralelio.appimage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bralelio.appimage.model.Sketch;
import com.bralelio.appimage.provider.SketchProvider;
import com.bralelio.appimage.storage.LocalStorage;
import com.bralelio.appimage.storage.StorageService;
import com.bralelio.appimage.ui.BrushPickerView;
import com.bralelio.appimage.ui.SketchView;
import com.bralelio.appimage.utils.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

/**
 * The editor started the way the size picker and the app start it.
 */
@RunWith(RobolectricTestRunner.class)
public class SketchEditorActivityTest {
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
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, StorageService.class), service.onBind(new Intent()));
    }

    /** Lets the storage tasks (real background threads) finish and post their results. */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private ActivityController<SketchEditorActivity> start(Intent intent) throws InterruptedException {
        ActivityController<SketchEditorActivity> controller =
                Robolectric.buildActivity(SketchEditorActivity.class, intent).setup();
        idle();
        return controller;
    }

    private long onlySketchId() {
        try (Cursor cursor = mApp.getContentResolver().query(SketchProvider.SKETCH_CONTENT_URI,
                null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            return cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        }
    }

    /** The first view under root of the given type, or null. */
    private static <T extends View> T find(View root, Class<T> type) {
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

    private static void swipe(View view, float x0, float x1, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y, 0));
    }

    private static int pixel(View view, float x, float y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel((int) x, (int) y);
    }

    private static void click(View root, int descriptionRes) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, root.getContext().getString(descriptionRes),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
    }

    @Test
    public void twoBrushStrokesAreDrawnAndUndoneAndRedone() throws Exception {
        Intent intent = new Intent(Intent.ACTION_INSERT, null, mApp, SketchEditorActivity.class)
                .putExtra("width", 300).putExtra("height", 200);
        SketchEditorActivity activity = start(intent).get();
        View root = activity.getWindow().getDecorView();
        SketchView view = find(root, SketchView.class);
        RectF canvas = new RectF();
        view.getCanvasRect(canvas);
        float y1 = canvas.top + canvas.height() / 3;
        float y2 = canvas.top + canvas.height() * 2 / 3;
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
        assertEquals(blank, pixel(view, canvas.centerX(), y2));
        click(root, R.string.editor_tool_redo);
        idle();
        assertNotEquals(blank, pixel(view, canvas.centerX(), y2));
    }

    @Test
    public void aColourPickedInTheBrushPickerIsDrawn() throws Exception {
        Intent intent = new Intent(Intent.ACTION_INSERT, null, mApp, SketchEditorActivity.class)
                .putExtra("width", 300).putExtra("height", 200);
        SketchEditorActivity activity = start(intent).get();
        View root = activity.getWindow().getDecorView();
        click(root, R.string.editor_tool_brushes);
        idle();
        // The palette's colour icons follow its two buttons; the first is red, 0xFFE53935.
        ViewGroup palette = find(root, BrushPickerView.class).findViewById(R.id.palette);
        palette.getChildAt(2).performClick();
        click(root, R.string.editor_tool_brushes);
        idle();

        SketchView view = find(root, SketchView.class);
        RectF canvas = new RectF();
        view.getCanvasRect(canvas);
        swipe(view, canvas.centerX() - 40, canvas.centerX() + 40, canvas.centerY());
        idle();
        int drawn = pixel(view, canvas.centerX(), canvas.centerY());
        assertTrue(Color.red(drawn) > 200 && Color.green(drawn) < 100 && Color.blue(drawn) < 100);
    }

    @Test
    public void aSavedSketchOpensAgainWithItsStroke() throws Exception {
        Intent intent = new Intent(Intent.ACTION_INSERT, null, mApp, SketchEditorActivity.class)
                .putExtra("width", 300).putExtra("height", 200);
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
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("save_dlg_id");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());

        long id = LocalStorage.getInstance(mApp).list().get(0).getId();
        Intent open = new Intent(Intent.ACTION_EDIT,
                ContentUris.withAppendedId(SketchProvider.SKETCH_CONTENT_URI, id), mApp,
                SketchEditorActivity.class);
        SketchView reopened = find(start(open).get().getWindow().getDecorView(), SketchView.class);
        reopened.getCanvasRect(canvas);
        assertNotEquals(blank, pixel(reopened, canvas.centerX(), canvas.centerY()));
        assertEquals(blank, pixel(reopened, canvas.centerX(), canvas.top + 5));
    }

    @Test
    public void newSketchOfAChosenSizeIsCreatedEmpty() throws Exception {
        Intent intent = new Intent(Intent.ACTION_INSERT, null, mApp, SketchEditorActivity.class)
                .putExtra("width", 300).putExtra("height", 200);
        start(intent);

        // The new sketch is kept as a temporary row of the sketch provider.
        Sketch sketch = LocalStorage.getInstance(mApp).load(onlySketchId()).sketch;
        assertEquals(300, sketch.getWidth());
        assertEquals(200, sketch.getHeight());
        assertTrue(sketch.isEmpty());
    }
}
