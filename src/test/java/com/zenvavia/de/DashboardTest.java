/*
 * Drives HomeActivity's university dashboard under Robolectric after unlockTarget(2) has synced
 * and activated content target 2. Each test taps views as a user would, then calls waitFor so that
 * main-looper work and background threads settle before it asserts. Screens opened from the tiles
 * are fragments shown in R.id.content_frame and pushed on the back stack. openTile and back check
 * that the stack goes from 0 to 1 and back to 0, and that the dashboard is on top again. text
 * reads the dashboard's views through the activity, so counts can be checked while another screen
 * covers it.
 */
package com.zenvavia.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.zenvavia.de.database.MassMaticsDB;
import com.zenvavia.de.fragments.ExamListFragment;
import com.zenvavia.de.fragments.StructureFragment;
import com.zenvavia.de.fragments.TheoryStructureListFragment;
import com.zenvavia.de.fragments.UnivercityDashboardFragment;
import com.zenvavia.de.fragments.UnivercityInfoFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** Job 5: the university dashboard, its tiles, the sync icon, back and the exit dialog. */
public class DashboardTest extends AppTestBase {

	@Test
	public void dashboardShowsTargetAndCountsAfterItsExamSync() throws Exception {
		unlockTarget(2);
		HomeActivity home = homeOnDashboardAfterExamSync();

		assertTrue(top(home) instanceof UnivercityDashboardFragment);
		assertEquals("Hochschule am See", text(home, R.id.txt_action_title));
		// Both counts are 1 for the content of target 2: one mandatory exam and one seminar.
		assertEquals("1", text(home, R.id.uni_dashboard_txt_exam_count));
		assertEquals("1", text(home, R.id.uni_dashboard_txt_seminar_count));
	}

	@Test
	public void countsAreReadAgainOnReturnToDashboard() throws Exception {
		unlockTarget(2);
		HomeActivity home = homeOnDashboardAfterExamSync();
		// Opening a screen first matters: the counts are only read again when back brings the
		// dashboard back.
		openTile(home, R.id.uni_dashboard_rl_exam_container);
		// what ExamActivity stores when the exam is finished: a used mandatory exam no longer counts
		MassMaticsDB db = new MassMaticsDB(home);
		db.openDB();
		db.increaseUsedCountForExamId(1);
		db.closeDB();

		back(home);

		// The count falls from 1 to 0 only if the dashboard queries the database again on return
		// instead of keeping its first value.
		assertEquals("0", text(home, R.id.uni_dashboard_txt_exam_count));
	}

