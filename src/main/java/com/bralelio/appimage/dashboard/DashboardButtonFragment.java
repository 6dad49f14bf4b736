/*
 * Builds and drives a dashboard overlay made of a bottom bar with four tab buttons and a floating
 * action button (FAB) that unfolds three creation buttons for a photo, an image and a blank
 * drawing. onCreateView inflates the layout, tags each tab with a ButtonData holding its icons and
 * label, wires shared click, long-click and touch listeners, and leaves the FAB folded. Clicks are
 * passed to an OnButtonClickedListener set by the host. The FAB toggles between fold and unfold
 * animations, while hideBottomBar and showBottomBar slide the bar and FAB off and back on screen.
 * Two AnimatorSet fields hold the running FAB and bar animations, so a new request ends the
 * previous one first and its end listener settles the views. Auth login state decides whether the
 * home and profile tabs show; it is re-read on start and after each auth end.
 */
package com.bralelio.appimage.dashboard;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bralelio.appimage.R;
import com.bralelio.appimage.login.Auth;
import com.bralelio.appimage.utils.ImageUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * setButtonsType, setButtonsFolded, hideBottomBar and showBottomBar check for views that exist
 * only after onCreateView. Before that they do nothing, except that setButtonsType stores the
 * requested type.
 */
public class DashboardButtonFragment extends Fragment {
    public static final String TAG = DashboardButtonFragment.class.getName();

    private static final long ANIMATION_LENGTH_MS = 250;
    private static final long ANIMATION_DELAY_MS = 50;
    /**
     * Rotation in degrees the FAB reaches when unfolded. Fold animates from here back to 0, and
     * the fold start listener snaps the FAB to this value first.
     */
    private static final float ANIMATION_FAB_ROTATION = 225f;

    /**
     * Fold or unfold animation currently running, or null when none is running; each end listener
     * clears it. Calling end() on it makes that listener apply the final state at once.
     */
    private AnimatorSet mAnimatorSet;
    /**
     * Hide or show bottom-bar animation currently running, or null; cleared in the end listeners
     * of animateHideBottomBar and animateShowBottomBar.
     */
    private AnimatorSet mBottomBarAnimatorSet;
    /**
     * Read in onCreateView; when false, unfold makes the photo button INVISIBLE rather than
     * VISIBLE, so it keeps its space in the layout but is not shown.
     */
    private boolean mCameraSupported;
    private boolean mAlbumSupported;
    private OnButtonClickedListener mListener;
    private View mPhotoButton;
    private View mImageButton;
    /**
     * Its visibility doubles as the folded/unfolded flag: VISIBLE means the creation buttons are
     * unfolded, INVISIBLE means folded.
     */
    private View mBlankButton;
    /**
     * Falls back to mFabPosition when the layout has no fab_button_internal view.
     */
    private View mFabButton;
    /**
     * Backdrop faded in on unfold; when the layout lacks one, a detached View is used instead so
     * the animators and visibility calls still have a target.
     */
    private View mBackground;
    /**
     * Optional view whose presence picks the visual mode. When it is present, it is faded out on
     * unfold. When it is absent, the FAB background is desaturated and the creation buttons move
     * in Z beneath the FAB.
     */
    private ImageView mFabBackgroundButton;
    private View mExploreButton;
    private View mLocalButton;
    private View mHomeButton;
    private View mProfileButton;

    private View mButtonContainer;
    private View mBottomBar;
    private View mBorder;

    /**
     * Because setButtonsType returns early when the type is unchanged, requesting HOME_SKETCH
     * before any other type has no effect.
     */
    private ButtonsType mButtonsType = ButtonsType.HOME_SKETCH;

    /**
     * True once the background has been translated onto the FAB centre. It is set up front when
     * there is no background button, so centering is skipped in that mode.
     */
    private boolean mBackgroundCentered;
    /**
     * Container of the FAB. Hide and show move it, and both fold animations measure the creation
     * buttons' travel distances from its position.
     */
    private View mFabPosition;
    /**
     * Extra horizontal offset added to the fold distances: the standard margin when there is no
     * background button, otherwise 0.
     */
    private int mElevationOffset = 0;
    /**
     * Resource flag. When false, only the selected tab shows its label, and the tabs get layout
     * transitions so the label animates in.
     */
    private boolean mAlwaysShowLabel;

