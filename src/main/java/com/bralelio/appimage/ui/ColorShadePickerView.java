package com.bralelio.appimage.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bralelio.appimage.R;

public class ColorShadePickerView extends View {

   /**
    * Our listener to get notified on input events.
    */
   public interface ColorShadeListener {

      /**
       * Called when the color shade has been changed by the user.
       *
       * @param saturation saturation in the range [0,1].
       * @param lightness lightness in the range [0,1].
       */
      void onChangeColorShade(float saturation, float lightness);

      /**
       * Called when the color shade change has been done by the user (by a touch event end).
       */
      void onChangeColorShadeDone();
   }

   private final Drawable mBackgroundDrawable;
   private final Drawable mShaderPickerOverlay;
   private final Bitmap mSelector;

   /**
    * A white->transparent gradient from left to right over the hue color.
    */
   private Shader mSaturationShader;

   /**
    * A transparent->black gradient from top to bottom over the hue color.
    */
   private Shader mLightnessShader;

   private final Paint mSaturationShaderPaint = new Paint();
   private final Paint mLightnessShaderPaint = new Paint();

   private final Paint mMultiplyPaint = new Paint();

   // Fully saturated, fully bright color of the current hue.
   private int mHueColor;

   /**
    * Both start at 1, which places the selector at the top-right corner.
    */
   private float mSaturation = 1;
   private float mLightness = 1;

   private ColorShadeListener mListener;

   public ColorShadePickerView(Context context, AttributeSet attrs) {
      super(context, attrs);

      Resources resources = getResources();
      mBackgroundDrawable =
         resources.getDrawable(R.drawable.spectrum_bg);
      mShaderPickerOverlay =
         resources.getDrawable(R.drawable.spectrum_bg_overlay);
      mSelector =
         BitmapFactory.decodeResource(resources,
            R.drawable.spectrum_circle_selector);
      mMultiplyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
   }

   public void setListener(ColorShadeListener l) {
      mListener = l;
   }

   /**
    * Sets the hue and the color shades.
    *
    * @param hue hue in degrees.
    * @param saturation saturation in the range [0,1].
    * @param lightness lightness in the range [0,1].
    */
   public void setColor(float hue, float saturation, float lightness) {
      // Only the hue is kept, at full saturation and value. The two gradient overlays then supply
      // the shades on screen.
      float[] hsv = {hue, 1.f, 1.f};
      mHueColor = Color.HSVToColor(hsv);

      mSaturation = saturation;
      mLightness = lightness;
      mSaturationShader = null;
      invalidate();
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // The wanted height is the background drawable's intrinsic height, within what the parent
      // allows; the width spec is passed through unchanged.
      super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
         resolveSize(mBackgroundDrawable.getIntrinsicHeight(), heightMeasureSpec),
         MeasureSpec.EXACTLY));
   }

   @Override
   protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      // Both gradients span the current size, so they are rebuilt whenever it changes. The
      // lightness gradient runs from transparent at the top to black at the bottom, so the top
      // edge is lightness 1, which matches the 1 - y/h mapping used on touch.
      mLightnessShader =
         new LinearGradient(0, 0, 0, h, 0, 0xFF000000, Shader.TileMode.CLAMP);
      mLightnessShaderPaint.setShader(mLightnessShader);
      mSaturationShader =
         new LinearGradient(0, 0, w, 0, 0xFFFFFFFF, 0, Shader.TileMode.CLAMP);
      mSaturationShaderPaint.setShader(mSaturationShader);

      super.onSizeChanged(w, h, oldw, oldh);
   }

   @Override
   public void onDraw(Canvas canvas) {
      // The background is drawn into its own layer; the hue, shade gradients
      // and selector are multiplied onto it in a second layer.
      canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);
      mBackgroundDrawable.setBounds(0, 0, getWidth(), getHeight());
      mBackgroundDrawable.draw(canvas);

      // Everything drawn until the next restore is multiplied onto the background layer when that
      // restore happens.
      canvas.saveLayer(null, mMultiplyPaint, Canvas.ALL_SAVE_FLAG);
      canvas.drawColor(mHueColor);
      canvas.drawRect(0, 0, getWidth(), getHeight(), mSaturationShaderPaint);
      canvas.drawRect(0, 0, getWidth(), getHeight(), mLightnessShaderPaint);

      // The selector is centred on (saturation * width, (1 - lightness) * height). For example,
      // with a width of 200, saturation 0.25 and a 20 px selector, the bitmap's left edge is at 50
      // - 10 = 40.
      canvas.drawBitmap(mSelector, getWidth() * mSaturation
         - mSelector.getWidth() / 2f, (1f - mLightness) * getHeight()
         - mSelector.getHeight() / 2f, null);
      canvas.restore(); // bitmap foreground while multiply

      mShaderPickerOverlay.setBounds(0, 0, getWidth(), getHeight());
      mShaderPickerOverlay.draw(canvas);
      canvas.restore(); // saved bitmap
   }

   @Override
   public boolean onTouchEvent(MotionEvent ev) {
      // A disabled view still consumes the event but does nothing with it.
      if (!isEnabled()) {
         return true;
      }

      switch (ev.getAction()) {
         case MotionEvent.ACTION_DOWN:
            setPressed(true);
            // This keeps a parent from taking over the gesture while the user drags across the
            // picker.
            getParent().requestDisallowInterceptTouchEvent(true);
            break;
         case MotionEvent.ACTION_UP:
         case MotionEvent.ACTION_CANCEL:
            if (mListener != null) {
               mListener.onChangeColorShadeDone();
            }
            setPressed(false);
            return true;
         case MotionEvent.ACTION_MOVE:
            break;
         default:
            return super.onTouchEvent(ev);
      }

      float saturation = ev.getX() / getWidth();
      float lightness = 1f - ev.getY() / getHeight();
      // Clamping keeps drags outside the view within [0,1]. For example, x = -15 gives saturation
      // 0 and y = 1.5 * height gives lightness 0.
      saturation = Math.min(1, Math.max(0, saturation));
      lightness = Math.min(1, Math.max(0, lightness));
      // The listener is called only when a value actually changes; ACTION_DOWN also updates the
      // values, not just ACTION_MOVE.
      if (saturation != mSaturation || lightness != mLightness) {
         mSaturation = saturation;
         mLightness = lightness;
         if (mListener != null) {
            mListener.onChangeColorShade(mSaturation, mLightness);
         }
      }

      invalidate();
      return true;
   }
}
