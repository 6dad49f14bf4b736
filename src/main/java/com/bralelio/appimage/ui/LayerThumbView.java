/*
 * Draws a thumbnail of the assigned Layer by asking that layer to draw itself at the view's
 * current size. With no layer set, it draws nothing.
 */
package com.bralelio.appimage.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.bralelio.appimage.model.Layer;

public class LayerThumbView extends View {
    private Layer mLayer;

    public LayerThumbView(Context context) {
        super(context);
    }

    public LayerThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayer(Layer layer) {
        // This compares references, so setting the same object again does not redraw.
        if (mLayer != layer) {
            mLayer = layer;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mLayer != null) {
            mLayer.drawThumb(canvas, getWidth(), getHeight());
        }
    }
}
