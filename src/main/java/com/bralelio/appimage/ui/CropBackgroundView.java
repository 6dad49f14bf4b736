/*
 * Shows a background image layer and a crop rectangle, both centered in the area below a top
 * offset, and passes touches to the layer so the user can position the image under the rectangle.
 * The constructor puts the layer into crop mode. enterActionMode then starts an action mode whose
 * menu is handled by the layer. When that action mode is destroyed, the crop shape's result, if
 * any, replaces the layer's bitmap, crop mode is cleared and the listener gets the layer. Drawing
 * is scaled by the width and height ratios.
 */
package com.bralelio.appimage.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.bralelio.appimage.model.BackgroundImageLayer;
import com.bralelio.appimage.model.BackgroundLayer;

@SuppressLint("ViewConstructor")
public class CropBackgroundView extends View {

   public interface CropBackgroundListener {

      void onEnterCrop();

      void onCropComplete(final BackgroundLayer layer);
   }

   private final BackgroundImageLayer mBackgroundLayer;

   private final BackgroundCropShape mBackgroundCrop;

   private final Rect mRect;

   private final Paint mBackgroundPaint;

   private final CropBackgroundListener mCropBackgroundListener;

   private final float mWidthRatio;

   private final float mHeightRatio;

   public CropBackgroundView(Context context, int backgroundColor, int width, int height, int viewWidth, int viewHeight, BackgroundImageLayer layer, int top, float widthRatio, float heightRatio, CropBackgroundListener l) {
      super(context);
      mWidthRatio = widthRatio;
      mHeightRatio = heightRatio;
      mBackgroundLayer = layer;
      // The crop rectangle is 85% of the given size, centered horizontally and centered vertically
      // in the space below top; e.g. width 1000, height 800, viewWidth 1080, viewHeight 1920, top
      // 200 gives 850x680 at left 115 and top (1920-200-680)/2+200 = 720.
      float cropWidth = width * 0.85f;
      float cropHeight = height * 0.85f;
      float cropLeft = (viewWidth - cropWidth) / 2;
      float cropTop = (viewHeight - top -  cropHeight) /2 + top;
      // Adding 0.5 before the int cast rounds each non-negative coordinate to the nearest pixel
      // instead of truncating.
      mRect = new Rect((int) (cropLeft + 0.5f), (int) (cropTop + 0.5f), (int) (cropWidth + cropLeft + 0.5f), (int) (cropHeight + cropTop + 0.5f));
      mBackgroundLayer.setPosition((viewWidth - (mBackgroundLayer.getWidth())) / 2f, (viewHeight - top - mBackgroundLayer.getHeight()) / 2f + top);
      mBackgroundPaint = createBackgroundPaint(backgroundColor);
      // The view size is scaled back up by 1/0.85, e.g. 1080 becomes 1270 after truncation.
      mBackgroundCrop = new BackgroundCropShape(mRect, mBackgroundLayer.getMatrix(), width, height, (int)(viewWidth / 0.85f), (int)(viewHeight / 0.85f));
      mCropBackgroundListener = l;
      mBackgroundLayer.setCropMode(mBackgroundCrop);
   }

   public void enterActionMode() {
      startActionMode(mActionModeCallback);
      mCropBackgroundListener.onEnterCrop();
      invalidate();
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {

      // Pass touch events to background layer
      final boolean handled = mBackgroundLayer.handleTouch(getContext(), event, event, 1);
      invalidate();
      return handled;
   }

   @Override
   protected void onDraw(final Canvas canvas) {
      canvas.save();
      // Everything until the restore is drawn in scaled coordinates, so the rect and layer
      // positions are multiplied by the ratios on screen.
      canvas.scale(mWidthRatio, mHeightRatio);
      canvas.drawColor(0xFFFFFFFF);
      canvas.drawRect(mRect, mBackgroundPaint);
      mBackgroundLayer.draw(canvas, null);
      canvas.restore();
   }

   private static Paint createBackgroundPaint(int color) {
      Paint backgroundPaint = new Paint();
      backgroundPaint.setColor(color);
      backgroundPaint.setStyle(Paint.Style.FILL);
      return backgroundPaint;
   }

   private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

      @Override
      public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
         return mBackgroundLayer.onCreateActionMenu(menu, null);
      }

      @Override
      public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
         return mBackgroundLayer.onPrepareActionMode(menu);
      }

      @Override
      public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
         return mBackgroundLayer.onActionItemClicked(menuItem);
      }

      @Override
      public void onDestroyActionMode(ActionMode actionMode) {

         mBackgroundLayer.onDestroyActionMode();

         // When no crop data comes back the bitmap is kept, but crop mode is still cleared and the
         // listener still notified.
         final TouchableShape.CropData cropData = mBackgroundCrop.cropBitmap(mBackgroundLayer.getBitmap());
         if (cropData != null) {
            mBackgroundLayer.update(cropData.bitmap, cropData.bitmap.getWidth(), cropData.bitmap.getHeight(), cropData.x, cropData.y, 0, 1, false);
         }
         mBackgroundLayer.setCropMode(null);
         if (mCropBackgroundListener != null) {
            mCropBackgroundListener.onCropComplete(mBackgroundLayer);
         }
         invalidate();
      }
   };
}
