package com.draratro.snei.np.android.account.api;

import android.annotation.SuppressLint;

import com.draratro.snei.np.android.account.exception.AccountManagerException;

import java.util.HashMap;

/**
 * Maps API versions to the initial APK version codes.
 */
@SuppressLint("UseSparseArrays")
final public class APKVersion {
	/**
	 * Integer keys are boxed here, which is why the SparseArray lint warning is suppressed.
	 */
	final private static HashMap<Integer, Integer> sApkVersionCodeMap = new HashMap<Integer, Integer>();

	static {
		sApkVersionCodeMap.put(1, 100);
		sApkVersionCodeMap.put(2, 110);
		sApkVersionCodeMap.put(3, 130);
		sApkVersionCodeMap.put(4, 150);
		sApkVersionCodeMap.put(5, 17301504);
		sApkVersionCodeMap.put(6, 33554432);
		sApkVersionCodeMap.put(7, 33685504);
	}

	/**
	 * Gets ApkVersion by APIVersion
	 * 
	 * @param apiVersion
	 *            the api version
	 * @return the apk version code
	 * @throws AccountManagerException
	 *             the api version is unknown
	 */
	public static int getInitialVersionCode(int apiVersion) throws AccountManagerException {

		// Only API versions 1 to 7 are known. Any other version throws instead of returning a
		// default.
		if (!sApkVersionCodeMap.containsKey(apiVersion)) {
			throw new AccountManagerException(-2013134719);
		}

		// Unboxing here cannot fail, because the key was checked above and no value in the map is
		// null.
		return sApkVersionCodeMap.get(apiVersion);
	}
}
