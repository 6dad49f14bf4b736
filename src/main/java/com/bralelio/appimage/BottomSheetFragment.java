/*
 * Shows subclass-supplied content either in an AlertDialog or in a frameless, full-width fragment
 * wrapped in a BottomSheetView, and picks the mode once per instance from
 * DeviceUtils.hasAPILevel(21). Subclasses override createContentView, which onCreateView calls in
 * sheet mode and onCreateDialog calls in dialog mode. Titles are kept in fields so that setTitle
 * can be called before the view exists and still take effect. mSheet stays null until onCreateView
 * runs in sheet mode, so calls that need it do nothing before then.
 */
package com.bralelio.appimage;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bralelio.appimage.ui.BottomSheetView;
import com.bralelio.appimage.utils.DeviceUtils;

public class BottomSheetFragment extends DialogFragment {

    /**
     * The bottom sheet view.
     */
    private BottomSheetView mSheet;

    /**
     * The title of the sheet.
     */
    private CharSequence mTitleString;
    /**
     * A value of 0 means no resource title, and it is used only when mTitleString is null.
     */
    private int mTitleRes;

    /**
     * True to show as a dialog, or False to use an inline fragment.
     */
    private final boolean mShowAsDialog = !DeviceUtils.hasAPILevel(21);

    /**
     * @return A new instance of the bottom sheet fragment.
     */
    public static BottomSheetFragment newInstance() {
        return new BottomSheetFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only sheet mode swaps in the frameless full-width style; dialog mode keeps the default
        // style, so the AlertDialog theme applies.
        if (!mShowAsDialog) {
            setStyle(DialogFragment.STYLE_NO_FRAME, R.style.SketchTheme_FullWidthDialog);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mShowAsDialog) {
            return null; // not used for dialogs
        }

        View view = inflater.inflate(R.layout.bottom_sheet_fragment, container, false);
        // A click on the outer view dismisses the fragment; allowing state loss keeps a late
        // click, after state is saved, from throwing.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        mSheet = (BottomSheetView) view.findViewById(R.id.sheet);
        // The string title wins whatever the call order: setTitle(R.string.x) followed by
        // setTitle("Y") shows "Y".
        if (mTitleString != null) {
            mSheet.setTitle(mTitleString);
        } else if (mTitleRes != 0) {
            mSheet.setTitle(mTitleRes);
        }

        View contentView = createContentView(inflater, savedInstanceState);
        // The base createContentView returns null, which leaves the sheet without content.
        if (contentView != null) {
            mSheet.setContentView(contentView);
        }

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mShowAsDialog) {
            Activity activity = getActivity();
            LayoutInflater inflater = LayoutInflater.from(activity);

            // In dialog mode the content is built here instead of in onCreateView, so one
            // createContentView override serves both modes.
            View view = createContentView(inflater, savedInstanceState);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppThemeDialog)
                    .setView(view)
                    .setCancelable(true);
            if (mTitleString != null) {
                builder.setTitle(mTitleString);
            } else if (mTitleRes != 0) {
                builder.setTitle(mTitleRes);
            }
            return builder.create();
        } else {
            // Sheet mode uses the plain dialog, which hosts the view from onCreateView with the
            // style set in onCreate.
            return super.onCreateDialog(savedInstanceState);
        }
    }

    public void setTitle(int titleRes) {
        mTitleRes = titleRes;
        // Before the view exists only the field is stored, and onCreateView applies it later.
        if (mSheet != null) {
            mSheet.setTitle(titleRes);
        }
    }

    public void setTitle(CharSequence title) {
        mTitleString = title;
        if (mSheet != null) {
            mSheet.setTitle(title);
        }
    }

    public void setContentAtOriginCallback(BottomSheetView.ContentAtOriginCallback callback) {
        // The callback is not stored, so it is lost if set before onCreateView or in dialog mode.
        if (mSheet != null) {
            mSheet.setContentAtOriginCallback(callback);
        }
    }

    protected View createContentView(LayoutInflater inflater, Bundle savedInstanceState) {
        return null;
    }
}
