/*
 * Runs layer actions through one UndoManager against a 100×100 Sketch, and checks layer order,
 * instance identity and rendered pixels after each execute, undo and redo. Each test builds its
 * layers with layer(), which paints a filled square into a new sketch-sized DrawingLayer, sets
 * that square as its content bounds and appends it on top, so index 0 is the first layer made.
 * pixel() renders a layer into a fresh bitmap and reads one pixel, so the checks see what render
 * draws. JUnit makes a new instance per test and setUp makes a new Sketch, so no history or layers
 * carry over between tests.
 */
package com.bralelio.appimage.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import com.bralelio.appimage.drawing.SelectedRegion;
import com.bralelio.appimage.model.DrawingLayer;
import com.bralelio.appimage.model.Layer;
import com.bralelio.appimage.model.Sketch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Layer actions run through the UndoManager as the layer panel and the selection tool run them.
 */
@RunWith(RobolectricTestRunner.class)
public class LayerActionsTest {
    /**
     * Side of the sketch and of every layer; the test squares split it into quadrants at 50.
     */
    private static final int SIZE = 100;
    /**
     * Opaque ARGB colours, directly comparable with the ints that getPixel returns through
     * pixel().
     */
    private static final int RED = 0xffff0000;
    private static final int BLUE = 0xff0000ff;

