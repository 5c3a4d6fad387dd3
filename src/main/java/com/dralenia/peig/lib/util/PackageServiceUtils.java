package com.dralenia.peig.lib.util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PackageServiceUtils {

	private PackageServiceUtils() {
	}

	/**
	 * The installed PEIG package: the release one, else the snapshot one, else null.
	 */
	public static String findTargetPackage(Context context) {
		PackageManager packageManager = context.getPackageManager();
		for (String packageName : new String[] {Intents.PEIG_PACKAGE_NAME, Intents.PEIG_SNAPSHOT_PACKAGE_NAME}) {
			try {
				packageManager.getPackageInfo(packageName, 0);
				return packageName;
			} catch (PackageManager.NameNotFoundException e) {
				// try the next one
			}
		}
		return null;
	}

}
