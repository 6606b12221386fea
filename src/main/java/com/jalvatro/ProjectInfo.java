/*
 * Builds a startup banner for the log that describes the device, the installed package version and
 * a set of fixed build settings. The constructor looks up this package's PackageInfo once and
 * keeps it. The version getters read from that object and fall back to -1 or an empty string when
 * the lookup failed. startApplicationLog combines those values with a readable device name and
 * with the name of the platform release whose level equals the running SDK level.
 */
package com.jalvatro;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.reflect.Field;

import org.apache.log4j.Logger;

public class ProjectInfo {

	public final Logger logger = Logger.getLogger(ProjectInfo.class);
	/**
	 * Stays null if the package lookup in the constructor fails, which is why both version getters
	 * check it before use.
	 */
	private PackageInfo pInfo;
	private Context context;

	public ProjectInfo(Context context) {
		this.context = context;
		CasinoApplication.clearAllLoggers();
		try {
			// Flags 0 asks for only the basic package fields, and these already include
			// versionCode and versionName.
			pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			logger.error("ProjectInfo throw NameNotFoundException, context = "
					+ context + "\n error message: " + e.getMessage());
			e.printStackTrace();
		}
	}

	public int getVersionCode() {
		if (pInfo != null) {
			return pInfo.versionCode;
		} else {
			logger.error("versionCode not found");
			return -1;
		}
	}

	public String getVersionName() {
		if (pInfo != null) {
			return pInfo.versionName;
		} else {
			logger.error("versionName not found");
			return "";
		}
	}

	public String startApplicationLog() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("\n\n").append("==>>>>>>>> START APPLICATION <<<<<<<<== \n")
				.append("device_model: ").append(getDeviceName()).append(", \n")
				.append("app_version: ").append(getVersionName()).append(", \n")
				.append("version_code: ").append(getVersionCode()).append(", \n")
				.append("GEO_CHECK_TIMEOUT: ").append(15L).append(", \n")
				.append("DIALOG_SHOW_TIME_MILLIS: ").append(1800000L).append(", \n")
				.append("CHECK_SESSION_DURATION: ").append(300000).append(", \n")
				.append("BUILD_IDENTIFIER: ").append("PRO").append(", \n")
				.append("LOG_FILE_NAME: ").append("pro_gamingsite.log").append(", \n")
				.append("KEEP_SCREEN_ON: ").append(context.getResources().getBoolean(R.bool.FLAG_KEEP_SCREEN_ON)).append(", \n")
				.append("Tune analytics/subsequent: ").append(true).append("/").append(true).append(", \n")
				.append("FB analytics: ").append(true).append("/").append(false).append(", \n")
				.append("AppsFlyer analytics: ").append(false).append("/").append(false).append(", \n");
		// Each public constant of VERSION_CODES maps a release name to its API level, so comparing
		// with SDK_INT yields the running release's name. If several constants share that level,
		// each match is appended.
		Field[] fields = Build.VERSION_CODES.class.getFields();
		for (Field field : fields) {
			String fieldName = field.getName();
			try {
				// The VERSION_CODES fields are static, so the object passed to getInt is ignored.
				int fieldValue = field.getInt(new Object());
				if (fieldValue == Build.VERSION.SDK_INT && fieldName.length() >= 1) {
					stringBuilder.append("android : ").append(fieldName).append(", ").append("sdk: ").append(fieldValue).append(".");
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		return stringBuilder.toString();
	}

	private String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Avoids naming the maker twice. With manufacturer "maker": model "maker M1" gives "Maker
		// M1", and model "M1" gives "Maker M1".
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Null or empty input gives an empty string; otherwise only the first character is uppercased,
	 * so "abc" becomes "Abc" and "Abc" is returned unchanged.
	 */
	private String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

}
