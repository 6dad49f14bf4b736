/*
 * A compound button built from an inflated layout with an icon and a text view. Styled attributes
 * set the text, text color, size, bold, caps, icon and two background colors, and any part left
 * unset is hidden. The rounded background is a RippleDrawable on Lollipop and later, whose color
 * is the pressed color while pressed; older versions use a plain rounded drawable and switch the
 * color on press. onTouchEvent handles the press state itself and calls performClick only when the
 * finger lifts inside the bounds.
 */
package com.bralelio.appimage.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralelio.appimage.R;

public class CustomButton extends LinearLayout {
    private ImageView mImageView;
    private TextView mTextView;

    private int mBgColor;
    private int mPressedBgColor;

    /**
     * A ColorStateList picks the first entry whose states match, and the empty set matches
     * everything, so the pressed entry must come first.
     */
    private final int[][] states = {
            {android.R.attr.state_pressed},
            {}
    };

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attr) {
        LayoutInflater.from(context).inflate(R.layout.custom_button, this);

        mTextView = (TextView) findViewById(R.id.button_text);
        mImageView = (ImageView) findViewById(R.id.button_icon);

        // Get look parameters from the view's attributes
        TypedArray a = context.getTheme().obtainStyledAttributes(attr, R.styleable.CustomButton, 0, 0);
        // Both background colors default to fully transparent and the text color to opaque white.
        mBgColor = a.getColor(R.styleable.CustomButton_bgColor, 0x00000000);
        mPressedBgColor = a.getColor(R.styleable.CustomButton_pressedBgColor, 0x00000000);
        int mTxtColor = a.getColor(R.styleable.CustomButton_textColor, 0xffffffff);
        String mTxt = a.getString(R.styleable.CustomButton_text);
        Drawable mIcon = a.getDrawable(R.styleable.CustomButton_buttonIcon);
        // When no size is given this is 0, and it is applied only when text is present and it is above 0.
        float mTextSize = a.getDimensionPixelSize(R.styleable.CustomButton_textSize, 0);
        boolean mBold = a.getBoolean(R.styleable.CustomButton_textBold, false);
        boolean mAllCaps = a.getBoolean(R.styleable.CustomButton_allCaps, false);

        // The typed array is recycled only after every attribute has been read; it must not be
        // used afterwards.
        a.recycle();

        // Set attributes to text view
        if (!TextUtils.isEmpty(mTxt)) {
            mTextView.setText(mTxt);
            mTextView.setTextColor(mTxtColor);
            if (mTextSize > 0) mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
            mTextView.setAllCaps(mAllCaps);
            if(mBold)mTextView.setTypeface(null, Typeface.BOLD);
        } else mTextView.setVisibility(GONE);

        // Set icon to image view
        if (mIcon != null) {
            mImageView.setImageDrawable(mIcon);
        } else {
            mImageView.setVisibility(GONE);
        }

        // Set layout params to this
        setBackground();
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight((int)context.getResources().getDimension(R.dimen.button_min_height));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event returns true so the button keeps receiving the rest of the gesture; moves
        // are ignored, so the press stays shown until up or cancel.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPressedInternal(true, event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                handleOnUpEvent(event, true);
                break;
            case MotionEvent.ACTION_UP:
                // Lifting outside the bounds counts as a cancel: with a width of 200, an up at x =
                // -5 or x = 201 clears the press without a click.
                handleOnUpEvent(event, !isWithinTouchArea(event));
                break;
        }
        return true;
    }

    /**
     * Set button background color
     * @param normalColorRes Color when not pressed
     * @param pressedColorRes Pressed color
     */
    public void setBackgroundColors(int normalColorRes, int pressedColorRes) {
        // The arguments are color resource ids, resolved here before the background is rebuilt.
        mBgColor = getResources().getColor(normalColorRes);
        mPressedBgColor = getResources().getColor(pressedColorRes);
        setBackground();
    }

    /**
     * Set button icon
     * @param iconRes Drawable resource
     */
    public void setIcon(int iconRes) {
        Drawable icon = getResources().getDrawable(iconRes);
        if (icon != null) {
            mImageView.setImageDrawable(icon);
            mImageView.setVisibility(VISIBLE);
        } else
            mImageView.setVisibility(GONE);
    }

    public void setText(String txt) {
        // Unlike init, an empty string keeps the text view visible; only null hides it.
        if(txt != null) {
            mTextView.setText(txt);
            mTextView.setVisibility(VISIBLE);
        } else
            mTextView.setVisibility(GONE);
    }

    private void setBackground() {
        PaintDrawable defaultDrawable = new PaintDrawable(mBgColor);
        defaultDrawable.setCornerRadius(getResources().getDimension(R.dimen.button_corner_radius));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int[] colors = {mPressedBgColor, mBgColor};
            ColorStateList csl = new ColorStateList(states, colors);
            // The plain rounded drawable is the ripple's content and no mask is given, while the
            // state list supplies the ripple color.
            RippleDrawable rippleEffectDrawable = new RippleDrawable(csl, defaultDrawable, null);
            setBackground(rippleEffectDrawable);
        } else
            setBackground(defaultDrawable);
    }

    private boolean isWithinTouchArea(final MotionEvent upEvent) {
        float touchX = upEvent.getX();
        float touchY = upEvent.getY();
        // The edges count as inside, so x = 0 and x = getWidth() both still click.
        return touchX >= 0 && touchX <= getWidth() && touchY >= 0 && touchY <= getHeight();
    }

    private void handleOnUpEvent(final MotionEvent upEvent, final boolean isCancelled) {
        setPressedInternal(false, upEvent.getX(), upEvent.getY());
        if (!isCancelled) {
            performClick();
        }
    }

    private void setPressedInternal(final boolean pressed, final float x, final float y) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Start the ripple from the touch position
            ((RippleDrawable) getBackground()).setHotspot(x, y);
            setPressed(pressed);
        } else {
            // Before Lollipop there is no ripple, so the press is shown by swapping the background
            // color directly.
            setBackgroundColor(pressed? mPressedBgColor :  mBgColor);
        }
    }
}
