/*
 * Offers image import from the camera and the album, each only where ImageUtils reports support,
 * and maps the choice to the listener. With both sources a pane lists them. With one, tapping the
 * toolbar icon starts that source directly. With neither and a listener set, the tap shows a
 * toast.
 */
package com.bralelio.appimage.tools;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.bralelio.appimage.R;
import com.bralelio.appimage.utils.ImageUtils;

public class ImageTool extends ToolsPane {

    private ImageToolListener mListener;
    private boolean mCameraSupported;
    private boolean mAlbumSupported;
    /**
     * Number of import items added, 0 to 2; it decides between showing the pane and acting
     * directly.
     */
    private int mNrOfElems;

    public ImageTool(Context ctx, ToolsDetailedView toolbar, ImageToolListener listener) {
        super(ctx, toolbar, R.drawable.ic_editor_add_photo_light,
                R.string.editor_tool_photo, null);
        mListener = listener;
        mCameraSupported = ImageUtils.isCaptureSupported(ctx);
        mAlbumSupported = ImageUtils.isAlbumSupported(ctx);

        if (mCameraSupported) {
            ++mNrOfElems;
            addItem("photo", R.drawable.ic_editor_camera_light,
                    R.string.sketch_dlg_image_import_choice_camera);
        }
        if (mAlbumSupported) {
            ++mNrOfElems;
            addItem("album", R.drawable.ic_editor_image_light,
                    R.string.sketch_dlg_image_import_choice_album);
        }
        // Without a listener no pane listener is set, so item taps reach nothing here.
        if (mListener != null) {
            setToolsPaneListener(new ToolsPaneListener() {
                @Override
                public void onItemClicked(String action) {
                    // The cases match the ids given to addItem above.
                    switch(action) {
                        case "photo":
                            mListener.onPhotoSelected();
                            break;
                        case "album":
                            mListener.onImageSelected();
                            break;
                    }
                }
            });
        }
    }

    @Override
    public String getToolName() {
        return "AddImageTool";
    }

    @Override
    protected View createDetailsView() {
        // With one source or none there is no pane to open.
        return mNrOfElems > 1 ? super.createDetailsView() : null;
    }

    @Override
    protected void onActionViewClick(View view) {
        // Only applies when there is no pane. With exactly one source, one flag is true; with
        // none, a toast explains it.
        if (mNrOfElems <= 1 && mListener != null) {
            if (mAlbumSupported) {
                mListener.onImageSelected();
            } else if (mCameraSupported) {
                mListener.onPhotoSelected();
            } else {
                Toast.makeText(getContext(), R.string.sketch_toast_no_image_application_txt,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    public interface ImageToolListener {
        void onPhotoSelected();
        void onImageSelected();
    }
}
