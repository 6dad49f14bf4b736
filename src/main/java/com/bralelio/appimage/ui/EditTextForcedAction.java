/*
 * EditText that keeps the keyboard's editor action key available even for multi-line input, and
 * passes every selection change on to an optional listener.
 */
package com.bralelio.appimage.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class EditTextForcedAction extends EditText {
    private OnSelectionChangedListener mListener;

    public interface OnSelectionChangedListener {
        void onSelectionChanged(int selStart, int selEnd);
    }

    public EditTextForcedAction(Context context) {
        super(context);
    }

    public EditTextForcedAction(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextForcedAction(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EditTextForcedAction(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // super fills outAttrs first, and TextView adds IME_FLAG_NO_ENTER_ACTION for multi-line
        // input; clearing it afterwards lets the IME offer the configured action instead of a
        // plain enter key.
        InputConnection conn = super.onCreateInputConnection(outAttrs);
        //change the imeOptions to one without the flag
        outAttrs.imeOptions = outAttrs.imeOptions & (~EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        return conn;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // The null check covers selection changes that happen before any listener is set,
        // including those during construction.
        if(mListener != null) {
            mListener.onSelectionChanged(selStart, selEnd);
        }
    }

    /**
     * Holds one listener; a new call replaces the previous one and null removes it.
     */
    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        mListener = listener;
    }
}
