/*
 * Runs once per process start: it publishes the application context in a static field, migrates
 * stored sync settings from the stored version to the current one, and then sets up request
 * identity, user info, fonts and, if the terms are accepted, analytics.
 */
package com.bralelio.appimage;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings.Secure;

import com.bralelio.appimage.analytics.Analytics;
import com.bralelio.appimage.configuration.Constants;
import com.bralelio.appimage.login.SyncSettingsHelper;
import com.bralelio.appimage.utils.FontUtils;
import com.bralelio.appimage.utils.HttpApiRequest;
import com.bralelio.appimage.utils.Settings;
import com.bralelio.appimage.utils.UserInfo;

/**
 * The application. Sets the process-wide context first (Settings builds its singleton from it),
 * then runs the start-up calls that the rest of the code expects to have run.
 */
public class SketchApplication extends Application {

	public static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		Settings settings = Settings.getInstance();
		// The previous run's stored version, or 0 when none is stored, reaches upgradeSettings
		// before the next line overwrites it; swapping the two lines would make every start look
		// already upgraded.
		SyncSettingsHelper.upgradeSettings(settings.getInteger(SyncSettingsHelper.SyncKeys.VERSION, 0));
		settings.setInteger(SyncSettingsHelper.SyncKeys.VERSION, Constants.UPGRADE_VERSION);
		HttpApiRequest.setVersion(getAppVersionName(this));
		HttpApiRequest.setAndroidId(Secure.getString(getContentResolver(), Secure.ANDROID_ID));
		UserInfo.getInstance().initialize(this);
		FontUtils.init(this);
		if (SyncSettingsHelper.hasAcceptedTerms()) {
			Analytics.enableAnalytics(this);
		}
	}

	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package entry yields a null version name, which onCreate passes on to
			// HttpApiRequest.setVersion unchanged.
			return null;
		}
	}
}
