package com.zenvavia.de;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.zenvavia.de.database.MassMaticsDB;
import com.zenvavia.de.synchronize.StartupSync;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import contentserver.ContentServer;

/**
 * Shared set-up: the content server stand-in on base_url's port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static ContentServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = ContentServer.start(8765);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * The state a user reaches by starting the app and unlocking a university: the database
	 * installed, the startup sync run, then the university's downloads as the university screens
	 * run them after sign-in and the EULA, and the target active.
	 */
	protected static void unlockTarget(int contentTargetId) throws Exception {
		MassMaticsDB db = new MassMaticsDB(RuntimeEnvironment.getApplication());
		db.createDataBase();
		StartupSync sync = new StartupSync(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()), db);
		sync.startSync();
		sync.syncUnivercityLatestForStructures(contentTargetId);
		sync.downloadUnivercityPackageWithContentTargetId(contentTargetId);
		sync.downloadContentTargetTheories(contentTargetId);
		sync.syncExerciseCount(new ArrayList<Integer>(Arrays.asList(contentTargetId)));
		db.openDB();
		db.setContentTargetActive(contentTargetId);
		db.closeDB();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * HomeActivity started as the splash starts it, once its dashboard's own exam sync has shown
	 * the counts (the fragment's AsyncTask then is done with the database).
	 */
	protected static HomeActivity homeOnDashboardAfterExamSync() throws Exception {
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		final View examCount = home.findViewById(R.id.uni_dashboard_txt_exam_count);
		waitFor(() -> examCount.getVisibility() == View.VISIBLE);
		return home;
	}

	/** The fragment added under this tag (the tags carry the ids the screens read). */
	protected static android.app.Fragment shownFragment(android.app.Activity activity, String tag) {
		android.app.Fragment fragment = activity.getFragmentManager().findFragmentByTag(tag);
		org.junit.Assert.assertNotNull(tag, fragment);
		return fragment;
	}

	/** Taps a row of the list as the user does, then lets the screen it opens come up. */
	protected static void clickListRow(android.widget.ListView list, int position) throws Exception {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		waitFor(() -> true);
	}

	/** The HTML last loaded into a screen's page (the WebView web_structure_detail). */
	protected static String webPageHtml(android.app.Fragment screen) {
		return shadowOf((android.webkit.WebView) screen.getView().findViewById(R.id.web_structure_detail)).getLastLoadDataWithBaseURL().data;
	}

	/** Runs the main looper until the condition holds, while the app's threads work. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
