/*
 * Builds device-identifying data for web requests: a screen-size bucket name and a query string
 * with app version, OS version, manufacturer, model, screen density, language and country. Each
 * value is URL-encoded separately before joining, so an '&' or '=' inside a value cannot split the
 * query.
 */
package de.solnebex.appear2media.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class WebUtils {

	private final static String LOG_TAG = "WEB_UTILS";

	private final static String URL_ENCODING = "utf-8";

	public static String getSizeName(Context context) {
		int screenLayout = context.getResources().getConfiguration().screenLayout;
		// screenLayout packs several flags into one int; masking keeps only the size bits, so the
		// switch compares against the size constants alone.
		screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;

		String sizeName;
		switch (screenLayout) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				sizeName = "small";
				break;
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				sizeName = "normal";
				break;
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				sizeName = "large";
				break;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				sizeName = "xlarge";
				break;
			// Covers SCREENLAYOUT_SIZE_UNDEFINED and any size value not listed above.
			default:
				sizeName = "undefined";
		}

		return sizeName;
	}

	/**
	 * The screen-size name is computed and logged but is not part of the returned query.
	 */
	public static String standardQueryParameters(Context context) {
		// identify yourself
		// 1. SCREEN - type
		String screenSize = getSizeName(context);
		// 2. DEVICE - manufacturer
		String deviceManufacturer = Build.MANUFACTURER;
		// 2. DEVICE - model
		String deviceModel = Build.MODEL;
		// 3. DEVICE - android version
		String deviceAndroidVersion = Build.VERSION.RELEASE;
		// 4. PPI
		String deviceDensity = String.valueOf(context.getResources().getDisplayMetrics().densityDpi);
		// 5. APP - version
		String appVersion = "";
		try {
			PackageManager manager = context.getPackageManager();
			// Flags 0 requests only the basic package info, which already includes versionName.
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			// If the package lookup fails or the app has no version name, appVersion stays "" and
			// the parameter is sent empty.
			if (info.versionName != null)
				appVersion = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "Failed to find app package name.", e);
		}
		// 6 LANGUAGE
		String language = Locale.getDefault().getLanguage();
		// 7 COUNTRY
		String country = Locale.getDefault().getCountry();
		// If encoding fails, the empty string is returned instead of a partial query.
		String query = "";

		try {
			// put together
			appVersion = URLEncoder.encode(appVersion, URL_ENCODING);
			deviceAndroidVersion = URLEncoder.encode(deviceAndroidVersion, URL_ENCODING);
			deviceManufacturer = URLEncoder.encode(deviceManufacturer, URL_ENCODING);
			deviceModel = URLEncoder.encode(deviceModel, URL_ENCODING);
			deviceDensity = URLEncoder.encode(deviceDensity, URL_ENCODING);
			language = URLEncoder.encode(language, URL_ENCODING);
			country = URLEncoder.encode(country, URL_ENCODING);

			// Values follow version=2 in a fixed order. For example, model "X 1" with density 320
			// and locale en_US gives ...&model=X+1&density=320&language=en&country=US.
			query = "version=2" +

					"&app_version=" + appVersion +
					"&os_version=" + deviceAndroidVersion +
					"&manufacturer=" + deviceManufacturer +
					"&model=" + deviceModel +
					"&density=" + deviceDensity +
					"&language=" + language +
					"&country=" + country;

			Log.i(LOG_TAG, query);
			Log.i(LOG_TAG, "screenSize: " + screenSize);
		} catch (UnsupportedEncodingException e) {
			Log.e(LOG_TAG, "Unsupported encoding: " + URL_ENCODING, e);
		}

		return query;
	}
}
