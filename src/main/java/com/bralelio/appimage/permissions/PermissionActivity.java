/*
 * Asks for Android runtime permissions on behalf of another screen and reports the outcome as this
 * activity's result. A caller uses one of the static check methods. They return true when the
 * device is below API 23 or every needed permission is already held. Otherwise they start this
 * activity for a result with the denied types and a caller bundle, and return false. The activity
 * either shows a rationale dialog first or requests at once, then finishes. setCheckResult returns
 * RESULT_OK or RESULT_CANCELED with the caller bundle, and onStart reattaches dialog listeners
 * after re-creation.
 */
package com.bralelio.appimage.permissions;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.login.ActivityWrapper;
import com.draratro.snei.np.android.account.oauth.NpAccountManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@TargetApi(23)
public class PermissionActivity extends AppCompatActivity {

    /**
     * Key for the caller's bundle in both the start intent and the result intent, so the caller
     * can resume its work with the same data.
     */
    public static final String EXTRA_BUNDLE = "extra-bundle";

    /**
     * These keys also serve as saved-instance-state keys.
     */
    private static final String EXTRA_SHOW_TOAST = "extra-show-toast";
    private static final String EXTRA_PERMISSION_TYPES = "extra-permission-types";

    /**
     * Below API 23 permissions are granted at install, so every path treats that case as success.
     */
    private static final boolean NEEDS_PERMISSION_CHECK = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    /**
     * onRequestPermissionsResult checks this code; a result with any other code counts as a
     * denial.
     */
    private static final int RC_REQUEST_PERMISSIONS = 1956;

    private HashSet<PermissionType> mTypes; // type of permissions to be checked
    private Bundle mBundle; // extra bundle
    /**
     * Decides whether a denial leads to the "is required" dialog. showRationale clears it, and it
     * is saved and restored so the choice survives re-creation.
     */
    private boolean mShowToast = true;

    /**
     * OK on the rationale starts the system request for all types in mTypes. Cancel finishes with
     * RESULT_CANCELED and no result intent, so on this path the caller gets no bundle back.
     */
    private final ExplainPermissionDialogFragment.ExplainPermissionListener mListener = new ExplainPermissionDialogFragment.ExplainPermissionListener() {

        @Override
        public void onAccept() {
            requestPermissions(PermissionType.getPermissionStrings(mTypes), RC_REQUEST_PERMISSIONS);
        }

        @Override
        public void onCancel() {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    };

    /**
     * OK and cancel on the grant dialog both end the check as denied.
     */
    private final GrantPermissionDialogFragment.GrantPermissionListener mGrantSettingsListener = new GrantPermissionDialogFragment.GrantPermissionListener() {

        @Override
        public void onDone() {
            // setup result as cancelled
            setCheckResult(false);
        }
    };

    /**
     * A false return means PermissionActivity was started, and its result arrives under `code`.
     */
    public static boolean checkStoragePermission(final ActivityWrapper from, final Bundle extra, final int code) {
        final Set<PermissionType> types = new HashSet<>();
        types.add(PermissionType.STORAGE);
        return checkPermission(from, types, extra, code);
    }

    public static boolean checkGoogleLoginPermissions(final ActivityWrapper from, final Bundle extra, final int code) {
        final Set<PermissionType> types = new HashSet<>();
        types.add(PermissionType.CONTACTS);
        return checkPermission(from, types, extra, code);
    }

    /**
     * Returns true below API 23 before querying the account manager.
     */
    public static boolean checkNpamPermissions(final ActivityWrapper from, final Bundle extra, final int code) {

        if (!NEEDS_PERMISSION_CHECK) {
            return true;
        }

        // query required permission from NP Account Manager
        final Set<String> requiredPermissions = NpAccountManager.getRequiredRuntimePermissions(from.getActivity(), 1, NpAccountManager.USE_SSO_TYPE_DEFAULT, true);

        // filter which permissions are currently supported
        final Set<PermissionType> types = new HashSet<>();
        // Only permissions this device defines and PermissionType knows are kept, so the set passed
        // on can be smaller than the one required.
        for (String p : requiredPermissions) {
            // permission which hasn't been defined by android will throw exception
            if (permissionExists(from, p) && PermissionType.find(p) != null) {
                types.add(PermissionType.find(p));
            }
        }
        // If filtering leaves the set empty, checkPermission finds nothing denied and returns
        // true.
        return checkPermission(from, types, extra, code);
    }

    /**
     * Only checks and never starts the activity; always true below API 23.
     */
    public static boolean permissionGranted(final ActivityWrapper from, final PermissionType t) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // Android sdk 23 and above
                && (from.getActivity().checkSelfPermission(t.getPermissionString()) != PackageManager.PERMISSION_GRANTED)) {
            return false;
        }

