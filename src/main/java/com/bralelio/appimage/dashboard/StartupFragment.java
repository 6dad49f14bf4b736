/*
 * Shows the first-run legal terms screen. Two text views are filled with the terms-of-use and
 * privacy texts from LegalTermsTexts, and their links are made tappable. Each choice goes to an
 * OnStartupListener, which is the host activity unless setListener replaces it. Accepting stores
 * the acceptance in Settings and enables analytics before the listener is told. After the first
 * layout pass, the app-name text is drawn into a bitmap, its visible pixels are recoloured in
 * vertical bands from a colour array resource, and an image view showing that bitmap takes the
 * text view's place.
 */
package com.bralelio.appimage.dashboard;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.utils.LegalTermsTexts;
import com.bralelio.appimage.utils.Settings;

/**
 * Fragment to show the startup screen where the user accepts the terms of use and privacy policy.
 */
public class StartupFragment extends DashboardFragment {
    public static final String TAG = StartupFragment.class.getName();

    private TextView mUseServiceMsg;
    private TextView mPrivacyPolicyMsg;

    /**
     * Set from the host activity in onAttach and cleared in onDetach; both click handlers only log
     * their event while it is null.
     */
    private OnStartupListener mStartupListener;

    private TextView mAppNameTextView;
    private ImageView mAppNameImageView;
    /**
     * One colour per vertical band of the app name, from left to right, loaded in onCreateView
     * from a resource array.
     */
    private int mAppNameColors[];

    public interface OnStartupListener {
        /**
         * Called when the user agrees to the terms.
         */
        void onTermsAccepted();

        /**
         * Called when the user doesn't want to accept the terms of service or privacy policy.
         */
        void onNotNow();
    }

    public static StartupFragment newInstance() {
        return new StartupFragment();
    }

    /**
     * Replaces the listener taken in onAttach; a later onAttach sets it back to the activity.
     */
    public void setListener(OnStartupListener listener) {
        mStartupListener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Make sure the parent Activity has implemented this callback interface.
        if (!(activity instanceof OnStartupListener)) {
            throw new IllegalArgumentException(activity.toString()
                    + " must implement OnStartupListener");
        }

        mStartupListener = (OnStartupListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.startup, container, false);

        Resources r = getResources();

        mAppNameTextView = (TextView) rootView.findViewById(R.id.app_name);
        mAppNameImageView = (ImageView) rootView.findViewById(R.id.app_name_iv);
        mAppNameColors = r.getIntArray(R.array.sketch_app_colors);

        mUseServiceMsg = (TextView) rootView.findViewById(R.id.use_of_service_msg);
        LegalTermsTexts.setTermsOfUseText(getActivity(), r, mUseServiceMsg);

        mPrivacyPolicyMsg = (TextView) rootView.findViewById(R.id.privacy_policy_msg);
        LegalTermsTexts.setPrivacyPolicyText(getActivity(), mPrivacyPolicyMsg);

        rootView.findViewById(R.id.startup_agree).setOnClickListener(mAgreeClickListener);

        // The not-now button is wired only if the inflated layout contains it, so a layout without
        // it still works.
        View v = rootView.findViewById(R.id.startup_not_now);
        if (v != null) {
            v.setOnClickListener(mNotNowClickListener);
        }

        // View widths are zero until the first layout, so recolouring waits for this callback. The
        // listener removes itself so it runs only once, and if the text view still has no size
        // then, the plain text stays shown.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateAppNameColors();
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.sendActivityStart("Startup");
        Analytics.sendEvent("welcome_legal_terms", "displayed");

        // Make these TextViews clickable
        mUseServiceMsg.setMovementMethod(LinkMovementMethod.getInstance());
        mPrivacyPolicyMsg.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Sets both texts again after view state is restored, so what LegalTermsTexts produces
        // replaces any restored text.
        LegalTermsTexts.setTermsOfUseText(getActivity(), getResources(), mUseServiceMsg);
        LegalTermsTexts.setPrivacyPolicyText(getActivity(), mPrivacyPolicyMsg);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener here means clicks arriving after detach only send analytics.
        mStartupListener = null;
    }

    private final View.OnClickListener mAgreeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Analytics.sendEvent("welcome_legal_terms", "start");
            // With no listener attached the click only logs the event, and nothing is stored.
            if (mStartupListener != null) {
                Activity activity = getActivity();
                Settings settings = Settings.getInstance();
                // Acceptance and the terms version are persisted and analytics is enabled before
                // onTermsAccepted, so the listener already sees the accepted state.
                settings.setBool("terms_accepted", true);
                settings.setLong("sync_terms_version", 4L);
                Analytics.enableAnalytics(activity.getApplicationContext());
                mStartupListener.onTermsAccepted();
            }
        }
    };

    private final View.OnClickListener mNotNowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Analytics.sendEvent("welcome_legal_terms", "not_now");
            if (mStartupListener != null) {
                mStartupListener.onNotNow();
            }
        }
    };

    /**
     * Sizes the image view to match the text view, renders the text into a bitmap and recolours
     * it. A zero width or height means layout has not sized the text yet, and then nothing
     * changes.
     */
    private void updateAppNameColors() {
        if (mAppNameTextView.getWidth() == 0 || mAppNameTextView.getHeight() == 0) {
            return;
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mAppNameImageView.getLayoutParams();
        params.width = mAppNameTextView.getWidth();
        params.height = mAppNameTextView.getHeight();
        mAppNameImageView.setLayoutParams(params);

        Bitmap bitmap = getBitmapFromView(mAppNameTextView);

        // Each band is subpixelWidth columns wide, so the bitmap must be wider than the colour
        // count for a band to be at least one column; otherwise the text bitmap is shown with its
        // drawn colours.
        if (bitmap != null && bitmap.getWidth() > mAppNameColors.length) {
            int subpixelWidth = bitmap.getWidth() / mAppNameColors.length;

            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();

            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            for (int j = 0; j < pixels.length; j++) {
                // Zero pixels are fully transparent and are left alone so the background stays
                // clear.
                if (pixels[j] == 0) continue;

                // Column j % width picks the band. Integer division leaves spare columns on the
                // right: width 100 with 3 colours gives bands of 33, so column 99 yields 3 and is
                // clamped to the last colour.
                int index = j % width / subpixelWidth;
                if (index >= mAppNameColors.length) index = mAppNameColors.length - 1;

                // Keeps the pixel's own alpha, so antialiased edges stay smooth, and takes only
                // the RGB from the band colour.
                int alpha = pixels[j] & 0xFF000000;
                pixels[j] = (mAppNameColors[index] & 0x00FFFFFF) | alpha;
            }

            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        }

        mAppNameImageView.setImageBitmap(bitmap);
        mAppNameImageView.setVisibility(View.VISIBLE);
        mAppNameTextView.setVisibility(View.GONE);
    }

    private Bitmap getBitmapFromView(View view) {
        // ARGB_8888 has an alpha channel, so the area the text does not paint stays at pixel value
        // 0, which updateAppNameColors skips.
        final Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        view.draw(canvas);
        return returnedBitmap;
    }
}
