/*
 * Sizes the view from its drawable and places the image with a matrix that scales it to the
 * measured width and shifts it vertically. A drawable wider than tall gets a height scaled from
 * the width. Otherwise the width spec value is used for both dimensions. The last scroll position
 * is stored so that a newly set bitmap is placed the same way.
 */
package com.bralelio.appimage.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/** A simple ImageView that resizes to preserve the aspect ratio, but crops vertically to square. */
public class CardImageView extends ImageView {
  private final Matrix mImageMatrix = new Matrix();
  private float mRelPosY;

  public CardImageView(Context context) {
    super(context);
  }

  public CardImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    Drawable drawable = getDrawable();
    if (drawable != null && drawable.getIntrinsicHeight() < drawable.getIntrinsicWidth()) {
      int maxWidth = View.MeasureSpec.getSize(widthMeasureSpec);
      // Integer math multiplies before dividing: a 400x200 drawable in an 800-wide spec gives 200
      // * 800 / 400 = 400.
      int scaledHeight =
          drawable.getIntrinsicHeight() * maxWidth / drawable.getIntrinsicWidth();
      setMeasuredDimension(
          widthMeasureSpec,
          MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
    } else {
      setMeasuredDimension(widthMeasureSpec, widthMeasureSpec);
    }
  }

  @Override
  public void setImageBitmap(Bitmap bitmap) {
    super.setImageBitmap(bitmap);
    // Reapplies the stored position, because the new bitmap may have a different size and so a
    // different scroll range.
    setImageScrollPos(mRelPosY);
  }

  public void setImageScrollPos(float relPos) {
    Drawable drawable = getDrawable();
    if (drawable != null) {
      float scale = (float) getMeasuredWidth() / (float) drawable.getIntrinsicWidth();
      // rangeY is negative when the scaled image is taller than the view. For a 100x100 view and a
      // 50x100 drawable, scale is 2, so rangeY = 100 - 200 = -100. A relPos of 0.5 then shifts the
      // image by -50, and the result is clamped to between -100 and 0.
      float rangeY = getMeasuredHeight() - (scale * drawable.getIntrinsicHeight());
      mImageMatrix.setScale(scale, scale);
      mImageMatrix.postTranslate(
          0, Math.max(rangeY, Math.min(0, relPos * rangeY)));
      setImageMatrix(mImageMatrix);
    }
    mRelPosY = relPos;
  }
}
