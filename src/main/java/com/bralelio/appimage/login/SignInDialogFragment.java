/*
 * Inflates the sign-in screen as an embedded fragment and forwards taps on the two login buttons
 * and the underlined migrate text to a SignInListener set by the host. No listener is attached at
 * creation, so taps before setListener are dropped. The host must set the listener again after
 * recreation because the field is not saved.
 */
package com.bralelio.appimage.login;

import android.app.Fragment;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralelio.appimage.R;

public class SignInDialogFragment extends Fragment {

  /**
   * The class name serves as the tag the host uses with findFragmentByTag.
   */
  public static final String TAG = SignInDialogFragment.class.getName();

  /**
   * Null until setListener is called; each click handler checks for null before forwarding.
   */
  private SignInListener mSignInListener;

  public static SignInDialogFragment newInstance() {
    SignInDialogFragment dialog = new SignInDialogFragment();
    return dialog;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View rootView = inflater.inflate(R.layout.sign_in, container, false);

    rootView.findViewById(R.id.google_login).setOnClickListener(mGoogleLoginClickListener);
    rootView.findViewById(R.id.facebook_login).setOnClickListener(mFacebookLoginClickListener);

    TextView sneiTextView = (TextView) rootView.findViewById(R.id.sign_in_migrate_snei);
    sneiTextView.setOnClickListener(mSneiClickListener);
    // The underline flag is ORed in so the view's existing paint flags are kept.
    sneiTextView.setPaintFlags(sneiTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

    return rootView;
  }

  private final View.OnClickListener mSneiClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      if (mSignInListener != null) {
        mSignInListener.onSneiLoginSelected();
      }
    }
  };

  private final View.OnClickListener mGoogleLoginClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      if (mSignInListener != null) {
        mSignInListener.onGoogleLoginSelected();
      }
    }
  };

  private final View.OnClickListener mFacebookLoginClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      if (mSignInListener != null) {
        mSignInListener.onFacebookLoginSelected();
      }
    }
  };

  public void setListener(SignInListener signInListener) {
    mSignInListener = signInListener;
  }

  /**
   * Each method corresponds to one tappable view wired in onCreateView.
   */
  public interface SignInListener {
    void onGoogleLoginSelected();
    void onFacebookLoginSelected();
    void onSneiLoginSelected();
  }
}