    /**
     * One listener is shared by the seven click targets and dispatches by view identity. Clicks
     * are dropped while no listener is set, and the FAB uses its own listener instead.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mListener != null) {
                if (view == mPhotoButton) {
                    mListener.onNewPhotoClicked();
                } else if (view == mImageButton) {
                    mListener.onNewImageClicked();
                } else if (view == mBlankButton) {
                    mListener.onNewDrawingClicked();
                } else if (view == mHomeButton) {
                    mListener.onHomeClicked();
                } else if (view == mExploreButton) {
                    mListener.onExploreClicked();
                } else if (view == mLocalButton) {
                    mListener.onLocalClicked();
                } else if (view == mProfileButton) {
                    mListener.onProfileClicked();
                }
            }
        }
    };

    /**
     * Toggles the FAB.
     */
    private final View.OnClickListener mFabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Ends any running fold or unfold first so its end listener settles the visibilities;
            // mBlankButton then reflects the real state when the direction is chosen.
            if (mAnimatorSet != null) {
                mAnimatorSet.end();
            }
            if (mBlankButton.getVisibility() == View.VISIBLE) {
                animateFoldButtons(null);
                // The content description follows the action the next tap performs, and long-press
                // shows it as a toast.
                mFabButton.setContentDescription(getString(R.string.dashboard_fab));
            } else {
                animateUnfoldButtons();
                mFabButton.setContentDescription(getString(android.R.string.cancel));
            }
        }
    };

    /**
     * Touches land on the FAB, which sits over the background button, so the pressed state is
     * copied onto that button by hand.
     */
    private final View.OnTouchListener mFabTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                mFabBackgroundButton.setPressed(true);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                mFabBackgroundButton.setPressed(false);
            }
            // Returning false leaves the event unconsumed so click and long-click handling still
            // run.
            return false;
        }
    };

    /**
     * Long-pressing any wired button shows its content description as a short toast. Returning
     * true consumes the gesture so no click follows.
     */
    private final View.OnLongClickListener mLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            Toast.makeText(getActivity(), view.getContentDescription(), Toast.LENGTH_SHORT).show();
            return true;
        }
    };

    public static DashboardButtonFragment newInstance() {
        DashboardButtonFragment fragment = new DashboardButtonFragment();
        return fragment;
    }

    /**
     * Steps run in order: support flags, inflate, tab setup, colours, tab selection, then FAB
     * setup and the folded state. The tab and colour steps must come before updateButtons, which
     * reads them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Activity activity = getActivity();
        mCameraSupported = ImageUtils.isCaptureSupported(activity);
        mAlbumSupported = ImageUtils.isAlbumSupported(activity);

        // Drops any set left from an earlier view of this fragment.
        mAnimatorSet = null;
        final View root = inflater.inflate(R.layout.dashboard_buttons, container, false);

        // View heights are 0 until the first layout, so the offset is applied in a one-shot layout
        // callback. If the bar is not visible, the container is pushed down by the bar plus border
        // height, for example 56 + 2 = 58 px. The listener removes itself so it runs only once.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mBottomBar.getVisibility() != View.VISIBLE) {
                    mButtonContainer.setTranslationY(mBottomBar.getHeight() + mBorder.getHeight());
                }
                root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

        });

        mButtonContainer = root.findViewById(R.id.button_container);
        mBottomBar = root.findViewById(R.id.bottom_bar);
        mBorder = root.findViewById(R.id.border);

        // Each tab's ButtonData tag carries its image view, its active and normal drawables and
        // its label. setBottomBarSelected reads the tag back with getTag, so every tab must be
        // tagged before updateButtons runs.
        mHomeButton = root.findViewById(R.id.bb_home);
        ButtonData homeButtonData = new ButtonData();
        homeButtonData.imageView = (ImageView) root.findViewById(R.id.home_image);
        homeButtonData.selectedResId = R.drawable.ic_home_active;
        homeButtonData.normalResId = R.drawable.ic_home;
        homeButtonData.textView = (TextView) root.findViewById(R.id.home_text);
        mHomeButton.setTag(homeButtonData);
        mHomeButton.setOnClickListener(mClickListener);
        mHomeButton.setOnLongClickListener(mLongClickListener);

        mExploreButton = root.findViewById(R.id.explore);
        ButtonData exploreButtonData = new ButtonData();
        exploreButtonData.imageView = (ImageView) root.findViewById(R.id.explore_image);
        exploreButtonData.selectedResId = R.drawable.ic_globe_active;
        exploreButtonData.normalResId = R.drawable.ic_globe;
        exploreButtonData.textView = (TextView) root.findViewById(R.id.explore_text);
        mExploreButton.setTag(exploreButtonData);
        mExploreButton.setOnClickListener(mClickListener);
        mExploreButton.setOnLongClickListener(mLongClickListener);

        mLocalButton = root.findViewById(R.id.local);
        ButtonData localButtonData = new ButtonData();
        localButtonData.imageView = (ImageView) root.findViewById(R.id.local_image);
        localButtonData.selectedResId = R.drawable.ic_versions_active;
        localButtonData.normalResId = R.drawable.ic_versions_light;
        localButtonData.textView = (TextView) root.findViewById(R.id.local_text);
        mLocalButton.setTag(localButtonData);
        mLocalButton.setOnClickListener(mClickListener);
        mLocalButton.setOnLongClickListener(mLongClickListener);

        mProfileButton = root.findViewById(R.id.profile);
        ButtonData profileButtonData = new ButtonData();
        profileButtonData.imageView = (ImageView) root.findViewById(R.id.profile_image);
        profileButtonData.selectedResId = R.drawable.ic_profile_active;
        profileButtonData.normalResId = R.drawable.ic_profile;
        profileButtonData.textView = (TextView) root.findViewById(R.id.profile_text);
        mProfileButton.setTag(profileButtonData);
        mProfileButton.setOnClickListener(mClickListener);
        mProfileButton.setOnLongClickListener(mLongClickListener);

        mAlwaysShowLabel = getResources().getBoolean(R.bool.always_show_bottom_bar_text);
        // Each tab gets its own LayoutTransition instance from createTransition.
        if (!mAlwaysShowLabel) {
            ((ViewGroup) mLocalButton).setLayoutTransition(createTransition());
            ((ViewGroup) mHomeButton).setLayoutTransition(createTransition());
            ((ViewGroup) mExploreButton).setLayoutTransition(createTransition());
            ((ViewGroup) mProfileButton).setLayoutTransition(createTransition());
        }

        // Label colours must be set before updateButtons, which applies them through
        // setBottomBarSelected.
        mTextActiveColor = ContextCompat.getColor(activity, R.color.colorAccent);
        mTextNormalColor = ContextCompat.getColor(activity, R.color.bottom_bar_text_color);

        updateBottomBarButtonsVisibility(getActivity());
        // Runs before the FAB views below are looked up; updateButtons touches only tab, bar and
        // container views.
        updateButtons();

        mPhotoButton = root.findViewById(R.id.new_photo_button);
        mImageButton = root.findViewById(R.id.new_image_button);
        mBlankButton = root.findViewById(R.id.new_drawing_button);
        mFabButton = root.findViewById(R.id.fab_button_internal);
        mBackground = root.findViewById(R.id.background);
        mFabBackgroundButton = (ImageView) root.findViewById(R.id.fab_background_button);
        mFabPosition = root.findViewById(R.id.fab_button);

        // Fallbacks for layouts that lack these views
        if (mFabButton == null) {
            mFabButton = mFabPosition;
        }
        if (mBackground == null) {
            mBackground = new View(inflater.getContext());
        }

        mPhotoButton.setOnClickListener(mClickListener);
        mPhotoButton.setOnLongClickListener(mLongClickListener);
        mImageButton.setOnClickListener(mClickListener);
        mImageButton.setOnLongClickListener(mLongClickListener);
        mBlankButton.setOnClickListener(mClickListener);
        mBlankButton.setOnLongClickListener(mLongClickListener);
        mFabButton.setOnClickListener(mFabClickListener);
        mFabButton.setOnLongClickListener(mLongClickListener);

        // Reset for each new view so centerBackground measures again after a re-inflate.
        mBackgroundCentered = false;
        // The touch listener only forwards the pressed state, so it is added only when there is a
        // background button to receive it.
        if (mFabBackgroundButton != null) {
            mFabButton.setOnTouchListener(mFabTouchListener);
            mFabBackgroundButton.setOnClickListener(mFabClickListener);
            mFabBackgroundButton.setOnLongClickListener(mLongClickListener);
        } else {
            mBackgroundCentered = true;
            mElevationOffset = getResources().getDimensionPixelSize(R.dimen.standard_margin);
        }
        // Every new view starts folded.
        setButtonsFolded();
        return root;
    }

    /**
     * Login may have changed while the fragment was stopped, so tab visibility is re-read before
     * the listener is registered.
     */
    @Override
    public void onStart() {
        super.onStart();
        updateBottomBarButtonsVisibility(getActivity());
        Auth.addListener(mAuthListener);
    }

    /**
     * Unregistering here pairs with the registration in onStart, so auth callbacks arrive only
     * while started.
     */
    @Override
    public void onStop() {
        super.onStop();
        Auth.removeListener(mAuthListener);
    }


    /**
     * Chooses the selected tab: HOME_SKETCH selects local, GLOBAL selects explore, MY_FEED and
     * NONE select home, and PROFILE selects profile.
     */
    public enum ButtonsType {
        NONE,
        HOME_SKETCH,
        GLOBAL,
        MY_FEED,
        PROFILE
    }


    /**
     * Only onAuthEnd acts. The null check covers a callback arriving while the fragment is
     * detached from its activity.
     */
    private final Auth.AuthListener mAuthListener = new Auth.AuthListener() {

        @Override
        public void onAuthStart() {
        }

        @Override
        public void onAuthEnd() {
            Activity activity = getActivity();
            if (activity != null) {
                updateBottomBarButtonsVisibility(activity);
            }

        }
    };


    public void setOnButtonClickedListener(OnButtonClickedListener listener) {
        mListener = listener;
    }

    /**
     * The type is stored even before the view exists, so onCreateView's updateButtons picks it up.
     */
    public void setButtonsType(ButtonsType buttonsType) {
        if (buttonsType == mButtonsType) {
            return;
        }
        mButtonsType = buttonsType;
        if (mButtonContainer == null) {
            return;
        }
        // Ending the bar animation lets its end listener run now, so it cannot overwrite the state
        // set below.
        if (mBottomBarAnimatorSet != null) {
            mBottomBarAnimatorSet.end();
        }
        updateButtons();
        // updateButtons shows the bar, so the FAB and its background button are moved back to
        // their shown position to match.
        mFabPosition.setTranslationY(0);
        mFabPosition.setVisibility(View.VISIBLE);
        if (mFabBackgroundButton != null) {
            mFabBackgroundButton.setTranslationY(0);
            mFabBackgroundButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each case selects a tab, clears the container's slide offset and shows the bar and border.
     */
    private void updateButtons() {
        switch (mButtonsType) {
            case HOME_SKETCH:
                setBottomBarSelected(mLocalButton);
                mButtonContainer.setTranslationY(0);
                setBottomBarVisibility(View.VISIBLE);
                break;
            case GLOBAL:
                setBottomBarSelected(mExploreButton);
                mButtonContainer.setTranslationY(0);
                setBottomBarVisibility(View.VISIBLE);
                break;
            case MY_FEED:
                setBottomBarSelected(mHomeButton);
                mButtonContainer.setTranslationY(0);
                setBottomBarVisibility(View.VISIBLE);
                break;
            case PROFILE:
                setBottomBarSelected(mProfileButton);
                mButtonContainer.setTranslationY(0);
                setBottomBarVisibility(View.VISIBLE);
                break;
            case NONE:
                setBottomBarSelected(mHomeButton);
                mButtonContainer.setTranslationY(0);
                setBottomBarVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Bar and border always share one visibility. The layout callback and
     * hideBottomBar/showBottomBar test only mBottomBar's visibility.
     */
    private void setBottomBarVisibility(int visibility) {
        mBottomBar.setVisibility(visibility);
        mBorder.setVisibility(visibility);
    }

    /**
     * When logged out, home and profile are set to GONE so the remaining tabs take up the freed
     * space.
     */
    private void updateBottomBarButtonsVisibility(Activity activity) {
        if (!Auth.isLoggedIn(activity)) {
            mHomeButton.setVisibility(View.GONE);
            mProfileButton.setVisibility(View.GONE);
        } else {
            mHomeButton.setVisibility(View.VISIBLE);
            mProfileButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each creation button starts translated onto the FAB and animates to its laid-out position at
     * 0. For example, FAB left 300, offset 0 and photo left 100 give photoDist 200, so the photo
     * button starts 200 px to the right.
     */
    private void animateUnfoldButtons() {
        // Assumes everything is currently folded
        if (mBlankButton.getVisibility() == View.VISIBLE) {
            // Already in unfolded state
            return;
        }
        // Positions the backdrop on the FAB before it fades in.
        centerBackground();

        final float elevation = getResources().getDimension(R.dimen.fab_elevation);
        final float photoDist = mFabPosition.getLeft() + mElevationOffset - mPhotoButton.getLeft();
        final float imageDist = mFabPosition.getLeft() + mElevationOffset - mImageButton.getLeft();
        // The blank button sits above the FAB, so it travels vertically; the other two travel
        // horizontally.
        final float blankDist = mFabPosition.getTop() -  mBlankButton.getTop();

        final ArrayList<Animator> animators = new ArrayList<>();
        animators.add(ObjectAnimator.ofFloat(mPhotoButton, View.TRANSLATION_X, photoDist, 0));
        animators.add(ObjectAnimator.ofFloat(mImageButton, View.TRANSLATION_X, imageDist, 0));
        animators.add(ObjectAnimator.ofFloat(mBlankButton, View.TRANSLATION_Y, blankDist, 0));
        animators.add(ObjectAnimator.ofFloat(mFabButton, View.ROTATION, 0f, ANIMATION_FAB_ROTATION));
        animators.add(ObjectAnimator.ofFloat(mBackground, View.ALPHA, 0f, 1f));

        // Without a background button, desaturate the FAB and raise the buttons from below it
        if (mFabBackgroundButton != null) {
            animators.add(ObjectAnimator.ofFloat(mFabBackgroundButton, View.ALPHA, 1f, 0f));
        } else {
            // The same ColorMatrix is reused for each frame, with saturation going from 1 to 0,
            // and a new filter is built from it. invalidateSelf forces the drawable to redraw with
            // that filter.
            final Drawable bg = mFabButton.getBackground();
            final ColorMatrix m = new ColorMatrix();
            ValueAnimator satAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
            satAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    m.setSaturation((float) animator.getAnimatedValue());
                    bg.setColorFilter(new ColorMatrixColorFilter(m));
                    bg.invalidateSelf();
                }
            });
            animators.add(satAnimator);
            // Z from minus the FAB elevation up to 0 makes the buttons rise from beneath the FAB.
            animators.add(ObjectAnimator.ofFloat(mPhotoButton, View.TRANSLATION_Z, -elevation, 0f));
            animators.add(ObjectAnimator.ofFloat(mImageButton, View.TRANSLATION_Z, -elevation, 0f));
            animators.add(ObjectAnimator.ofFloat(mBlankButton, View.TRANSLATION_Z, -elevation, 0f));
        }

        final AnimatorSet set = new AnimatorSet();
        set.setDuration(ANIMATION_LENGTH_MS);
        set.setStartDelay(ANIMATION_DELAY_MS);
        set.playTogether(animators);
        // Start values are applied here rather than at construction, so after the 50 ms delay the
        // buttons appear on the FAB and not briefly at their resting spots.
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                mPhotoButton.setTranslationX(photoDist);
                mImageButton.setTranslationX(imageDist);
                mBlankButton.setTranslationY(blankDist);

                // Unsupported buttons still animate but stay INVISIBLE.
                mPhotoButton.setVisibility(mCameraSupported ? View.VISIBLE : View.INVISIBLE);
                mImageButton.setVisibility(mAlbumSupported ? View.VISIBLE : View.INVISIBLE);
                mBlankButton.setVisibility(View.VISIBLE);
                mFabButton.setRotation(0);
                mBackground.setVisibility(View.VISIBLE);
                mBackground.setAlpha(0f);

                if (mFabBackgroundButton != null) {
                    mFabBackgroundButton.setVisibility(View.VISIBLE);
                    mFabBackgroundButton.setAlpha(1f);
                }
            }

            // After unfolding, the background button is hidden and the set reference is cleared so
            // a later toggle sees no running animation.
            @Override
            public void onAnimationEnd(Animator animator) {
                if (mFabBackgroundButton != null) {
                    mFabBackgroundButton.setVisibility(View.INVISIBLE);
                }
                mBackground.setVisibility(View.VISIBLE);
                mBackground.setAlpha(1f);
                mFabButton.setAlpha(1f);
                mAnimatorSet = null;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        // Stored so that a FAB tap or hideBottomBar can end it early.
        mAnimatorSet = set;
        set.start();
    }

    /**
     * Reverse of animateUnfoldButtons. postRunnable runs after the end state is applied;
     * hideBottomBar uses it to chain the bar hide after the fold.
     */
    private void animateFoldButtons(final Runnable postRunnable) {
        // Assumes everything is currently unfolded
        if (mBlankButton.getVisibility() != View.VISIBLE) {
            // Already in folded state
            return;
        }
        // Distances use the same formulas as unfold, so the buttons end exactly where the next
        // unfold starts them.
        final float elevation = getResources().getDimension(R.dimen.fab_elevation);
        final float photoDist = mFabPosition.getLeft() + mElevationOffset - mPhotoButton.getLeft();
        final float imageDist = mFabPosition.getLeft() + mElevationOffset - mImageButton.getLeft();
        final float blankDist = mFabPosition.getTop() - mBlankButton.getTop();

        final ArrayList<Animator> animators = new ArrayList<>();
        animators.add(ObjectAnimator.ofFloat(mPhotoButton, View.TRANSLATION_X, 0f, photoDist));
        animators.add(ObjectAnimator.ofFloat(mImageButton, View.TRANSLATION_X, 0f, imageDist));
        animators.add(ObjectAnimator.ofFloat(mBlankButton, View.TRANSLATION_Y, 0f, blankDist));
        animators.add(ObjectAnimator.ofFloat(mFabButton, View.ROTATION, ANIMATION_FAB_ROTATION, 0f));
        animators.add(ObjectAnimator.ofFloat(mBackground, View.ALPHA, 1f, 0f));

        // Without a background button, restore the FAB's saturation and sink the buttons below it
        if (mFabBackgroundButton != null) {
            animators.add(ObjectAnimator.ofFloat(mFabBackgroundButton, View.ALPHA, 0f, 1f));
        } else {
            final Drawable bg = mFabButton.getBackground();
            final ColorMatrix m = new ColorMatrix();
            // Saturation goes back from 0 to 1 while folding.
            ValueAnimator satAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
            satAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    m.setSaturation((float) animator.getAnimatedValue());
                    bg.setColorFilter(new ColorMatrixColorFilter(m));
                    bg.invalidateSelf();
                }
            });
            animators.add(satAnimator);
            animators.add(ObjectAnimator.ofFloat(mPhotoButton, View.TRANSLATION_Z, 0f, -elevation));
            animators.add(ObjectAnimator.ofFloat(mImageButton, View.TRANSLATION_Z, 0f, -elevation));
            animators.add(ObjectAnimator.ofFloat(mBlankButton, View.TRANSLATION_Z, 0f, -elevation));
        }

        final AnimatorSet set = new AnimatorSet();
        set.setDuration(ANIMATION_LENGTH_MS);
        set.setStartDelay(ANIMATION_DELAY_MS);
        set.playTogether(animators);
        set.addListener(new Animator.AnimatorListener() {
            // Snaps to the unfolded pose so the animation starts from a consistent state even if
            // views were moved since the unfold.
            @Override
            public void onAnimationStart(Animator animator) {
                mPhotoButton.setTranslationX(0);
                mImageButton.setTranslationX(0);
                mBlankButton.setTranslationY(0);
                mFabButton.setRotation(ANIMATION_FAB_ROTATION);
                mBackground.setVisibility(View.VISIBLE);
                mBackground.setAlpha(1f);

                if (mFabBackgroundButton != null) {
                    mFabBackgroundButton.setAlpha(0f);
                    mFabBackgroundButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Setting mBlankButton INVISIBLE marks the folded state. The buttons keep their
                // fold translations until the next unfold's start listener resets them.
                mPhotoButton.setVisibility(View.INVISIBLE);
                mImageButton.setVisibility(View.INVISIBLE);
                mBlankButton.setVisibility(View.INVISIBLE);
                mBackground.setVisibility(View.INVISIBLE);
                mAnimatorSet = null;

                if (mFabBackgroundButton != null) {
                    mFabBackgroundButton.setVisibility(View.VISIBLE);
                    mFabBackgroundButton.setAlpha(1f);
                } else {
                    // The filter is removed entirely rather than left as a saturation-1 matrix.
                    mFabButton.getBackground().setColorFilter(null);
                    mFabButton.getBackground().invalidateSelf();
                }
                // Runs last, after visibility, alpha and filter are settled.
                if (postRunnable != null) {
                    postRunnable.run();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        mAnimatorSet = set;
        set.start();
    }

    /**
     * Applies the folded state immediately without animating. Translations are left as they are,
     * and the next unfold sets them in its start listener.
     */
    public void setButtonsFolded() {
        if (mButtonContainer == null) {
            return;
        }
        mPhotoButton.setVisibility(View.INVISIBLE);
        mImageButton.setVisibility(View.INVISIBLE);
        mBlankButton.setVisibility(View.INVISIBLE);
        mFabButton.setVisibility(View.VISIBLE);
        mFabButton.setContentDescription(getString(R.string.dashboard_fab));
        mFabButton.setAlpha(1f);
        mFabButton.setRotation(0f);
        mBackground.setVisibility(View.INVISIBLE);
        if (mFabBackgroundButton != null) {
            mFabBackgroundButton.setAlpha(1f);
            mFabBackgroundButton.setVisibility(View.VISIBLE);
        } else {
            mFabButton.getBackground().setColorFilter(null);
            mFabButton.getBackground().invalidateSelf();
        }
    }

    /**
     * Translates the backdrop so its centre matches the FAB centre in window coordinates. For
     * example, FAB centre (320, 900) and backdrop centre (180, 500) give a translation of (140,
     * 400). The flag makes this run once for each view.
     */
    private void centerBackground() {
        if (!mBackgroundCentered) {
            int[] location = new int[2];

            mFabPosition.getLocationInWindow(location);
            final float centerFabX = location[0] + mFabPosition.getWidth() / 2f;
            final float centerFabY = location[1] + mFabPosition.getHeight() / 2f;

            mBackground.getLocationInWindow(location);
            final float centerBackgroundX = location[0] + mBackground.getWidth() / 2f;
            final float centerBackgroundY = location[1] + mBackground.getHeight() / 2f;

            mBackground.setTranslationX(centerFabX - centerBackgroundX);
            mBackground.setTranslationY(centerFabY - centerBackgroundY);
            mBackgroundCentered = true;
        }
    }

    private View mSelected;
    private int mTextActiveColor;
    private int mTextNormalColor;

    /**
     * Sets the active icon, colour and label on the chosen tab and the normal ones on the others;
     * unknown views select no tab.
     */
    private void setBottomBarSelected(View bottomSelected) {
        for (View button : Arrays.asList(mLocalButton, mHomeButton, mExploreButton, mProfileButton)) {
            if (button == bottomSelected) {
                // Show the active image and label
                ButtonData data = (ButtonData) button.getTag();
                data.imageView.setImageResource(data.selectedResId);
                if (data.textView != null) {
                    data.textView.setTextColor(mTextActiveColor);
                    if (!mAlwaysShowLabel) {
                        data.textView.setVisibility(View.VISIBLE);
                        // A label that was GONE has width 0 until the next layout pass, so
                        // measuring is deferred in that case.
                        float desiredWidth = data.textView.getWidth();
                        if (desiredWidth > 0) {
                            // Shrink the label horizontally if it does not fit
                            desiredWidth = Layout.getDesiredWidth(data.textView.getText(), data.textView.getPaint());
                            float availableWidth = data.textView.getWidth();
                            if (availableWidth < desiredWidth) {
                                data.textView.setTextScaleX(availableWidth / desiredWidth);
                            }
                        } else {
                            // First use will have 0 for size, need to wait for it to load
                            // Textscale consistent with new visiblity won't be set until
                            // OnGlobalLayoutListener is triggered
                            final View textView = data.textView;
                            // mSelected is assigned at the end of this call, after the listener is
                            // registered, so by the time the callback fires it holds this button.
                            textView.getViewTreeObserver().addOnGlobalLayoutListener(
                                    new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    // Redo the selection now that the label has a width
                                    if (mSelected != null) {
                                        setBottomBarSelected(mSelected);
                                    }
                                    textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                            });
                        }
                    }
                }
            } else {
                // Show the normal image and hide the label
                ButtonData data = (ButtonData) button.getTag();
                // Non-selected tabs reset their scale to 1 so a later selection starts from
                // unscaled text.
                data.imageView.setImageResource(data.normalResId);
                if (data.textView != null) {
                    data.textView.setTextColor(mTextNormalColor);
                    if (!mAlwaysShowLabel) {
                        data.textView.setVisibility(View.GONE);
                        data.textView.setTextScaleX(1f);
                    }
                }
            }
        }
        // Remembered for the deferred re-selection above.
        mSelected = bottomSelected;
    }

    /**
     * The running bar animation is ended first so the visibility check sees its final state. The
     * call returns when the bar is already hidden.
     */
    public void hideBottomBar() {
        if (mBottomBarAnimatorSet != null) {
            mBottomBarAnimatorSet.end();
        }
        if (mBottomBar == null || mBottomBar.getVisibility() != View.VISIBLE) {
            return;
        }
        // Stop the FAB from moving
        if (mAnimatorSet != null) {
            // Ends any fold or unfold so the FAB is not moving while the bar slides.
            mAnimatorSet.end();
        }
        // When unfolded, the buttons are folded first and the bar hides only after the fold ends,
        // through the Runnable.
        if (mBlankButton.getVisibility() == View.VISIBLE) {
            mFabButton.setContentDescription(getString(R.string.dashboard_fab));
            animateFoldButtons(new Runnable() {
                public void run() {
                    animateHideBottomBar();
                }
            });
        } else {
            animateHideBottomBar();
        }
    }

    /**
     * Like hideBottomBar, it ends any bar animation before checking, and returns when the bar is
     * already visible.
     */
    public void showBottomBar() {
        if (mBottomBarAnimatorSet != null) {
            mBottomBarAnimatorSet.end();
        }
        if (mBottomBar == null || mBottomBar.getVisibility() == View.VISIBLE) {
            return;
        }
        animateShowBottomBar();
    }


    /**
     * Slides the container down by the bar plus border height and the FAB down by its own height,
     * for example 58 px and 72 px. The background button follows the FAB.
     */
    private void animateHideBottomBar() {
        final ArrayList<Animator> animators = new ArrayList<>();
        final float borderOffset = mBottomBar.getHeight() + mBorder.getHeight();
        final float blankDist = mFabPosition.getHeight();

        animators.add(ObjectAnimator.ofFloat(mButtonContainer, View.TRANSLATION_Y, 0f, borderOffset));
        animators.add(ObjectAnimator.ofFloat(mFabPosition, View.TRANSLATION_Y, 0f, blankDist));
        if (mFabBackgroundButton != null) {
            animators.add(ObjectAnimator.ofFloat(mFabBackgroundButton, View.TRANSLATION_Y, 0f, blankDist));
        }

        final AnimatorSet set = new AnimatorSet();
        set.setDuration(ANIMATION_LENGTH_MS);
        set.setStartDelay(ANIMATION_DELAY_MS);
        set.playTogether(animators);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // Snaps to the shown pose so the slide always starts from 0.
                mButtonContainer.setTranslationY(0f);
                setBottomBarVisibility(View.VISIBLE);
                mFabPosition.setTranslationY(0f);
                mFabPosition.setVisibility(View.VISIBLE);
                if (mFabBackgroundButton != null) {
                    mFabBackgroundButton.setTranslationY(0f);
                    mFabBackgroundButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The bar and FAB end up INVISIBLE, which is what showBottomBar checks through
                // mBottomBar.
                mBottomBarAnimatorSet = null;
                mButtonContainer.setTranslationY(borderOffset);
                setBottomBarVisibility(View.INVISIBLE);
                mFabPosition.setTranslationY(blankDist);
                mFabPosition.setVisibility(View.INVISIBLE);
                if (mFabBackgroundButton != null) {
                    mFabBackgroundButton.setTranslationY(blankDist);
                    mFabBackgroundButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        mBottomBarAnimatorSet = set;
        set.start();
    }

    /**
     * Reverse of animateHideBottomBar, using the same offsets measured at call time.
     */
    private void animateShowBottomBar() {
        final ArrayList<Animator> animators = new ArrayList<>();
        // Move button container
        final float borderOffset = mBottomBar.getHeight() + mBorder.getHeight();
        final float blankDist = mFabPosition.getHeight();

        animators.add(ObjectAnimator.ofFloat(mButtonContainer, View.TRANSLATION_Y, borderOffset, 0f));
        animators.add(ObjectAnimator.ofFloat(mFabPosition, View.TRANSLATION_Y, blankDist, 0f));
        if (mFabBackgroundButton != null) {
            animators.add(ObjectAnimator.ofFloat(mFabBackgroundButton, View.TRANSLATION_Y, blankDist, 0f));
        }

        final AnimatorSet set = new AnimatorSet();
        set.setDuration(ANIMATION_LENGTH_MS);
        set.setStartDelay(ANIMATION_DELAY_MS);
        set.playTogether(animators);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // Snaps to the hidden offsets so the slide starts off screen whatever translations
                // were left before.
                mButtonContainer.setTranslationY(borderOffset);
                setBottomBarVisibility(View.VISIBLE);
                mFabPosition.setTranslationY(blankDist);
                mFabPosition.setVisibility(View.VISIBLE);
                if (mFabBackgroundButton != null) {
                    mFabBackgroundButton.setTranslationY(blankDist);
                    mFabBackgroundButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mBottomBarAnimatorSet = null;
                mButtonContainer.setTranslationY(0);
                setBottomBarVisibility(View.VISIBLE);
                mFabPosition.setTranslationY(0);
                mFabPosition.setVisibility(View.VISIBLE);
                if (mFabBackgroundButton != null) {
                    mFabBackgroundButton.setTranslationY(0);
                    mFabBackgroundButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        mBottomBarAnimatorSet = set;
        set.start();
    }

    /**
     * Builds the tab label transition. Disappearing is disabled so a label set GONE vanishes at
     * once. Appearing fades alpha from 0 to 1 over 280 ms, change-disappearing takes 100 ms, and
     * other types take 140 ms, all with no start delay.
     */
    private LayoutTransition createTransition() {
        LayoutTransition transition = new LayoutTransition();
        transition.disableTransitionType(LayoutTransition.DISAPPEARING);
        transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
        transition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
        transition.setStartDelay(LayoutTransition.APPEARING, 0);
        transition.setDuration(140);
        transition.setDuration(LayoutTransition.CHANGE_DISAPPEARING, 100);
        transition.setDuration(LayoutTransition.APPEARING, 280);
        transition.setAnimator(LayoutTransition.APPEARING,
                ObjectAnimator.ofFloat(null, "alpha", 0, 1));
        return transition;
    }



    /**
     * Per-tab data stored as the tab view's tag. textView may be null, and setBottomBarSelected
     * checks for that.
     */
    private static class ButtonData {
        int selectedResId;
        int normalResId;
        ImageView imageView;
        TextView textView;
    }


    /**
     * One callback for each creation button and tab. The FAB itself has no callback; it only
     * toggles the fold.
     */
    public interface OnButtonClickedListener {
        void onNewPhotoClicked();

        void onNewImageClicked();

        void onNewDrawingClicked();

        void onHomeClicked();

        void onExploreClicked();

        void onLocalClicked();

        void onProfileClicked();
    }

}
