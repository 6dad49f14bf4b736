/*
 * Decides whether account-manager SSO can run on this device by inspecting the installed NPAM
 * package, and creates the task that performs it. The constructor accepts only an ACCOUNT_MANAGER
 * config. isSupported rests entirely on isNpamReady, whose checks run in a fixed order. A missing
 * or unsuitable package yields false, so the caller can treat the option as unavailable. A package
 * that is present but too weak for the configured or OS-imposed capability level raises
 * InsufficientApkCapabilityException instead.
 */
package com.draratro.snei.np.android.account.oauth.accountmanager;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import com.draratro.snei.np.android.account.oauth.InstallationStatus;
import com.draratro.snei.np.android.account.oauth.InsufficientApkCapabilityException;
import com.draratro.snei.np.android.account.oauth.MalformedApkException;
import com.draratro.snei.np.android.account.oauth.SsoType;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoCallbacks;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoConfig;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoSpec;
import com.draratro.snei.np.android.account.oauth.internal.sso.SsoTask;
import com.draratro.snei.np.android.account.oauth.internal.env.NpamApkInfo;
import com.draratro.snei.np.android.common.Logger;

import java.util.List;

public final class AccountManagerSsoSpec extends SsoSpec {

    private final static String TAG = "c";

    /**
     * Passes null as the superclass's second argument, where the browser spec supplies an activity
     * filter. Any config whose SSO type is not ACCOUNT_MANAGER is rejected with
     * IllegalArgumentException.
     */
    public AccountManagerSsoSpec(Context context, SsoConfig config) {
        super(config, null);
        if (config.getSsoType() != SsoType.ACCOUNT_MANAGER) {
            throw new IllegalArgumentException("SSO Type is invalid in SSO Spec.");
        }
    }

    /**
     * GET_ACCOUNTS is the only permission this option asks for.
     */
    @Override
    protected String[] getRequiredPermissions(Context context) {
        return new String[] {
                Manifest.permission.GET_ACCOUNTS,
        };
    }

    @Override
    public boolean requiresNpam() {
        return true;
    }

    /**
     * The result is exactly that of isNpamReady, and its exceptions propagate unchanged.
     */
    @Override
    protected boolean isSupported(Context context) throws MalformedApkException,
            InsufficientApkCapabilityException {
        if (!isNpamReady(context)) {
            return false;
        }
        return true;
    }

    /**
     * The spec list and this spec's index are handed to the task unchanged.
     */
    @Override
    protected SsoTask createTask(Context context, List<SsoSpec> ssoSpecs, int index,
            SsoCallbacks innerListener) {
        return new AccountManagerSsoTask(context, ssoSpecs, index, innerListener);
    }

    /**
     * Checks run from cheapest to strictest. No package info, an installation status other than
     * INSTALLED_3, or a protocol version other than 3 each return false. Capability shortfalls
     * throw instead, because the package exists but cannot serve this config.
     */
    private boolean isNpamReady(Context context) throws MalformedApkException,
            InsufficientApkCapabilityException {
        final NpamApkInfo.Info npamApkInfo;
        try {
            npamApkInfo = NpamApkInfo.getApkInfo(context);
        } catch (MalformedApkException ex) {
            Logger.warnWithCause(TAG, "Malformed NPAM APK has been detected.", ex);
            // Logged with its cause, then rethrown so the caller still sees the malformed-package
            // failure.
            throw ex;
        }
        if (npamApkInfo == null) {
            return false;
        } else if (!InstallationStatus.INSTALLED_3.equals(npamApkInfo.installationStatus)) {
            Logger.infof(TAG, "NPAM 3.x not installed. (status=%s)", npamApkInfo.installationStatus);
            return false;
        }
        // Only protocol version 3 is supported.
        if (npamApkInfo.protocolVersion != 3) {
            Logger.infof(TAG, "Protocol version mismatch. (required=%d, actual=%d)",
                    3, npamApkInfo.protocolVersion);
            return false;
        }
        // Example: a config requiring capability 4 against a package reporting 3 throws. Requiring
        // 2 against 2 passes, since only a strictly greater requirement fails.
        final int requiredCapabilityVersion = getConfig().getCapabilityVersion();
        if (requiredCapabilityVersion > npamApkInfo.capabilityVersion) {
            Logger
                    .infof(TAG, "Capability version is low. (required=%d, actual=%d)",
                            requiredCapabilityVersion, npamApkInfo.capabilityVersion);
            throw new InsufficientApkCapabilityException(npamApkInfo.packageName, SsoType.ACCOUNT_MANAGER);
        }
        // On Android 6.0 and later, a floor of 3 applies even when the config asks for less.
        // Example: config requires 1, package reports 2, SDK 23: the first check passes, but this
        // one throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 6.0 and later need at least capability version 3.
            if (npamApkInfo.capabilityVersion < 3) {
                Logger
                        .infof(
                                TAG,
                                "Capability version is low for the device. (required=%d, actual=%d, bottom=%d, sdk=%d)",
                                requiredCapabilityVersion, npamApkInfo.capabilityVersion,
                                3,
                                Build.VERSION.SDK_INT);
                throw new InsufficientApkCapabilityException(npamApkInfo.packageName, SsoType.ACCOUNT_MANAGER);
            }
        }
        return true;
    }
}