        return true;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (NEEDS_PERMISSION_CHECK) {
            // The bundle is null only on first creation. On re-creation a request or dialog is
            // already in progress, and requesting again would show a second prompt.
            if (savedInstanceState == null) {
                mTypes = (HashSet<PermissionType>) getIntent().getSerializableExtra(EXTRA_PERMISSION_TYPES);
                mBundle = getIntent().getBundleExtra(EXTRA_BUNDLE);
                // When a rationale is shown, the request waits until the user presses OK.
                if (!showRationale()) { // no rationale to show
                    requestPermissions(PermissionType.getPermissionStrings(mTypes), RC_REQUEST_PERMISSIONS);
                }
            } else {
                // State comes from the saved bundle rather than the intent, so the mShowToast
                // value set by showRationale is kept.
                mTypes = (HashSet<PermissionType>) savedInstanceState.getSerializable(EXTRA_PERMISSION_TYPES);
                mShowToast = savedInstanceState.getBoolean(EXTRA_SHOW_TOAST);
                mBundle = savedInstanceState.getBundle(EXTRA_BUNDLE);
            }
        } else {
            // When started on an older device, the activity finishes at once as allowed.
            mBundle = getIntent().getBundleExtra(EXTRA_BUNDLE);
            setCheckResult(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Dialog fragments restored after re-creation have no listener, so each is found by tag
        // and given one here.
        final FragmentManager fm = getFragmentManager();
        final ExplainPermissionDialogFragment f1 = (ExplainPermissionDialogFragment) fm.findFragmentByTag(ExplainPermissionDialogFragment.TAG);
        if (f1 != null) {
            f1.setListener(mListener);
        }
        final GrantPermissionDialogFragment f2 = (GrantPermissionDialogFragment) fm.findFragmentByTag(GrantPermissionDialogFragment.TAG);
        if (f2 != null) {
            f2.setListener(mGrantSettingsListener);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        outState.putSerializable(EXTRA_PERMISSION_TYPES, mTypes);
        outState.putBundle(EXTRA_BUNDLE, mBundle);
        outState.putBoolean(EXTRA_SHOW_TOAST, mShowToast);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode, final String[] permissions, final int[] grantResults) {

        // An empty grantResults array, returned for example when the request is interrupted, is
        // treated as a denial.
        if (requestCode != RC_REQUEST_PERMISSIONS || grantResults.length == 0) {
            setCheckResult(false);
            return;
        }

        final Set<String> deniedPermissions = new HashSet<>();
        int count = 0;
        // permissions and grantResults are parallel arrays, and count walks grantResults in step.
        // For example, {A, B} with {GRANTED, DENIED} gives a denied set of {B}.
        for (final String p : permissions) {
            if (grantResults[count++] != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(p);
            }
        }

        if (deniedPermissions.size() == 0) { // all permissions are granted
            Analytics.sendEvent("request_permission", format(permissions) + ":granted");
            setCheckResult(true);
        } else { // notify user the denied permissions
            // After a rationale has been shown (mShowToast false), a denial ends quietly.
            if (mShowToast) {
                Analytics.sendEvent("request_permission", format(deniedPermissions) + ":repeated_request");
                notifyUser(deniedPermissions);
            } else {
                setCheckResult(false); // silently cancelled
            }
        }
    }

    /**
     * textIds is sized for every denied permission, but only those PermissionType recognizes are
     * filled. count tracks the filled slots, so copyOf trims the array; with none recognized, no
     * dialog is shown.
     */
    private void notifyUser(final Set<String> deniedPermissions) {
        final int[] textIds = new int[deniedPermissions.size()];
        int count = 0;
        for (final String p : deniedPermissions) {
            final PermissionType t = PermissionType.find(p);
            if (t != null) {
                textIds[count++] = t.getPermissionIsRequiredRes();
            }
        }

        if (count > 0) {
            final GrantPermissionDialogFragment f = GrantPermissionDialogFragment.newInstance(Arrays.copyOf(textIds, count));
            f.show(getFragmentManager(), GrantPermissionDialogFragment.TAG);
            // Setting the listener after show is enough, because the listener is read only when
            // the user clicks or cancels.
            f.setListener(mGrantSettingsListener);
        }
    }

    /**
     * Every result that carries the caller bundle goes through here, and it always finishes the
     * activity.
     */
    private void setCheckResult(final boolean allowed) {
        final Intent intent = new Intent();
        intent.putExtra(EXTRA_BUNDLE, mBundle);
        setResult(allowed ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Shows a dialog only for the first type that needs a rationale, even if several are denied.
     * OK then requests all of mTypes. When mTypes is null this returns false, and onCreate's
     * request falls back to all types through getPermissionStrings.
     */
    private boolean showRationale() {
        if (mTypes != null) {
            for (final PermissionType t : mTypes) {
                if (shouldShowRequestPermissionRationale(t.getPermissionString())) {
                    final ExplainPermissionDialogFragment f = ExplainPermissionDialogFragment.newInstance(t.getPermissionTitleRes(), t.getPermissionRes());
                    f.show(getFragmentManager(), ExplainPermissionDialogFragment.TAG);
                    mShowToast = false; // never show toast again
                    Analytics.sendEvent("request_permission", t.getPermissionString() + ":explanation_shown");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only the denied subset is passed on, so permissions already held are not requested again.
     */
    private static boolean checkPermission(
            final ActivityWrapper from, final Set<PermissionType> types, final Bundle extra,
            final int code) {

        if (!NEEDS_PERMISSION_CHECK) {
            return true;
        }

        final HashSet<PermissionType> deniedPermissions = deniedPermissions(from, types);
        if (deniedPermissions.size() == 0) {
            return true;
        }

        final Intent intent = new Intent(from.getActivity(), PermissionActivity.class);
        intent.putExtra(EXTRA_PERMISSION_TYPES, deniedPermissions);
        intent.putExtra(EXTRA_BUNDLE, extra);
        from.startActivity(intent, code);
        return false;
    }

    private static HashSet<PermissionType> deniedPermissions(final ActivityWrapper from, final Set<PermissionType> requestedTypes) {
        final HashSet<PermissionType> configToBeActivated = new HashSet<>();
        for (final PermissionType t : requestedTypes) {
            // checkSelfPermission needs API 23; callers reach this only after the
            // NEEDS_PERMISSION_CHECK test.
            if (from.getActivity().checkSelfPermission(t.getPermissionString())
                    != PackageManager.PERMISSION_GRANTED) {
                configToBeActivated.add(t);
            }
        }
        return configToBeActivated;
    }

    /**
     * getPermissionInfo throws NameNotFoundException for a permission the device does not define,
     * and that becomes false.
     */
    private static boolean permissionExists(final ActivityWrapper from, final String p) {
        try {
            from.getActivity().getPackageManager().getPermissionInfo(p, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static String format(final Set<String> permissions) {
        return format(permissions.toArray(new String[permissions.size()]));
    }

    /**
     * Joins the names with ", " and no trailing separator for analytics labels, e.g. {A, B}
     * becomes "A, B".
     */
    private static String format(final String[] permissions) {
        final StringBuilder result = new StringBuilder();
        int count = 0;
        for (final String p : permissions) {
            result.append(p);
            if (++count < permissions.length) {
                result.append(", ");
            }
        }
        return result.toString();
    }
}
