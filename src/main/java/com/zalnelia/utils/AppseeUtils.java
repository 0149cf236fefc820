/*
 * Decides whether Appsee runs for this user by drawing a number against a configured percentage.
 * The percentage and the result are stored in preferences, so later calls reuse the choice until
 * the percentage changes.
 */
package com.zalnelia.utils;

import java.util.Random;

public class AppseeUtils {
	private final static String TAG = "AppseeUtils";

	static public void checkAppsee() {
		if (PackageUtils.getAppProperties().appseeEnabled().get().booleanValue()) {
			final int defPrecent = -1;
			int userAppseePercent = PackageUtils.getAppPreferences().userAppseePercent().getOr(defPrecent);
			// A configured fraction such as 0.25 becomes 25.
			int appseePercent = (int) (PackageUtils.getAppProperties().appseePercent().get().floatValue() * 100.0F);
			int random = new Random().nextInt(100);

			// A stored -1 means no draw yet, and a changed percentage also forces a new draw.
			if (userAppseePercent < 0 || userAppseePercent != appseePercent) {

				// A previous draw existed, so the session is stopped before drawing again.
				if (userAppseePercent > defPrecent) {
					stop();
				}
				Log.d(TAG, "Appsee random number is " + random);
				Log.d(TAG, "Appsee percent number is " + appseePercent);


				PackageUtils.getAppPreferences().userAppseePercent().put(appseePercent);
				// Draws run 0 to 99 and the bound is inclusive, so a percentage of 25 enables 26
				// of the 100 possible values.
				if (random >= 0 && random <= appseePercent) {
					PackageUtils.getAppPreferences().isEnabledAppsee().put(true);
				} else {
					PackageUtils.getAppPreferences().isEnabledAppsee().put(false);
				}
			}

			if (PackageUtils.getAppPreferences().isEnabledAppsee().getOr(false)) {
				start();
			}
		} else {
			if (PackageUtils.getAppPreferences().isEnabledAppsee().getOr(false)) {
				// Reset appsee usage settings when appseeEnabled is set false.
				PackageUtils.getAppPreferences().userAppseePercent().put(-1);
				stop();
			}
		}
	}

	private static void start() {
	}

	private static void stop() {
	}
}
