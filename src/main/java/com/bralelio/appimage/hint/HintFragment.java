/*
 * Shows a dismissible hint card whose title, message, icon and action label are resource ids
 * packed into the arguments by newInstance. Taps on the card, its action button and its close icon
 * are reported to a HintActionListener set by the host; with none set they do nothing. The host
 * also sets a top margin before the view is created, and that margin positions the card in its
 * FrameLayout parent. The margin survives recreation through saved state, but the listener does
 * not and must be set again.
 */
package com.bralelio.appimage.hint;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralelio.appimage.R;

public class HintFragment extends Fragment {

    public interface HintActionListener{
        public void onHintClose();
        public void onHintAction();
        public void onHintClicked();
    }

    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_ICON = "icon";
    private static final String KEY_ACTION = "action";
    private static final String KEY_TOP_POSITION = "top_position";

    /**
     * 0 means "not set by the host"; it must be set before onCreateView to take effect.
     */
    private int mTopMargin;
    /**
     * Held only in memory, never saved or put in the arguments.
     */
    private HintActionListener mActionListener;

    private final View.OnClickListener mOnCloseClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            if(mActionListener != null){
                mActionListener.onHintClose();
            }
        }
    };

    private final View.OnClickListener mOnHintClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            if(mActionListener != null){
                mActionListener.onHintClicked();
            }
        }
    };

    private final View.OnClickListener mOnActionClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            if(mActionListener != null){
                mActionListener.onHintAction();
            }
        }
    };


    public void setHintActionListener(final HintActionListener listener){
        mActionListener = listener;
    }

    public void setTopMargin(int topMargin){
        this.mTopMargin = topMargin;
    }

    /**
     * onCreateView reads these arguments, so the fragment has to be created through this factory
     * with all four ids valid.
     */
    public static HintFragment newInstance(final int titleResId, final int messageRes, final int iconRes, final int actionRes){
        final HintFragment hintFragment = new HintFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_TITLE, titleResId);
        args.putInt(KEY_MESSAGE, messageRes);
        args.putInt(KEY_ICON, iconRes);
        args.putInt(KEY_ACTION, actionRes);
        hintFragment.setArguments(args);
        return hintFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        final Bundle arguments = getArguments();
        final int titleRes = arguments.getInt(KEY_TITLE);
        final int messageRes = arguments.getInt(KEY_MESSAGE);
        final int iconRes = arguments.getInt(KEY_ICON);
        final int actionRes = arguments.getInt(KEY_ACTION);
        // The saved margin is used only if the host hasn't set one; saved 120 with no setTopMargin
        // gives 120, but setTopMargin(80) keeps 80.
        if(savedInstanceState != null && mTopMargin == 0){
            mTopMargin = savedInstanceState.getInt(KEY_TOP_POSITION);
        }
        final View view = inflater.inflate(R.layout.hint_fragment, container, false);
        // The cast requires the container to produce FrameLayout.LayoutParams, and a null
        // container leaves no params to cast.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        lp.topMargin = mTopMargin;
        view.setLayoutParams(lp);
        // A tap anywhere on the card reports onHintClicked, except on the action and close views,
        // which have their own listeners.
        view.setOnClickListener(mOnHintClickListener);
        final TextView titleView = (TextView) view.findViewById(R.id.hint_title);
        titleView.setText(titleRes);
        final TextView messageView = (TextView) view.findViewById(R.id.hint_text);
        messageView.setText(messageRes);
        final ImageView iconView = (ImageView) view.findViewById(R.id.hint_icon);
        iconView.setImageResource(iconRes);
        final Button actionView = (Button) view.findViewById(R.id.hint_action);
        actionView.setText(actionRes);
        actionView.setOnClickListener(mOnActionClickListener);
        final ImageView closeBtn = (ImageView) view.findViewById(R.id.hint_close);
        closeBtn.setOnClickListener(mOnCloseClickListener);
        return view;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState){
        // Stores the current margin so a recreated fragment comes back at the same height.
        outState.putInt(KEY_TOP_POSITION, mTopMargin);
        super.onSaveInstanceState(outState);
    }
}
