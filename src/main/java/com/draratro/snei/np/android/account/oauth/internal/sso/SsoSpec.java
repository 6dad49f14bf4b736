package com.draratro.snei.np.android.account.oauth.internal.sso;

import android.content.Context;

import com.draratro.snei.np.android.account.oauth.InsufficientApkCapabilityException;
import com.draratro.snei.np.android.account.oauth.MalformedApkException;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One way to sign in: whether it can run on this device, what it needs, and the task that runs it.
 */
public abstract class SsoSpec {

	private final SsoConfig config;
	private final ActivityHolder activityHolder;

	protected SsoSpec(SsoConfig config, ActivityHolder activityHolder) {
		this.config = config;
		this.activityHolder = activityHolder;
	}

	public SsoConfig getConfig() {
		return config;
	}

	public ActivityHolder getActivityHolder() {
		return activityHolder;
	}

	protected String[] getRequiredPermissions(Context context) {
		return new String[0];
	}

	public abstract boolean requiresNpam();

	protected abstract boolean isSupported(Context context) throws MalformedApkException,
			InsufficientApkCapabilityException;

	protected abstract SsoTask createTask(Context context, List<SsoSpec> ssoSpecs, int index,
			SsoCallbacks innerListener);

	/**
	 * The task of the first spec, in order, that this device supports; null if none does.
	 */
	public static SsoTask createFirstSupported(Context context, List<SsoSpec> ssoSpecs,
			SsoCallbacks listener) throws MalformedApkException, InsufficientApkCapabilityException {
		for (int i = 0; i < ssoSpecs.size(); i++) {
			if (ssoSpecs.get(i).isSupported(context)) {
				return ssoSpecs.get(i).createTask(context, ssoSpecs, i, listener);
			}
		}
		return null;
	}

	/**
	 * The permissions of the specs; with onlySupported, only of those this device supports.
	 */
	public static Set<String> getRequiredPermissions(Context context, List<SsoSpec> ssoSpecs,
			boolean onlySupported) {
		final Set<String> permissions = new LinkedHashSet<String>();
		for (SsoSpec spec : ssoSpecs) {
			try {
				if (!onlySupported || spec.isSupported(context)) {
					permissions.addAll(Arrays.asList(spec.getRequiredPermissions(context)));
				}
			} catch (MalformedApkException | InsufficientApkCapabilityException e) {
				// not supported
			}
		}
		return permissions;
	}
}
