/*
 * Shows a stored client action as a dialog. The view is inflated empty, and the action is loaded
 * by id on a background thread and marked as viewed. Its title, message, optional image and action
 * buttons are then filled in. Each button runs its user action and closes the dialog, and every
 * button press or cancel is sent to analytics tagged with the action's type and id, which the
 * loader, click handling and onCancel share through mCaId and mCaType.
 */
package com.bralelio.appimage.clientactions;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralelio.appimage.R;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.utils.HttpApiRequest;
import com.bralelio.appimage.utils.ImageLoader;
import com.bralelio.appimage.utils.InvalidTokenError;
import com.bralelio.appimage.utils.SketchFuture;
import com.bralelio.appimage.utils.StorageApiRequest;
import com.bralelio.appimage.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ClientActionDialog extends DialogFragment {

    private static final String KEY_CLIENT_ACTION_ID = "client_action_id";
    public static final String TAG_PREFIX = ClientActionDialog.class.getSimpleName() + "_";

    private TextView mTitle;
    private TextView mMessage;
    private ImageView mImage;
    private RelativeLayout mActionsContainer;
    /**
     * Buttons in creation order; each button's layout rules refer to the id of the one before it,
     * and the first button's height is the reference for the stacking check.
     */
    private ArrayList<Button> mButtons = new ArrayList<>();
    private String mCaId;
    /**
     * Stays "not set" until the background load finds the action, so a cancel before loading
     * finishes reports that value.
     */
    private String mCaType = "not set";

    public static ClientActionDialog newInstance(String caId) {
        ClientActionDialog fragment = new ClientActionDialog();
        Bundle args = new Bundle();
        args.putString(KEY_CLIENT_ACTION_ID, caId);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.client_action_dialog, null);
        mTitle = (TextView) view.findViewById(R.id.ca_dialog_title);
        mMessage = (TextView) view.findViewById(R.id.ca_dialog_message);
        mImage = (ImageView) view.findViewById(R.id.ca_dialog_image);
        mActionsContainer = (RelativeLayout) view.findViewById(R.id.user_action_container);

        // An empty or missing id skips loading, leaving the dialog with empty text and no buttons.
        mCaId = getArguments().getString(KEY_CLIENT_ACTION_ID);
        if (!TextUtils.isEmpty(mCaId)) {
            final Activity activity = getActivity();
            SketchFuture<ClientAction> future = new SketchFuture<>(() -> {
                ClientAction ca = ClientActions.get(activity, mCaId);
                if (ca != null) {
                    // The action is marked viewed as soon as it is read, before it is shown.
                    ClientActions.setViewed(activity, mCaId);
                    mCaType = ca.type.getName();
                }
                return ca;
            });
            future.then(caResult -> setViewContent(caResult));
            // Runs on the shared thread pool so the lookup stays off the main thread.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(future);
        }
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The layout has its own title view, so the window title bar is removed.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Analytics.sendCAEvent(mCaType, mCaId, "CANCEL DIALOG", "");
    }

    private void setViewContent(ClientAction ca) {
        // The load may finish after the fragment was detached, or for an id with no stored action;
        // in either case no view is touched.
        if (!isAdded() || ca == null) {
            return;
        }

        mTitle.setText(ca.title);
        mMessage.setText(ca.message);
        if (StringUtils.isNotEmpty(ca.imageUri)) {
            ImageLoader loader = ImageLoader.builder(getActivity()).build();
            // The image view becomes visible only when a bitmap actually arrives.
            loader.load(ca.imageUri, Uri.parse(ca.imageUri), bitmap -> {
                if (bitmap != null) {
                    mImage.setImageBitmap(bitmap);
                    mImage.setVisibility(View.VISIBLE);
                }
            });
        }

        setButtons(ca.actions);
    }

    private void setButtons(List<ClientAction.UserAction> actionList) {
        int count = actionList != null ? actionList.size() : 0;
        if (count <= 0) {
            return;
        }

        // Each button carries its UserAction as the view tag. Any button, including a CLOSE action
        // that has no case in performUserAction, closes the dialog after its action.
        View.OnClickListener clickListener = (View view) -> {
            performUserAction((ClientAction.UserAction) view.getTag());
            dismiss();
        };

        for (int i = 0; i < count; i++) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            Button button = new AppCompatButton(getActivity(), null,
                    android.R.attr.borderlessButtonStyle);
            // A generated id is needed so the BELOW and START_OF rules of later buttons can point
            // at this one.
            button.setId(View.generateViewId());
            button.setText(actionList.get(i).label);
            button.setTag(actionList.get(i));
            button.setOnClickListener(clickListener);
            button.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorAccent));
            // Before Lollipop the buttons are stacked, each under the previous one and aligned to
            // the end. From Lollipop on they form a row running from the end toward the start:
            // with three buttons, the first sits at the end edge and the third is furthest from
            // it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                button.setAllCaps(true);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                if (i > 0) {
                    layoutParams.addRule(RelativeLayout.BELOW, mButtons.get(i - 1).getId());
                }
            } else {
                if (i == 0) {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                } else {
                    layoutParams.addRule(RelativeLayout.START_OF, mButtons.get(i - 1).getId());
                }
            }
            button.setLayoutParams(layoutParams);
            mButtons.add(button);
            mActionsContainer.addView(button);
            // Each button is checked once after its first layout pass, and the listener is then
            // removed so the rules are not rewritten on every later pass.
            button.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            //Ensure that we don't cut off buttons on the right side with long text in one of them
                            // by stacking the buttons vertically if the width of this button is zero
                            // or if its height differs from the height of the first button.
                            if (button.getWidth() == 0
                                    || button.getHeight() != mButtons.get(0).getHeight()) {
                                // Restacking starts at index 1 because the first button already
                                // holds ALIGN_PARENT_END; every later button drops its START_OF
                                // rule and goes below its predecessor.
                                for (int i = 1; i < mButtons.size(); i++) {
                                    Button b = mButtons.get(i);
                                    RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) b
                                            .getLayoutParams();
                                    l.removeRule(RelativeLayout.START_OF);
                                    l.addRule(RelativeLayout.BELOW, mButtons.get(i - 1).getId());
                                    l.addRule(RelativeLayout.ALIGN_PARENT_END);
                                    b.setLayoutParams(l);
                                }
                            }
                            button.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
        }
    }

    private void performUserAction(ClientAction.UserAction action) {
        if (action == null) {
            return;
        }

        // The event is sent before the action runs, so it is recorded even if starting the intent
        // or the request fails.
        Analytics.sendCAEvent(mCaType, mCaId, action.type.toString(), action.label);
        switch (action.type) {
            case INTENT:
                // For INTENT the data must be an Intent and for API_CALL a String, otherwise the
                // cast throws ClassCastException.
                startActivity((Intent) action.data);
                break;
            case API_CALL:
                Runnable runnable = () -> {
                    // POSTs with the current sync token; a non-success status is only logged, and
                    // no result is reported back to the dialog.
                    StorageApiRequest request = new StorageApiRequest(HttpApiRequest.Method.POST,
                            (String) action.data, SyncSettingsHelper.getToken());
                    try {
                        HttpApiRequest.Response response = request.execute();
                        if (!response.isSuccess()) {
                            Log.e("Sketch", "Unexpected response status = " + response.status);
                        }
                    } catch (IOException e) {
                        Log.e("Sketch", "Failed api call request", e);
                        Analytics.sendException(e);
                    } catch (InvalidTokenError e) {
                        // The stored token is cleared when the request reports it as invalid.
                        SyncSettingsHelper.clearToken();
                        Log.e("Sketch", "Failed api call request", e);
                    }
                };
                AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
                break;
        }
    }
}
