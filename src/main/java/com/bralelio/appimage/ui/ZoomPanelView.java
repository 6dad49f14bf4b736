/*
 * Shows the current zoom as a whole percentage and the rotation as whole degrees in a panel
 * inflated into this view, and asks a registered listener to reset the zoom when the panel is
 * tapped. When the layout is right-to-left, the unit sign goes before the number.
 */
package com.bralelio.appimage.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.utils.SystemUIUtils;

import java.util.Locale;

public class ZoomPanelView extends LinearLayout {
    public interface ZoomPanelListener {
        void onResetZoom();
    }

    private final TextView mZoomTextView;
    private final TextView mRotationTextView;
    private ZoomPanelListener mListener;

    public ZoomPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With attachToRoot true the inflater returns the root, so zoomPanel is this view itself
        // and the click listener below covers the whole panel.
        View zoomPanel = LayoutInflater.from(context).inflate(R.layout.zoom_panel, this, true);

        mZoomTextView = (TextView) zoomPanel.findViewById(R.id.zoom);
        mRotationTextView = (TextView) zoomPanel.findViewById(R.id.rotation);
        // The listener is read at click time, so taps before setListener, or after it is set to
        // null, do nothing.
        zoomPanel.setOnClickListener(v-> {
            if (mListener != null) {
                mListener.onResetZoom();
            }
        });
    }

    public void setListener(ZoomPanelListener listener) {
        mListener = listener;
    }

    public void setZoom(float value) {
        // The value is a scale factor: 1.5f becomes round(150.0) = 150 and shows as "150%", with
        // digits formatted in the default locale.
        String zoom = String.format(Locale.getDefault(), "%d", Math.round(value * 100));
        mZoomTextView.setText(SystemUIUtils.isRTL(getContext()) ? "%" + zoom : zoom + "%");
    }

    /**
     * Overrides View.setRotation without calling super, so this view itself is never rotated; the
     * call only updates the label.
     */
    @Override
    public void setRotation(float rotation) {
        // The sign is dropped, so 45.6 shows as 46 and -90 shows as 90.
        String degrees = String.format(Locale.getDefault(), "%d", Math.abs(Math.round(rotation)));
        mRotationTextView.setText(SystemUIUtils.isRTL(getContext()) ? "°" + degrees : degrees + "°");
    }

    public void setRotationVisibility(boolean visible) {
        mRotationTextView.setVisibility(visible ? VISIBLE : GONE);
    }
}