	@Test
	public void infoBadgeShowsUntilInfoIsOpenedAlsoAfterTheNextStart() throws Exception {
		unlockTarget(2);
		HomeActivity home = homeOnDashboardAfterExamSync();
		assertEquals("1", text(home, R.id.uni_dashboard_txt_info_count));

		openTile(home, R.id.uni_dashboard_rl_info_container);
		back(home);
		// Opening the info screen clears the badge from 1 to 0.
		assertEquals("0", text(home, R.id.uni_dashboard_txt_info_count));

		// the sync icon's splash runs the startup sync again and opens home anew
		home.findViewById(R.id.img_action_menu_sync).performClick();
		// The intent the sync icon started is fed to a real SplashActivity, so the startup sync
		// runs again. Its start of HomeActivity is then read through home's shadow.
		Robolectric.buildActivity(SplashActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		assertEquals(HomeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// A new dashboard still shows 0, so the opened state of the info screen is stored, not
		// only kept in the old activity.
		assertEquals("0", text(homeOnDashboardAfterExamSync(), R.id.uni_dashboard_txt_info_count));
	}

	@Test
	public void eachTileOpensItsScreenAndBackReturnsToDashboard() throws Exception {
		unlockTarget(2);
		HomeActivity home = homeOnDashboardAfterExamSync();

		assertTrue(openTile(home, R.id.uni_dashboard_rl_exercise_container) instanceof StructureFragment);
		back(home);
		assertTrue(openTile(home, R.id.uni_dashboard_rl_cheatsheet_container) instanceof TheoryStructureListFragment);
		back(home);
		Fragment exams = openTile(home, R.id.uni_dashboard_rl_exam_container);
		assertTrue(exams instanceof ExamListFragment);
		// Exams and seminars use the same fragment class. Only the ExamType argument tells them
		// apart.
		assertEquals(MassMatics.EXAM_TYPE_MANDATORY, exams.getArguments().getInt("ExamType"));
		back(home);
		Fragment seminars = openTile(home, R.id.uni_dashboard_rl_seminar_container);
		assertTrue(seminars instanceof ExamListFragment);
		assertEquals(MassMatics.EXAM_TYPE_OPTIONAL, seminars.getArguments().getInt("ExamType"));
		back(home);
		assertTrue(openTile(home, R.id.uni_dashboard_rl_info_container) instanceof UnivercityInfoFragment);
		back(home);
	}

	@Test
	public void syncIconStartsTheSplashAsANewTask() throws Exception {
		unlockTarget(2);
		HomeActivity home = homeOnDashboardAfterExamSync();

		home.findViewById(R.id.img_action_menu_sync).performClick();

		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
		// The flags are compared exactly, so any added flag fails the test.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
	}

	@Test
	public void backOnDashboardAsksToExitAndYesFinishes() throws Exception {
		unlockTarget(2);
		HomeActivity home = homeOnDashboardAfterExamSync();

		// On the dashboard itself the back button opens the exit dialog instead of popping a
		// screen.
		home.findViewById(R.id.btn_action_back).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.Exit_Dialog_Message), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// waitFor lets the work queued by the click run before isFinishing is checked.
		waitFor(() -> true);
		assertTrue(home.isFinishing());
	}

	@Test
	public void leavingBeforeTheDashboardsExamSyncEndsIsNoCrash() throws Exception {
		unlockTarget(2);
		List<Runnable> examSync = new ArrayList<Runnable>();
		// The executor override collects each AsyncTask's runnable instead of running it, so the
		// dashboard's exam sync is held back. get(0) assumes the first task queued is that sync.
		ShadowPausedAsyncTask.overrideExecutor(examSync::add);
		Robolectric.buildActivity(HomeActivity.class).setup().pause().stop().destroy();
		// the exam sync ends only after the user has left
		Thread sync = new Thread(examSync.get(0));
		// The held sync runs on its own thread while the activity is already destroyed. The looper
		// idle in waitFor then delivers its result, and the test passes if nothing throws.
		sync.start();
		sync.join();
		waitFor(() -> true);
	}

	private static Fragment openTile(HomeActivity home, int tile) throws Exception {
		home.findViewById(tile).performClick();
		waitFor(() -> true);
		// Each tile must push exactly one back-stack entry.
		assertEquals(1, home.getFragmentManager().getBackStackEntryCount());
		return top(home);
	}

	/** The back button of the screen on top, as the user taps it. */
	private static void back(HomeActivity home) throws Exception {
		top(home).getView().findViewById(R.id.btn_action_back).performClick();
		waitFor(() -> true);
		assertEquals(0, home.getFragmentManager().getBackStackEntryCount());
		assertTrue(top(home) instanceof UnivercityDashboardFragment);
		// A null latest dialog shows that back on a pushed screen popped it without raising the
		// exit dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	private static Fragment top(HomeActivity home) {
		// The fragment currently in content_frame, which is the dashboard when the back stack is
		// empty.
		return home.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** A text of the dashboard, also while another screen lies over it. */
	private static String text(HomeActivity home, int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	@Test
	public void oneDownloadCompletedReleasesTheWakeLock() throws Exception {
		unlockTarget(2);
		HomeActivity home = homeOnDashboardAfterExamSync();
		// fresh install, then the download, then its end
		home.mHandler.sendEmptyMessage(137);
		home.mHandler.sendEmptyMessage(138);
		home.mHandler.sendEmptyMessage(139);
		waitFor(() -> home.pd == null);
		assertFalse(home.mWakeLock.isHeld());
	}
}
