/*
 * Renders a standard tutorial slide with a title, a body text and an image. newInstance copies the
 * page's image, texts, color ids and style into the arguments, and onCreateView rebuilds the views
 * from them alone, so the fragment can be recreated from its arguments. Pages of COLLAB style also
 * get a fixed image height.
 */
package com.bralelio.appimage.tutorial;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralelio.appimage.R;

/**
 * A subclass of {@link android.app.Fragment} that represents a page in Tutorial.
 */
public class TutorialPageFragment extends Fragment {

    // The bundle keys
    private static final String KEY_IMAGE_RESID = "page_image_resid";
    private static final String KEY_TITLE_TEXT = "page_title_text";
    private static final String KEY_TEXT = "page_text";
    private static final String KEY_TITLE_TEXT_COLOR = "page_title_text_color";
    private static final String KEY_SECONDARY_TEXT_COLOR = "page_secondary_text_color";
    private static final String KEY_PAGE_STYLE = "page_style";

    public static TutorialPageFragment newInstance(TutorialPage page) {
        TutorialPageFragment pageFragment = new TutorialPageFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_IMAGE_RESID, page.getImage());
        args.putString(KEY_TITLE_TEXT, page.getTitleText());
        args.putString(KEY_TEXT, page.getText());
        args.putInt(KEY_TITLE_TEXT_COLOR, page.getTitleTextColorResId());
        args.putInt(KEY_SECONDARY_TEXT_COLOR, page.getSecondaryTextColorResId());
        // PageStyle is an enum, so it is stored as a Serializable and cast back in onCreateView.
        args.putSerializable(KEY_PAGE_STYLE, page.getPageStyle());

        pageFragment.setArguments(args);
        return pageFragment;
    }

    /**
     * The framework calls this constructor when it recreates the fragment and then restores the
     * arguments, so nothing may be passed through constructor parameters.
     */
    public TutorialPageFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();

        View view = inflater.inflate(R.layout.tutorial_fragment, container, false);
        TextView titleView = (TextView) view.findViewById(R.id.tutorial_slide_title);
        titleView.setText(args.getString(KEY_TITLE_TEXT)); // TODO: Change this if we support themes
        // Both color ids must name color resources, since getColor resolves them while the view is
        // created.
        titleView.setTextColor(getResources().getColor(args.getInt(KEY_TITLE_TEXT_COLOR)));

        TextView textView = (TextView) view.findViewById(R.id.tutorial_slide_info);
        textView.setText(args.getString(KEY_TEXT)); // TODO: Change this if we support themes
        textView.setTextColor(getResources().getColor(args.getInt(KEY_SECONDARY_TEXT_COLOR)));

        ImageView imageView = (ImageView) view.findViewById(R.id.tutorial_slide_image);
        // The page supplies a drawable resource id for the slide image.
        imageView.setImageResource(args.getInt(KEY_IMAGE_RESID));

        // Additional adjustment for collab
        TutorialPage.PageStyle pageStyle = (TutorialPage.PageStyle) args.getSerializable(KEY_PAGE_STYLE);
        if (pageStyle == TutorialPage.PageStyle.COLLAB) {
            // The view has not been laid out yet, so changing the params in place is enough for
            // the first layout to use this height.
            imageView.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.tutorial_collab_image_height);
        }

        return view;
    }
}
