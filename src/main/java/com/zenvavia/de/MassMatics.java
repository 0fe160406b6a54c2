/*
 * Sets up app-wide state when the process starts. onCreate stores the application context, creates
 * the external data folder in sdPath and installs the crash handler. The static helpers isOnline
 * and dpToPx use that context, so they work only after onCreate has run. The public static fields
 * are flags read and written across screens, and the preference helpers read and write one private
 * SharedPreferences file.
 */
package com.zenvavia.de;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.TypedValue;

import com.zenvavia.de.crashreporting.CustomExceptionHandler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The application: app-wide flags and settings, and the crash reporter.
 */
public class MassMatics extends Application {
	public static final String PACKAGE_NAME = "com.zenvavia.de";
	public static final int APP_VERSION_CODE = 1;
	// the values the exam table stores in exam_type
	public static final int EXAM_TYPE_MANDATORY = 1;
	public static final int EXAM_TYPE_OPTIONAL = 2;
	/**
	 * StartupSync reads "isDatabaseSynced" from a file named by the same literal, so renaming this
	 * breaks that lookup.
	 */
	private static final String PREFERENCES = "massmaticsSharedPreference";

	public static boolean isAnyContentTargetAvailable = true;
	public static boolean isContentTargetNotAvailable = false;
	public static boolean isExamNotAvailable = false;
	public static boolean isLargeLayout = false;
	public static boolean isPackageRedownloadInProgress = false;
	/**
	 * Both version flags are computed once, when the class loads.
	 */
	public static boolean isFroyoAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	public static boolean isICSAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	public static int CURRENT_CONTENT_TARGET_ID = 0;
	public static int EXAM_CONTENT_TARGET_ID = 0;
	public static String sdPath;

	/**
	 * Null until onCreate runs, so getAppContext returns null before that.
	 */
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		// Fragments load their pages with this folder as the file base, and StartupSync unzips
		// images into it.
		sdPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + PACKAGE_NAME
				+ "/.MassMatics";
		// mkdirs also creates missing parents, and its result is ignored, so an existing folder is
		// fine.
		new File(sdPath).mkdirs();
		// Replaces the default handler for every thread; it is given the data folder and the base
		// URL with "crash_report" appended.
		Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(sdPath, getString(R.string.base_url)
				+ "crash_report"));
	}

	public static Context getAppContext() {
		return context;
	}

	public static boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which counts as offline.
		return info != null && info.isConnected();
	}

	public static int dpToPx(int dp) {
		// Multiplies by the screen density and truncates: 10 dp at density 1.5 gives 15 px, and 3
		// dp at 1.33 gives 3.99, returned as 3.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources()
				.getDisplayMetrics());
	}

	/** Now in UTC as 'YYYY-MM-DD HH:MM:SS', the form the exam dates are stored and compared in. */
	public static String getDateTimeInUTC() {
		// A new formatter is made per call because SimpleDateFormat is not thread-safe;
		// zero-padded fixed-width fields make string order match time order.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	/** Links the stylesheet for this screen size into the template's __CSS_FILE__ placeholder. */
	public static String getCSSReplacedTemplate(String template) {
		return template.replace("__CSS_FILE__", isLargeLayout ? "style_tablet.css" : "style_phone.css");
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static boolean getEulaAccepted(Context context) {
		return getPreferences(context).getBoolean("eulaAccepted", false);
	}

	public static void setEulaAccepted(Context context, boolean accepted) {
		// commit writes synchronously before returning, and its success flag is ignored; the other
		// setters work the same way.
		getPreferences(context).edit().putBoolean("eulaAccepted", accepted).commit();
	}

	public static int getLastVisitedContentTarget(Context context) {
		// Zero when nothing has been stored yet.
		return getPreferences(context).getInt("lastVisitedContentTarget", 0);
	}

	public static void setLastVisitedContentTarget(Context context, int contentTargetId) {
		getPreferences(context).edit().putInt("lastVisitedContentTarget", contentTargetId).commit();
	}

	public static String getLastInfoUpdate(Context context) {
		return getPreferences(context).getString("lastInfoUpdate", "");
	}

	public static void setLastInfoUpdate(Context context, String lastInfoUpdate) {
		getPreferences(context).edit().putString("lastInfoUpdate", lastInfoUpdate).commit();
	}
}
