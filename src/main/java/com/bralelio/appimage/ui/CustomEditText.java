/*
 * Composite form field that inflates a header, an EditText body, a character counter and a footer
 * into a RelativeLayout and configures them from XML attributes. The constructor reads the
 * attributes, gives the body a fresh id, re-anchors the counter and footer below it, stacks input
 * filters onto the body and attaches a TextWatcher. Each text change updates the counter, notifies
 * the optional TextChangedListener and re-runs setAppearance, which paints either the error state
 * held in mError and mErrorMsg or the normal footer. The body id, the error flag and message, and
 * focus are saved in a Bundle and put back on restore.
 */
package com.bralelio.appimage.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class CustomEditText extends RelativeLayout {
    /**
     * Describes exactly one character, because UsernameCharsFilter matches it against each typed
     * character separately.
     */
    private static final String USERNAME_REGEX = "[a-zA-Z0-9_]";
    private EditText mBodyView;
    private TextView mCounterView;
    private TextView mFooterView;
    /**
     * A value of 0 or less means no LengthFilter is added to the body.
     */
    private int mMaxLength;
    /**
     * Text length from which the counter becomes visible; it defaults to mMaxLength, so if neither
     * attribute is set both are 0 and the counter shows from the start.
     */
    private int mShowCounterLength;
    private String mFooterText;
    private TextChangedListener mTextChangedListener;

    private enum TextType {
        TEXT, USERNAME
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflate layout
        inflate(context, R.layout.custom_edit_text, this);

        // Attributes are resolved through the theme; the TypedArray must be recycled after the
        // last read, which happens right below.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomEditText, 0, 0);

        String headerText = a.getString(R.styleable.CustomEditText_headerText);
        String bodyText = a.getString(R.styleable.CustomEditText_bodyText);
        String hintText = a.getString(R.styleable.CustomEditText_hintText);
        mMaxLength = a.getInt(R.styleable.CustomEditText_maxLength, 0);
        int maxLines = a.getInt(R.styleable.CustomEditText_maxLines, 0);
        // The default is the max length read just above, so these two reads must stay in this
        // order.
        mShowCounterLength = a.getInt(R.styleable.CustomEditText_showCounterLength, mMaxLength);
        int textTypeInt = a.getInt(R.styleable.CustomEditText_textType, 0);
        mFooterText = a.getString(R.styleable.CustomEditText_footerText);

        a.recycle();

        // Any textType value other than 0 selects USERNAME.
        final TextType textType = textTypeInt == 0 ? TextType.TEXT : TextType.USERNAME;

        // Header
        TextView headerTextView = (TextView) findViewById(R.id.edit_text_header);

        // Body
        mBodyView = (EditText) findViewById(R.id.edit_text_body);
        // The body gets a runtime-generated id, so the BELOW rules on the counter and footer must
        // be re-pointed to it; rules naming the old id would no longer find the body.
        int newId = View.generateViewId();
        mBodyView.setId(newId);

        // Counter
        mCounterView = (TextView) findViewById(R.id.edit_text_counter);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCounterView.getLayoutParams();
        params.addRule(RelativeLayout.BELOW, newId);
        mCounterView.setLayoutParams(params);

        // Footer
        mFooterView = (TextView) findViewById(R.id.edit_text_footer);
        params = (RelativeLayout.LayoutParams) mFooterView.getLayoutParams();
        params.addRule(RelativeLayout.BELOW, newId);
        mFooterView.setLayoutParams(params);

        // mError is still false here, so this applies the custom footer or hides the footer.
        setAppearance();

        // Configure view
        if (StringUtils.isNotEmpty(headerText)) {
            headerTextView.setText(headerText);
            headerTextView.setVisibility(View.VISIBLE);
        } else {
            headerTextView.setVisibility(View.GONE);
        }
        mBodyView.setText(bodyText);
        mBodyView.setHint(hintText);
        // Values of 0 or less leave the layout's own line settings untouched; 1 uses
        // setSingleLine, which also keeps newlines out of the input rather than only capping
        // visible lines.
        if (maxLines > 0) {
            if (maxLines == 1) {
                mBodyView.setSingleLine(true);
            } else {
                mBodyView.setMaxLines(maxLines);
            }
        }

        // Filters already on the EditText, such as any from the layout XML, are kept and the new
        // ones are appended after them.
        InputFilter[] oldInputFilter = mBodyView.getFilters();
        List<InputFilter> filterList = new ArrayList<>(Arrays.asList(oldInputFilter));

        // Limit length
        if (mMaxLength > 0) {
            filterList.add(new InputFilter.LengthFilter(mMaxLength));
        }

        // Set input filter for username
        if (textType == TextType.USERNAME) {
            // Example: pasting "a b!" inserts "a_b"; the space becomes an underscore and the "!"
            // is dropped.
            filterList.add(new UsernameCharsFilter(USERNAME_REGEX));
            mBodyView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }

        // Set combined input filters
        mBodyView.setFilters(filterList.toArray(new InputFilter[filterList.size()]));

        // Update characters counter
        mBodyView.addTextChangedListener(mTextWatcher);

        // Refresh appearance when focus is gained
        mBodyView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // A restored mHadFocus of true skips the refresh on the first focus gain after a
                // restore; the flag is cleared right after, so every later gain refreshes.
                if (hasFocus && !mHadFocus) {
                    setAppearance();
                }
                mHadFocus = false;
            }
        });

        // Brings the counter in line with the text set from the bodyText attribute before any edit
        // happens.
        updateCounter(mBodyView.getText().length());
    }

    private void updateCounter(int textLength) {
        // Example with max 140 and show-from 120: at 119 characters the counter is INVISIBLE but
        // keeps its space, from 120 to 140 it uses the normal colour, and above 140 the exceeded
        // colour.
        if (textLength >= mShowCounterLength) {
            mCounterView.setText(getResources().getString(R.string.comment_length, textLength, mMaxLength));
            mCounterView.setTextColor(ContextCompat.getColor(getContext(),
                    textLength <= mMaxLength ? R.color.comment_length_normal : R.color.comment_length_exceeded));
            mCounterView.setVisibility(VISIBLE);
        } else {
            mCounterView.setVisibility(INVISIBLE);
        }
    }

    public void setTextChangedListener(TextChangedListener textChangedListener) {
        mTextChangedListener = textChangedListener;
    }

    public interface TextChangedListener {
        void onTextChanged(CharSequence text);
    }

    /**
     * On each edit, onTextChanged updates the counter from the new length and passes the whole
     * text on, and afterTextChanged repaints the footer and tint.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateCounter(s.length());
            if (mTextChangedListener != null) {
                mTextChangedListener.onTextChanged(s);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            setAppearance();
        }
    };

    /**
     * Keeps only characters that match the one-character pattern, turning spaces into underscores
     * and dropping every other mismatch.
     */
    private static class UsernameCharsFilter implements InputFilter {
        private final Pattern mCharsPattern;

        public UsernameCharsFilter(String regexChars) {
            mCharsPattern = Pattern.compile(regexChars);
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                   int dstart, int dend) {
            // Stays true only if every character in [start, end) matched; returning null then
            // tells the framework to accept the source unchanged.
            boolean keepOriginal = true;
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = start; i < end; ++i) {
                char currentChar = source.charAt(i);
                if (mCharsPattern.matcher(String.valueOf(currentChar)).matches()) {
                    stringBuilder.append(currentChar);
                } else {
                    if (currentChar == ' ') {
                        // Character.toChars returns a char array, so this appends a single '_'
                        // character.
                        stringBuilder.append(Character.toChars('_'));
                    }
                    keepOriginal = false;
                }
            }
            if (keepOriginal) {
                return null;
            } else {
                // On KitKat and earlier, spans from a Spanned source are copied onto the rebuilt
                // text, starting at start and covering as many characters as the result holds.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    if (source instanceof Spanned) {
                        SpannableString spannableString = new SpannableString(stringBuilder);
                        TextUtils.copySpansFrom((Spanned) source, start, stringBuilder.length(), null, spannableString, 0);
                        return spannableString;
                    } else {
                        return stringBuilder;
                    }
                } else {
                    return stringBuilder;
                }
            }
        }
    }

    private static final String KEY_SUPER_STATE = "super_state";
    private static final String KEY_ID = "body_id";
    private static final String KEY_ERROR = "error";
    private static final String KEY_ERROR_STRING = "error_string";
    private static final String KEY_HAD_FOCUS = "had_focus";

    @Override
    protected Parcelable onSaveInstanceState() {
        // The superclass state is nested under its own key so that restore can unwrap it before
        // handing it to super.
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_SUPER_STATE, super.onSaveInstanceState());
        bundle.putInt(KEY_ID, mBodyView.getId());
        bundle.putBoolean(KEY_ERROR, mError);
        bundle.putString(KEY_ERROR_STRING, mErrorMsg);
        // Stored under the had-focus key and read back into mHadFocus, where it is used by the
        // focus listener.
        bundle.putBoolean(KEY_HAD_FOCUS, mBodyView.hasFocus());
        return bundle;
    }

    /**
     * Restores the state of the view, after it was destroyed.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            int newId = bundle.getInt(KEY_ID);

            // A ViewGroup restores its own state before its children's, so resetting the id here
            // lets the EditText find its saved entry under the id it had when saved.
            mBodyView.setId(newId);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mCounterView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.BELOW, newId);
            mCounterView.setLayoutParams(layoutParams);

            layoutParams = (RelativeLayout.LayoutParams) mFooterView.getLayoutParams();
            layoutParams.addRule(RelativeLayout.BELOW, newId);
            mFooterView.setLayoutParams(layoutParams);

            mError = bundle.getBoolean(KEY_ERROR, false);
            // If the key is missing, a string resource is used as the message.
            mErrorMsg = bundle.getString(KEY_ERROR_STRING, getResources().getString(R.string.report_dialog_required));
            mHadFocus = bundle.getBoolean(KEY_HAD_FOCUS, false);
            // Only the nested superclass state goes on to super; a state that is not a Bundle is
            // passed through as it is.
            state = bundle.getParcelable(KEY_SUPER_STATE);
        }
        super.onRestoreInstanceState(state);
    }

    public Editable getText() {
        return mBodyView.getText();
    }

    /**
     * mError picks the branch in setAppearance, and mErrorMsg is the footer text while in error.
     */
    private boolean mError;
    private String mErrorMsg;
    private boolean mHadFocus;

    /**
     * While already in error, only the message and footer text are replaced; the flag and tint
     * stay as they are.
     */
    public void setErrorAppearance(String error) {
        if (!mError) {
            mError = true;
            mErrorMsg = error;
            setAppearance();
        } else {
            mErrorMsg = error;
            mFooterView.setText(error);
        }
    }

    /**
     * Does nothing when not in error; mErrorMsg is left as it was and is replaced on the next
     * setErrorAppearance call.
     */
    public void clearErrorAppearance() {
        if (mError) {
            mError = false;
            setAppearance();
        }
    }

    public void setText(CharSequence text) {
        mBodyView.setText(text);
    }

    /**
     * Only the body changes; super is not called, so the layout's own enabled flag stays as it
     * was.
     */
    @Override
    public void setEnabled(boolean enabled) {
        mBodyView.setEnabled(enabled);
    }

    @Override
    public void setFocusable(boolean isFocusable) {
        // Both flags are set, so when false the body cannot take focus by touch or by key
        // navigation.
        mBodyView.setFocusableInTouchMode(isFocusable);
        mBodyView.setFocusable(isFocusable);
    }

    private void setAppearance() {
        if (mError) { // error
            mFooterView.setVisibility(VISIBLE);
            mFooterView.setText(mErrorMsg);
            mFooterView.setTextColor(getResources().getColor(R.color.custom_text_error));

            // The background tint is applied only on Lollipop and above; older versions show only
            // the footer change.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Drawable background = mBodyView.getBackground();
                // mutate() gives this EditText its own drawable state, so the red filter does not
                // carry over to other views sharing the same background drawable.
                background.mutate();
                background.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
            }
        } else { // no error

            if (StringUtils.isEmpty(mFooterText)) { // empty footer text
                mFooterView.setVisibility(INVISIBLE);
            } else { // custom footer text
                mFooterView.setText(mFooterText);
                mFooterView.setTextColor(getResources().getColor(R.color.toolbar_secondary_text_color));
                mFooterView.setVisibility(VISIBLE);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Drawable background = mBodyView.getBackground();
                background.mutate();
                // Removing the colour filter brings back the default background colour.
                background.setColorFilter(null);
            }
        }
    }
}
