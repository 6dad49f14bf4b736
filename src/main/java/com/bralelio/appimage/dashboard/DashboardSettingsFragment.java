/*
 * Builds the dashboard settings screen from a preference XML and keeps its rows in step with
 * shared state: sync and network choice, the signed-in account, the subscription, the notification
 * toggles and the about and legal entries. onCreate looks up the rows and registers this fragment
 * as click and change listener, as a Settings listener and as a UserInfo observer, and onDestroy
 * undoes the last two registrations. The update methods redraw rows from SyncSettingsHelper, Auth,
 * UserInfo and SubscriptionInfo. They run from onResume, onActivityCreated, login callbacks and
 * onSettingsChanged. Toggle changes are written through Settings and reported to Analytics. The
 * about dialog and the hidden input dialog are tracked in fields so that whichever was open is
 * reopened after the fragment is recreated.
 */
package com.bralelio.appimage.dashboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.telephony.TelephonyManager;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bralelio.appimage.LegalTermsDialog;
import com.bralelio.appimage.R;
import com.bralelio.appimage.SketchApplication;
import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.content.ShowContentDispatcherActivity;
import com.bralelio.appimage.login.AccountType;
import com.bralelio.appimage.login.ActivityWrapper;
import com.bralelio.appimage.login.Auth;
import com.bralelio.appimage.login.Result;
import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.notifications.StickerNotificationService;
import com.bralelio.appimage.profile.ProfileActivity;
import com.bralelio.appimage.storage.StorageService;
import com.bralelio.appimage.subscription.SubscriptionFeaturesActivity;
import com.bralelio.appimage.subscription.SubscriptionInfo;
import com.bralelio.appimage.subscription.SubscriptionRefreshDialog;
import com.bralelio.appimage.utils.Settings;
import com.bralelio.appimage.utils.StringUtils;
import com.bralelio.appimage.utils.UserInfo;

import java.util.Observer;

/**
 * Acts as its own listener for row clicks, row value changes and Settings changes, so every row
 * dispatches by its key to the methods below.
 */
