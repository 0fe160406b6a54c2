package com.zenvavia.de;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README): launches the manifest's launcher activity the way the launcher
 * does, with the content server stand-in running, and prints what each screen shows until home
 * is shown. Not a test: surefire runs it only when named (-Dtest=StartApp).
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(MassMatics.PACKAGE_NAME);
		final Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		final String[] last = { show(splash) };
		waitFor(() -> {
			String now = texts(splash.getWindow().getDecorView());
			if (!now.equals(last[0])) {
				last[0] = now;
				System.out.println("  " + now);
			}
			return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
		});
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		show(Robolectric.buildActivity(type, next).setup().get());
	}

	private static String show(Activity activity) throws Exception {
		waitFor(() -> true);
		String shown = texts(activity.getWindow().getDecorView());
		System.out.println("== " + activity.getClass().getSimpleName());
		System.out.println("  " + shown);
		return shown;
	}

	/** The visible texts of a view tree, list rows included, separated by " | ". */
	static String texts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return "";
		StringBuilder out = new StringBuilder();
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append(" | ");
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
				out.append("row: ").append(texts(list.getAdapter().getView(i, null, list)));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return out.toString();
	}
}
