/*
 * Draws brush strokes with BrushManager onto one 100×100 DrawingLayer and runs each as a
 * StrokeAction through one UndoManager, then reads pixel alpha to see where paint landed. stroke()
 * adds a point every 2 pixels along a horizontal line, finishes the stroke and executes it; the
 * sampler it hands to getStroke draws nothing and reports the whole layer as its bounds. A
 * symmetry set on the BrushManager before a stroke is built repeats that stroke across the centre.
 */
package com.bralelio.appimage.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.bralelio.appimage.SymmetryHolder;
import com.bralelio.appimage.drawing.BrushManager;
import com.bralelio.appimage.drawing.Stroke;
import com.bralelio.appimage.drawing.StrokePoint;
import com.bralelio.appimage.model.DrawingLayer;
import com.bralelio.appimage.model.Sketch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Brush strokes drawn through BrushManager and recorded by StrokeAction, as SketchView does.
 */
@RunWith(RobolectricTestRunner.class)
public class StrokeActionTest {
    private static final int SIZE = 100;

    private Context mContext;
    private DrawingLayer mLayer;
    private BrushManager mBrushes;
    private final UndoManager mUndo = new UndoManager();

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        Sketch sketch = new Sketch(SIZE, SIZE);
        mLayer = new DrawingLayer(mContext, SIZE, SIZE, sketch.getNewIndex(), SIZE, SIZE);
        sketch.addLayer(mLayer);
        mBrushes = new BrushManager(mContext);
        // The Marker brush in opaque red; the checks read only alpha, not colour.
        mBrushes.setBrush("Marker", 8);
        mBrushes.setColor(0xffff0000);
    }

    /** A horizontal stroke from x0 to x1 at y, finished and executed. */
    private void stroke(int x0, int x1, int y) {
        // The sampler never draws into the canvas and reports the full 100×100 area as its bounds.
        Stroke stroke = mBrushes.getStroke(SIZE, SIZE, new Stroke.Sampler() {
            @Override
            public void sample(Canvas canvas) {
            }

            @Override
            public Rect getBounds() {
                return new Rect(0, 0, SIZE, SIZE);
            }
        });
        for (int x = x0; x <= x1; x += 2) {
            stroke.add(new StrokePoint(x, y));
        }
        stroke.finish();
        mUndo.execute(new StrokeAction(mLayer, stroke));
    }

    private int alpha(int x, int y) {
        // >>> 24 keeps the top byte of the ARGB value unsigned, so 0 means fully transparent.
        return mLayer.getBitmap().getPixel(x, y) >>> 24;
    }

    @Test
    public void strokesChangePixelsAndUndoRedoRestoreThem() {
        stroke(10, 40, 20);
        stroke(10, 40, 60);
        assertNotEquals(0, alpha(25, 20));
        assertNotEquals(0, alpha(25, 60));
        // The two lines at y = 20 and y = 60 leave y = 40 blank, which shows each stroke stays
        // near its own line.
        assertEquals(0, alpha(25, 40));

        // Undo takes away only the later stroke; the second undo clears the first, and redo brings
        // back only the first.
        mUndo.undo();
        assertNotEquals(0, alpha(25, 20));
        assertEquals(0, alpha(25, 60));
        mUndo.undo();
        assertEquals(0, alpha(25, 20));
        mUndo.redo();
        assertNotEquals(0, alpha(25, 20));
        assertEquals(0, alpha(25, 60));
    }

    @Test
    public void mirrorSymmetryRepeatsTheStrokeAcrossTheCentre() {
        // Centred at (50, 50); the default active symmetry mirrors left to right, so x = 20
        // repeats at x = 80 but y = 20 does not repeat at y = 80.
        SymmetryHolder holder = new SymmetryHolder(SIZE / 2, SIZE / 2);
        mBrushes.setSymmetry(holder.getActiveSymmetry());
        stroke(10, 30, 20);
        assertNotEquals(0, alpha(20, 20));
        assertNotEquals(0, alpha(SIZE - 20, 20));
        assertEquals(0, alpha(20, SIZE - 20));

        // Rotation symmetry with 4 turns also repeats it below the centre.
        holder.setActiveSymmetry(SymmetryHolder.SymmetryType.ROTATION);
        mBrushes.setSymmetry(holder.getActiveSymmetry());
        // Rotating (20, 30) half a turn about (50, 50) gives (80, 70), so that pixel gets paint.
        stroke(10, 30, 30);
        assertNotEquals(0, alpha(SIZE - 20, SIZE - 30));
    }
}
