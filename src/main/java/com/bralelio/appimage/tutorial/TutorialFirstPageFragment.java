/*
 * Renders a what's-new slide as a title plus a vertical list of styled text lines. newInstance
 * copies the page's title, title color and text lines into the fragment arguments, and
 * onCreateView rebuilds the views from those arguments alone. Each TextLine becomes one inflated
 * TextView with its own color, optional bullet prefix, typeface and optional sp size, added to the
 * body layout in list order.
 */
package com.bralelio.appimage.tutorial;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralelio.appimage.R;

import java.util.ArrayList;

/**
 * A subclass of {@link android.app.Fragment} that represents a page in Tutorial.
 */
public class TutorialFirstPageFragment extends Fragment {

    /**
     * Put in front of the resolved string of bulleted lines; other lines get no prefix.
     */
    private static final String BULLET_PREFIX_STRING = "\u2022 ";

    // The bundle keys
    private static final String KEY_TITLE_TEXT = "page_title_text";
    private static final String KEY_TITLE_TEXT_COLOR = "page_title_text_color";
    private static final String KEY_INTRO_TEXT_LINES = "page_intro_text_lines";

    public static TutorialFirstPageFragment newInstance(TutorialPage page) {
        TutorialFirstPageFragment pageFragment = new TutorialFirstPageFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TITLE_TEXT, page.getTitleText());
        args.putInt(KEY_TITLE_TEXT_COLOR, page.getTitleTextColorResId());
        // TextLine is Parcelable, so the list stays in the arguments when the framework recreates
        // the fragment. TutorialPage never hands out a null list here.
        args.putParcelableArrayList(KEY_INTRO_TEXT_LINES, page.getFirstPageTextLines());
        pageFragment.setArguments(args);
        return pageFragment;
    }

    /**
     * The framework recreates fragments through this constructor and restores the arguments
     * bundle, which is why all page data travels in the arguments.
     */
    public TutorialFirstPageFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial_first_page_fragment, container, false);

        Bundle args = getArguments();
        Resources resources = getResources();
        Activity activity = getActivity();

        // Set Header
        TextView headerView = (TextView) view.findViewById(R.id.tutorial_slide_title);
        headerView.setText(args.getString(KEY_TITLE_TEXT));  // TODO: Change this if we support themes
        // The page must supply a real color resource id, since ContextCompat resolves it against
        // the activity here.
        headerView.setTextColor(ContextCompat.getColor(activity, args.getInt(KEY_TITLE_TEXT_COLOR)));

        // Add the first page text lines
        LinearLayout bodyLayout = (LinearLayout) view.findViewById(R.id.tutorial_body_layout);
        ArrayList<TutorialPage.TextLine> textLines = args.getParcelableArrayList(KEY_INTRO_TEXT_LINES);
        // The list is null only if the arguments lack the key. An empty list adds no lines.
        if (textLines != null) {
            for (TutorialPage.TextLine textLine : textLines) {
                // Inflated with no parent, so the root's layout_ attributes are not applied, and
                // addView gives the line the body layout's default params.
                TextView bodyLine = (TextView) activity.getLayoutInflater().inflate(R.layout.tutorial_first_page_textview, null);

                // Set text color
                bodyLine.setTextColor(ContextCompat.getColor(activity, textLine.colorResourceId));

                // Set text and bullet if necessary
                if (textLine.bulleted) {
                    // The string is resolved first so the bullet can be put in front. The else
                    // branch lets setText load the resource itself.
                    bodyLine.setText(BULLET_PREFIX_STRING + resources.getString(textLine.resourceId));
                } else {
                    bodyLine.setText(textLine.resourceId);
                }
                // A null typeface with a style keeps the default family and applies only that
                // style.
                bodyLine.setTypeface(null, getTypeFace(textLine));

                // Setting Font Size
                if (textLine.size != 0) {
                    // Size 0 keeps the layout's text size. For example, 12 sets 12sp.
                    bodyLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, textLine.size);
                }

                bodyLayout.addView(bodyLine);
            }
        }
        return view;
    }

    /**
     * Both flags give BOLD_ITALIC, one flag gives BOLD or ITALIC, and neither gives NORMAL. The
     * combined case is tested first because either single test would also match it.
     */
    private int getTypeFace(TutorialPage.TextLine textLine) {
        return textLine.bold && textLine.italic ? Typeface.BOLD_ITALIC :
                textLine.bold ? Typeface.BOLD :
                textLine.italic ? Typeface.ITALIC : Typeface.NORMAL;
    }
}