public class DashboardSettingsFragment extends PreferenceFragment implements
        Preference.OnPreferenceClickListener, Settings.Listener,
        Preference.OnPreferenceChangeListener {

    /**
     * Saved-state flags recording which dialog was open; onSaveInstanceState writes at most one of
     * them, and the about dialog wins when both fields are set.
     */
    private static final String ABOUT_DIALOG_KEY = "sketch:settings:about_dialog";
    private static final String HIDDEN_DIALOG_KEY = "sketch:settings:hidden_dialog";

    /**
     * Each key must match a key in dashboard_settings_preferences, because onCreate finds every
     * row by it and the click and change handlers dispatch on it.
     */
    private static final String PREF_SYNC_NETWORK = "sync_network";
    private static final String PREF_ABOUT = "about";
    private static final String PREF_TERMS_AND_CONDITIONS = "about_terms";
    private static final String PREF_OPEN_SOURCE = "about_open_source";

    private static final String PREF_STICKER_NOTIFICATIONS_STATE = "sticker_notifications_state";
    private static final String PREF_COLLABORATION_NOTIFICATIONS_STATE = "collaboration_notifications_state";
    private static final String PREF_FEED_FOLLOW_NOTIFICATIONS_STATE = "feed_follow_notifications_state";
    private static final String PREF_FEED_LIKE_NOTIFICATIONS_STATE = "feed_like_notifications_state";
    private static final String PREF_FEED_COMMENT_NOTIFICATIONS_STATE = "feed_comment_notifications_state";
    private static final String PREF_FEED_MENTIONS_NOTIFICATIONS_STATE = "feed_mentions_notifications_state";
    private static final String PREF_ACCOUNT_USER_NAME = "account_user_name";
    private static final String PREF_CLOUD_CONNECTED = "cloud_connected";
    private static final String PREF_SUBSCRIPTION_TITLE = "subscription_title";
    private static final String PREF_SUBSCRIPTION_MANAGEMENT = "subscription_management";

    private static final String CATEGORY_NETWORK = "network_category";

    /**
     * Message code posted to mHandler when the about image is pressed; if it is delivered after
     * 5000 ms, the hidden input dialog opens.
     */
    private static final int SHOW_HIDDEN_CATEGORIES_DIALOG = 17;

    /**
     * Request code for the subscription management screen; onActivityResult uses it to keep that
     * result apart from the ones forwarded to Auth.
     */
    private static final int REQUEST_CODE_MANAGE_SUBSCRIPTION = 24797;

    /**
     * Non-null only while the matching dialog exists: each is cleared by its dismiss listener, and
     * onSaveInstanceState and onDestroy test these fields.
     */
    private Dialog mAboutDialog;
    private Preference mNetworkPref;
    private Dialog mHiddenDialog;
    private Preference mAccountNamePref;
    private SwitchPreference mCloudConnectedPref;
    private Preference mSubscTitlePref;
    private Preference mSubscrMngmtPref;

    public static DashboardSettingsFragment newInstance() {
        return new DashboardSettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The rows must be inflated before any findPreference call below, or those lookups return
        // null.
        addPreferencesFromResource(R.xml.dashboard_settings_preferences);

        mCloudConnectedPref = (SwitchPreference)findPreference(PREF_CLOUD_CONNECTED);
        mCloudConnectedPref.setOnPreferenceChangeListener(this);

        mNetworkPref = findPreference(PREF_SYNC_NETWORK);
        mNetworkPref.setOnPreferenceClickListener(this);

        mAccountNamePref = findPreference(PREF_ACCOUNT_USER_NAME);
        mAccountNamePref.setOnPreferenceClickListener(this);

        mSubscTitlePref = findPreference(PREF_SUBSCRIPTION_TITLE);
        mSubscTitlePref.setOnPreferenceClickListener(this);
        mSubscrMngmtPref = findPreference(PREF_SUBSCRIPTION_MANAGEMENT);
        mSubscrMngmtPref.setOnPreferenceClickListener(this);

        findPreference(PREF_COLLABORATION_NOTIFICATIONS_STATE).setOnPreferenceChangeListener(this);
        findPreference(PREF_FEED_FOLLOW_NOTIFICATIONS_STATE).setOnPreferenceChangeListener(this);
        findPreference(PREF_FEED_LIKE_NOTIFICATIONS_STATE).setOnPreferenceChangeListener(this);
        findPreference(PREF_FEED_COMMENT_NOTIFICATIONS_STATE).setOnPreferenceChangeListener(this);
        findPreference(PREF_FEED_MENTIONS_NOTIFICATIONS_STATE).setOnPreferenceChangeListener(this);
        findPreference(PREF_STICKER_NOTIFICATIONS_STATE).setOnPreferenceChangeListener(this);

        findPreference(PREF_ABOUT).setOnPreferenceClickListener(this);
        findPreference(PREF_OPEN_SOURCE).setOnPreferenceClickListener(this);
        findPreference(PREF_TERMS_AND_CONDITIONS).setOnPreferenceClickListener(this);

        // mUserObserver is already set here because field initializers run before onCreate; both
        // registrations are removed in onDestroy.
        Settings.getInstance().registerListener(this);
        UserInfo.getInstance().addObserver(mUserObserver);
    }

    /**
     * Kept in a field so the same instance given to addObserver can later be removed with
     * deleteObserver.
     */
    private final Observer mUserObserver = (o, arg) -> updateAccountName();

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialogs from outliving the fragment; any saved-state flags
        // were already written earlier in onSaveInstanceState.
        if (mAboutDialog != null) {
            mAboutDialog.dismiss();
        }
        if (mHiddenDialog != null) {
            mHiddenDialog.dismiss();
        }
        Settings.getInstance().unregisterListener(this);
        UserInfo.getInstance().deleteObserver(mUserObserver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the sync state each time the screen becomes visible, in addition to the
        // Settings callbacks.
        updateSyncNetworkText();
        updateConnectedText();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        PreferenceScreen prefScreen = getPreferenceScreen();

        final TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means the device has no telephony radio, so the mobile-versus-wifi row
        // is removed. If SyncSettingsHelper already reports wifi-only, that choice is written
        // explicitly to the wifi_only setting.
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ) {    // Check if we have telephony capability
            if (SyncSettingsHelper.isWifiOnly()) {
                Settings.getInstance().setBool("wifi_only", true);
            }

            PreferenceGroup category = (PreferenceGroup)prefScreen.findPreference(CATEGORY_NETWORK);
            category.removePreference(mNetworkPref);
        }

        final Activity activity = getActivity();
        // Without Auth support the whole network category is removed. mNetworkPref still refers to
        // its row, so the update methods keep writing to a row that is no longer shown. With Auth
        // support, a refresh is requested for a signed-in user.
        if (!Auth.isSupported(activity)) {
            Preference category = prefScreen.findPreference(CATEGORY_NETWORK);
            prefScreen.removePreference(category);
        } else {
            if (Auth.isLoggedIn(activity)) {
                SubscriptionInfo.refreshSubscription();
            }
        }
        updateAccountName();
        updateSubscription();

        // Reopens whichever dialog was showing before recreation, checking the about flag first in
        // the same order as onSaveInstanceState.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(ABOUT_DIALOG_KEY, false)) {
                showAboutDialog();
            } else if (savedInstanceState.getBoolean(HIDDEN_DIALOG_KEY, false)) {
                showCategoriesInputDialog();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mAboutDialog != null) {
            outState.putBoolean(ABOUT_DIALOG_KEY, true);
        } else if (mHiddenDialog != null) {
            outState.putBoolean(HIDDEN_DIALOG_KEY, true);
        }
    }

    /**
     * The summary follows the wifi-only flag. The row is enabled only while sync is enabled, the
     * same rule onPreferenceChange applies directly.
     */
    private void updateSyncNetworkText() {
        if (SyncSettingsHelper.isWifiOnly()) {
            mNetworkPref.setSummary(R.string.settings_sync_network_wifi);
        } else {
            mNetworkPref.setSummary(R.string.settings_sync_network_mobile_or_wifi);
        }
        mNetworkPref.setEnabled(SyncSettingsHelper.isEnabled());
    }

    private void updateConnectedText() {
        Activity activity = getActivity();
        // The switch shows on only when the user is signed in and sync is enabled. After a failed
        // login callback it therefore falls back to off.
        mCloudConnectedPref.setChecked(Auth.isLoggedIn(activity) && SyncSettingsHelper.isEnabled());
    }

    private void updateAccountName() {
        if (Auth.isLoggedIn(getActivity())) {
            // Uses the UI user name, falls back to the account name when that is empty, and names
            // the account type in the summary.
            String account = UserInfo.getInstance().getUIUserName();
            if (StringUtils.isEmpty(account)) {
                account = UserInfo.getInstance().getName();
            }
            mAccountNamePref.setTitle(account);
            mAccountNamePref.setSummary(getString(
                    R.string.sign_in_account_info,
                    AccountType.toString(Auth.getAccountType())));
        } else {
            // When signed out, the row becomes a login prompt with no summary.
            mAccountNamePref.setTitle(R.string.dashboard_login);
            mAccountNamePref.setSummary(null);
        }
    }

    private void updateSubscription() {
        String summary;
        // For a subscriber with title T and bill date D, the summary is T, a newline, then the
        // bill-date text built from D. Without a bill date the second line is the cancel reason,
        // or the generic cancelled text when that reason is empty.
        if (SubscriptionInfo.hasSubscription()) {
            final String billDate = SubscriptionInfo.getNextBillDate();
            summary = SubscriptionInfo.getTitle() + "\n";
            if (billDate != null) {
                summary += getString(R.string.subscription_settings_account_bill_date, billDate);
            } else {
                String cancelReason = SubscriptionInfo.getCancelReason(getActivity());
                if (!StringUtils.isNotEmpty(cancelReason)) {
                    cancelReason = getString(R.string.sketch_cancelled);
                }
                summary += cancelReason;
            }

            mSubscTitlePref.setSummary(summary);
            // The management row is clickable only for subscribers, and onPreferenceClick checks
            // hasSubscription again before opening the store page.
            mSubscrMngmtPref.setEnabled(true);

        } else {
            mSubscTitlePref.setSummary(R.string.freemium_subscription);
            mSubscrMngmtPref.setEnabled(false);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning true lets the framework store newValue in the preference; the final false
        // rejects changes from any row not matched here.
        String prefKey = preference.getKey();
        if (PREF_CLOUD_CONNECTED.equals(prefKey)) {
            Context context = getActivity();
            // A null value counts as off.
            boolean isSyncEnabled = newValue != null ? (Boolean)newValue : false;
            SyncSettingsHelper.setEnabled(isSyncEnabled);

            // The network row is enabled at once from the new value rather than waiting for a
            // settings callback.
            mNetworkPref.setEnabled(isSyncEnabled);

            // Turning sync on without a valid token starts a login, and the callback redraws the
            // switch only if the fragment is still attached, since getActivity() is null after
            // detach. With a valid token a silent sync is started on StorageService instead.
            // Turning sync off starts neither.
            if (isSyncEnabled && !SyncSettingsHelper.hasValidToken()) {
                Auth.login(ActivityWrapper.of(this), new Auth.LoginListener() {

                    @Override
                    public void onLogin(Result result) {
                        if (getActivity() != null) {
                            updateConnectedText();
                        }
                    }
                }, "dashboard_settings");
            } else if (isSyncEnabled) {
                Intent syncIntent = new Intent("com.bralelio.appimage.action.SYNC");
                syncIntent.setClass(context, StorageService.class);
                syncIntent.putExtra("silent_sync", true);
                context.startService(syncIntent);
            }

            Analytics.sendEvent("dashboard settings", isSyncEnabled ? "sync enabled" : "sync disabled");
            return true;
        } else if (PREF_STICKER_NOTIFICATIONS_STATE.equals(preference.getKey())) {
            // The sticker toggle also switches the notification receivers: on starts a sticker
            // check and off cancels the alarms. The value is then stored like the other toggles.
            final boolean isEnabled = newValue != null ? (Boolean)newValue : false;
            if (isEnabled) {
                StickerNotificationService.setReceiversEnabled(getActivity(), true);
                StickerNotificationService.startStickerCheck(getActivity());
            } else {
                StickerNotificationService.setReceiversEnabled(getActivity(), false);
                StickerNotificationService.cancelAlarms(getActivity());
            }
            return updateSetting("show_sticker_notifications", (Boolean)newValue, "sticker notifications");
        } else if (PREF_COLLABORATION_NOTIFICATIONS_STATE.equals(preference.getKey())) {
            return updateSetting("show_collaboration_notifications", (Boolean)newValue,
                    "collaboration notifications");
        } else if (PREF_FEED_FOLLOW_NOTIFICATIONS_STATE.equals(preference.getKey())) {
            return updateSetting("show_feed_follow_notifications", (Boolean)newValue,
                    "feed follow notifications");
        } else if (PREF_FEED_LIKE_NOTIFICATIONS_STATE.equals(preference.getKey())) {
            return updateSetting("show_feed_like_notifications", (Boolean)newValue,
                    "feed like notifications");
        } else if (PREF_FEED_COMMENT_NOTIFICATIONS_STATE.equals(preference.getKey())) {
            return updateSetting("show_feed_comment_notifications", (Boolean)newValue,
                    "feed comment notifications");
        } else if (PREF_FEED_MENTIONS_NOTIFICATIONS_STATE.equals(preference.getKey())) {
            return updateSetting("show_feed_mentions_notifications", (Boolean)newValue,
                    "feed mentions notifications");
        }
        return false;
    }

    /**
     * Shared by all notification toggles: null counts as false, the value is written to Settings
     * under prefId, and an event such as "feed like notifications enabled" is sent. It returns
     * true in every case so the switch keeps its new state.
     */
    private boolean updateSetting(String prefId, Boolean value, String valueName) {
        boolean isEnabled = value != null ? value.booleanValue() : false;
        Settings.getInstance().setBool(prefId, isEnabled);
        Analytics.sendEvent("dashboard settings", valueName + (isEnabled ? " enabled" : " disabled"));
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the store subscription screen: the subscription is refreshed and the result is
        // not passed to Auth.
        if (requestCode == REQUEST_CODE_MANAGE_SUBSCRIPTION) {
            SubscriptionInfo.refreshSubscription();
            return;
        }

        // We need to pass the result to Auth controller
        Auth.onActivityResult(ActivityWrapper.of(this), requestCode, resultCode, data);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Dispatches on the row key; handled rows return true and unknown keys fall through to
        // false.
        switch (preference.getKey()) {
            case PREF_SYNC_NETWORK:
                DashboardSettingsSyncNetworkDialog.newInstance()
                        .show(getFragmentManager(), DashboardSettingsSyncNetworkDialog.TAG);
                return true;
            case PREF_ABOUT:
                Analytics.sendEvent("dashboard settings", "about dialog");
                showAboutDialog();
                return true;
            case PREF_TERMS_AND_CONDITIONS:
                Analytics.sendEvent("dashboard settings", "terms and conditions");
                LegalTermsDialog.newInstance(true).show(getFragmentManager(), LegalTermsDialog.TAG);
                return true;
            case PREF_OPEN_SOURCE:
                Intent intent = new Intent(getActivity(), OpenSourceSettingsActivity.class);
                startActivity(intent);
                return true;
            case PREF_ACCOUNT_USER_NAME:
                // Signed-out users get the login flow, after which the name and subscription rows
                // are redrawn if the fragment is still attached. Signed-in users open their
                // profile with the stored user id.
                if (!Auth.isLoggedIn(getActivity())) {
                    Auth.login(ActivityWrapper.of(this), new Auth.LoginListener() {
                        @Override
                        public void onLogin(Result result) {
                            if (getActivity() != null) {
                                updateAccountName();
                                updateSubscription();
                            }
                        }
                    }, "account");
                } else {
                    Intent intentProfile = new Intent(getActivity(), ProfileActivity.class);
                    intentProfile.putExtra("user_id", SyncSettingsHelper.getUserId());
                    startActivity(intentProfile);
                }
                return true;
            case PREF_SUBSCRIPTION_TITLE:
                if (SubscriptionInfo.hasSubscription()) {
                    // Subscribers only get the feature overview
                    Intent i = new Intent(getActivity(), SubscriptionFeaturesActivity.class);
                    i.putExtra("extra_feature_info_only", true);
                    startActivity(i);
                } else {
                    // Non-subscribers go through check(), which shows a SubscriptionRefreshDialog.
                    check();
                }
                return true;
            case PREF_SUBSCRIPTION_MANAGEMENT:
                if (SubscriptionInfo.hasSubscription()) {
                    // Started for a result so onActivityResult can refresh the subscription once
                    // the user returns. The case returns true even when nothing is opened.
                    startActivityForResult(
                            new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/account/subscriptions")
                            ),
                            REQUEST_CODE_MANAGE_SUBSCRIPTION);
                }
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Adds a SubscriptionRefreshDialog to the activity's fragment manager unless one with the same
     * tag is already there, so repeated taps show only one. commitAllowingStateLoss avoids an
     * exception when the activity state has already been saved.
     */
    private void check() {
        FragmentManager fMgr = getActivity().getFragmentManager();
        SubscriptionRefreshDialog dialog = (SubscriptionRefreshDialog) fMgr.findFragmentByTag(
                "SubscriptionRefreshDialog");
        if (dialog == null) {
            dialog = new SubscriptionRefreshDialog();
            fMgr.beginTransaction().add(dialog, "SubscriptionRefreshDialog").commitAllowingStateLoss();
        }
    }

    private void showAboutDialog() {
        View aboutDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.about_dialog, null);

        View aboutImageView = aboutDialogView.findViewById(R.id.about_image);
        // Holding the about image for 5000 ms opens the hidden dialog: a press posts a delayed
        // message, and release or cancel removes it, so a shorter press does nothing. Returning
        // true consumes the down event so that the up event also arrives here.
        aboutImageView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent e) {
                switch(e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mHandler.sendEmptyMessageDelayed(SHOW_HIDDEN_CATEGORIES_DIALOG, 5000);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mHandler.removeMessages(SHOW_HIDDEN_CATEGORIES_DIALOG);
                        break;
                }
                return true;
            }
        });

        TextView aboutText = (TextView)aboutDialogView.findViewById(R.id.about_text);
        aboutText.setText(R.string.about_dialog_text);
        // LinkMovementMethod makes the links in the about text clickable.
        aboutText.setMovementMethod(LinkMovementMethod.getInstance());

        TextView versionText = (TextView)aboutDialogView.findViewById(R.id.about_version);
        String version = SketchApplication.getAppVersionName(getActivity());
        versionText.setText(version);

        mAboutDialog = new AlertDialog.Builder(getActivity())
                .setView(aboutDialogView)
                .setCancelable(true).setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        mAboutDialog = null;
                    }
                })
                .create();
        mAboutDialog.show();
    }

    /**
     * The entered text is appended to a content URI prefix and opened through
     * ShowContentDispatcherActivity. Empty input, or a fragment already detached, opens nothing.
     */
    private void showCategoriesInputDialog() {
        Activity activity = getActivity();
        final EditText input = new EditText(activity);
        mHiddenDialog = new AlertDialog.Builder(activity)
                .setView(input)
                .setCancelable(true)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The activity is fetched again at click time because the fragment may
                        // have been detached since the dialog was built.
                        Activity activity = getActivity();
                        CharSequence text = input.getText();
                        if (activity != null && StringUtils.isNotEmpty(text)) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sketch://content/" + text.toString()));
                            intent.setClass(activity, ShowContentDispatcherActivity.class);
                            activity.startActivity(intent);

                            dialog.dismiss();
                        }
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mHiddenDialog = null;
                    }
                })
                .create();
        mHiddenDialog.show();
    }

    /**
     * Created without a Looper argument, so messages run on the thread that constructs the
     * fragment. The hidden-dialog message closes the about dialog, logs the event and opens the
     * input dialog; other messages are left unhandled.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == SHOW_HIDDEN_CATEGORIES_DIALOG) {
                if (mAboutDialog != null) {
                    mAboutDialog.dismiss();
                }
                Analytics.sendEvent("dashboard settings", "hidden dialog");
                showCategoriesInputDialog();
                return true;
            }
            return false;
        }
    });

    @Override
    public void onSettingsChanged(String changedKey) {
        // Maps each changed Settings key to the row it affects, so writes made elsewhere, such as
        // the sync network dialog's wifi_only choice, redraw this screen. Unmatched keys are
        // ignored.
        if ("wifi_only".equals(changedKey)) {
            updateSyncNetworkText();
        } else if ("sync_enabled".equals(changedKey)) {
            updateConnectedText();
        } else if ("auth_type".equals(changedKey)) {
            updateAccountName();
        } else if (SubscriptionInfo.isSubscriptionIdKey(changedKey)) {
            updateSubscription();
        }
    }
}