    private Context mContext;
    private Sketch mSketch;
    /**
     * Shared by all actions in a test, so undo and redo run in reverse order across the different
     * action types.
     */
    private final UndoManager mUndo = new UndoManager();

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mSketch = new Sketch(SIZE, SIZE);
    }

    /** A sketch-sized layer with a filled square, added on top. */
    private DrawingLayer layer(Rect square, int color) {
        // The index is taken from the sketch before addLayer, so each helper layer gets the next
        // index the sketch hands out.
        DrawingLayer layer = new DrawingLayer(mContext, SIZE, SIZE, mSketch.getNewIndex(), SIZE, SIZE);
        Paint paint = new Paint();
        paint.setColor(color);
        new Canvas(layer.getBitmap()).drawRect(square, paint);
        // The bounds are exactly the painted square; copyAndCut compares its selections against
        // them for containment and effect.
        layer.setContentBounds(square);
        mSketch.addLayer(layer);
        return layer;
    }

    /** The pixel of the layer as rendered on the sketch. */
    private static int pixel(Layer layer, int x, int y) {
        // A new transparent bitmap each call, so the result is only what this layer draws at (x,
        // y); 0 means it drew nothing there.
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        layer.render(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void addDuplicateDeleteMergeAndReorderAreUndoneAndRedone() {
        // Layer 0 is red in the top-left quadrant, layer 1 blue in the bottom-right.
        DrawingLayer bottom = layer(new Rect(0, 0, 50, 50), RED);
        DrawingLayer top = layer(new Rect(50, 50, 100, 100), BLUE);

        DrawingLayer added = new DrawingLayer(mContext, SIZE, SIZE, mSketch.getNewIndex(), SIZE, SIZE);
        // Inserted at index 1, between bottom and top; undo leaves 2 layers and redo puts back the
        // same instance.
        mUndo.execute(new AddLayerAction(mSketch, added, 1, true));
        assertSame(added, mSketch.getLayer(1));
        mUndo.undo();
        assertEquals(2, mSketch.getLayerCount());
        mUndo.redo();
        assertSame(added, mSketch.getLayer(1));

        // The copy lands above the original with its own pixels.
        mUndo.execute(new DuplicateLayerAction(mSketch, 0));
        // With the copy at 1, the stack is bottom, copy, added, top, so added is now 2 and top is
        // 3.
        Layer copy = mSketch.getLayer(1);
        assertNotSame(bottom, copy);
        assertEquals(RED, pixel(copy, 10, 10));
        // Different bitmap objects show the copy owns its own pixels rather than sharing the
        // original's.
        assertNotSame(bottom.getBitmap(), copy.getBitmap());
        mUndo.undo();
        assertSame(added, mSketch.getLayer(1));
        mUndo.redo();
        // Redo reinserts the very copy that undo removed, not a new duplicate.
        assertSame(copy, mSketch.getLayer(1));

        // Making top active first lets the test see that deleting the active layer clears the
        // active layer, and that undo restores both slot and active state.
        mSketch.setActiveLayer(top);
        mUndo.execute(new DeleteLayerAction(mSketch, 3));
        assertEquals(3, mSketch.getLayerCount());
        assertEquals(null, mSketch.getActiveLayer());
        mUndo.undo();
        assertSame(top, mSketch.getLayer(3));
        assertSame(top, mSketch.getActiveLayer());

        // Moves top from 3 to 0; the undo returns the stack to bottom, copy, added, top for the
        // merge below.
        mUndo.execute(new ReorderLayerAction(mSketch, 3, 0));
        assertSame(top, mSketch.getLayer(0));
        mUndo.undo();
        assertSame(top, mSketch.getLayer(3));

        // The top layer merges into the (empty) visible layer below it.
        mUndo.execute(new MergeLayerAction(mContext, mSketch, top, true));
        // The merge removes top, leaving 3 layers; the result sits at 2, where added was, and
        // carries top's blue at (75, 75).
        assertEquals(3, mSketch.getLayerCount());
        Layer merged = mSketch.getLayer(2);
        assertEquals(BLUE, pixel(merged, 75, 75));
        mUndo.undo();
        assertSame(top, mSketch.getLayer(3));
        // Undo puts both merged layers back as the same instances.
        assertSame(added, mSketch.getLayer(2));
        mUndo.redo();
        assertSame(merged, mSketch.getLayer(2));
    }

    @Test
    public void opacityAndBlendModeChangesAreUndone() {
        DrawingLayer layer = layer(new Rect(0, 0, 50, 50), RED);

        // The slider applies the opacity itself and records the action when the drag ends.
        ChangeLayerOpacityAction opacity = new ChangeLayerOpacityAction(layer);
        // The layer is changed first and add, unlike execute, only records the action; its undo
        // returns to 255, the opacity the action read when it was built.
        layer.setOpacity(128);
        opacity.setOpacity(128);
        mUndo.add(opacity);
        mUndo.execute(new ChangeLayerBlendModeAction(layer, PorterDuff.Mode.MULTIPLY));
        assertEquals(PorterDuff.Mode.MULTIPLY, layer.getBlendMode());

        // Undo runs in reverse: the blend mode returns to SRC_OVER first while opacity is still
        // 128, then opacity returns to 255.
        mUndo.undo();
        assertEquals(PorterDuff.Mode.SRC_OVER, layer.getBlendMode());
        assertEquals(128, layer.getOpacity());
        mUndo.undo();
        assertEquals(255, layer.getOpacity());
        mUndo.redo();
        assertEquals(128, layer.getOpacity());
    }

    @Test
    public void copyAndCutOfASelectedRegion() {
        // Red square from (10, 10) to (50, 50).
        DrawingLayer layer = layer(new Rect(10, 10, 50, 50), RED);
        SelectedRegion region = new SelectedRegion(1, 2, 2);
        Path path = new Path();
        // The selection spans x 0..30 over the full height, so it splits the square at x = 30:
        // (20, 20) is inside it and (40, 20) is not.
        path.addRect(0, 0, 30, 100, Path.Direction.CW);
        region.setPath(path);

        CopyPasteAction copy = new CopyPasteAction(mContext, mSketch, layer,
                CopyPasteAction.Type.COPY_AND_PASTE, region);
        assertTrue(copy.hasEffect());
        // The selection overlaps the content but the square reaches x = 50, so it is not fully
        // contained.
        assertFalse(copy.wasFullyContained());
        mUndo.execute(copy);
        // The pasted part goes into a new layer at index 1 holding only the selected pixels, while
        // COPY_AND_PASTE leaves the source pixels as they were.
        Layer pasted = mSketch.getLayer(1);
        assertEquals(RED, pixel(pasted, 20, 20));
        assertEquals(0, pixel(pasted, 40, 20));
        assertEquals(RED, pixel(layer, 20, 20));
        mUndo.undo();
        // Undo removes the pasted layer.
        assertEquals(1, mSketch.getLayerCount());

        // CUT clears the selected part in place and adds no layer; the unselected part at x = 40
        // stays red.
        mUndo.execute(new CopyPasteAction(mContext, mSketch, layer, CopyPasteAction.Type.CUT, region));
        assertEquals(1, mSketch.getLayerCount());
        assertEquals(0, pixel(layer, 20, 20));
        assertEquals(RED, pixel(layer, 40, 20));
        mUndo.undo();
        assertEquals(RED, pixel(layer, 20, 20));

        // A selection around all of the layer's content is fully contained; one beside it has no
        // effect.
        path.rewind();
        // 0..60 encloses the content bounds 10..50 on both axes.
        path.addRect(0, 0, 60, 60, Path.Direction.CW);
        region.setPath(path);
        assertTrue(new CopyPasteAction(mContext, mSketch, layer, CopyPasteAction.Type.CUT_AND_PASTE,
                region).wasFullyContained());
        path.rewind();
        // 70..90 lies wholly outside the square, so cutting would change nothing.
        path.addRect(70, 70, 90, 90, Path.Direction.CW);
        region.setPath(path);
        assertFalse(new CopyPasteAction(mContext, mSketch, layer, CopyPasteAction.Type.CUT,
                region).hasEffect());
    }

    @Test
    public void clearRemovesEveryLayerAndUndoBringsThemBack() {
        DrawingLayer first = layer(new Rect(0, 0, 50, 50), RED);
        DrawingLayer second = layer(new Rect(50, 50, 100, 100), BLUE);
        ClearAction clear = new ClearAction(mSketch);
        // Checked before execute: two 100×100 layers give a positive cost.
        assertTrue(clear.getMemoryCost() > 0);

        mUndo.execute(clear);
        assertEquals(0, mSketch.getLayerCount());
        mUndo.undo();
        // Undo restores the same instances in their old order, with their pixels.
        assertSame(first, mSketch.getLayer(0));
        assertSame(second, mSketch.getLayer(1));
        assertEquals(BLUE, pixel(second, 75, 75));
    }
}
