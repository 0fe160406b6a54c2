/*
 * Unlocks target 2, changes exercise rows straight through MassMaticsDB, opens home on its
 * dashboard and reaches a package's statistics through openStatistics, which depends on the
 * fragment tags the app gives the package list and the statistics screen. Download again is judged
 * finished when the latest dialog is a ProgressDialog and home's pd field is null. The tests then
 * read the database to see that the exercise links of structures 11 and 12 are back.
 */
package com.zenvavia.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvavia.de.database.MassMaticsDB;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 7: the statistics of a package and its "download again".
 */
public class StatisticsTest extends AppTestBase {

	@Test
	public void barChartShowsTheStatisticsAndDownloadAgainBringsThePackageBack() throws Exception {
		unlockTarget(2);
		MassMaticsDB db = new MassMaticsDB(RuntimeEnvironment.getApplication());
		db.openDB();
		// Exercise 101 is marked processed and solved before home opens, so the chart counts one
		// edited and one solved exercise.
		db.setExerciseProcessed(101);
		db.setExerciseSolved(101);
		db.closeDB();
		HomeActivity home = homeOnDashboardAfterExamSync();
		Fragment statistics = openStatistics(home);
		ListView rows = (ListView) statistics.getView().findViewById(R.id.list_usage_stats);
		// row adds only single spaces between the three fields, so the leading space before Folgen
		// and Reihen is part of those rows' label text.
		assertEquals("Analysis 33 % 33 %", row(rows, 0));
		assertEquals(" Folgen 50 % 50 %", row(rows, 1));
		assertEquals(" Reihen 0 % 0 %", row(rows, 2));

		// the package's exercises are gone from the structures, as before a download
		db.openDB();
		// With the links deleted, structure 11 has no exercises, so the counts checked after the
		// click can only come from the download.
		db.deleteExerciseBelongsStructure();
		assertEquals(0, db.getExerciseByStructureId(11).size());
		db.closeDB();

		statistics.getView().findViewById(R.id.btn_download_again).performClick();
		// home.pd turning null while the latest dialog is the ProgressDialog marks the download's
		// end.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && home.pd == null);
		// 138 showed it, 350/351/352/206 moved it to the end, 139 closed it
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(home.getString(R.string.Downloading_Packages), shadowOf(progress).getTitle().toString());
		// Progress at 100 together with a dialog no longer showing means the download ran to its
		// end and closed the dialog.
		assertEquals(100, progress.getProgress());
		assertFalse(progress.isShowing());
		db.openDB();
		assertEquals(2, db.getExerciseByStructureId(11).size());
		assertEquals(1, db.getExerciseByStructureId(12).size());
		// The solved mark set before the download is still there after it.
		assertTrue(db.getExerciseById(101).isSolved);
		db.closeDB();
	}

	@Test
	public void downloadAgainEndsAlsoWhenTheUserLeavesTheStatisticsMeanwhile() throws Exception {
		unlockTarget(2);
		MassMaticsDB db = new MassMaticsDB(RuntimeEnvironment.getApplication());
		db.openDB();
		// The links are deleted before home opens, so the download has to restore them.
		db.deleteExerciseBelongsStructure();
		db.closeDB();
		HomeActivity home = homeOnDashboardAfterExamSync();
		Fragment statistics = openStatistics(home);
		// holding home's message queue keeps the download's first message until the user has gone back
		synchronized (Looper.getMainLooper().getQueue()) {
			statistics.getView().findViewById(R.id.btn_download_again).performClick();
			// Going back leaves the statistics screen before the download's first message is
			// handled.
			home.onBackPressed();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Same end condition as in the first test: the download finishes although the screen that
		// started it is gone.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && home.pd == null);
		db.openDB();
		assertEquals(2, db.getExerciseByStructureId(11).size());
		db.closeDB();
	}

	/** Exercises tile, then the bar chart on the first package's row. */
	private static Fragment openStatistics(HomeActivity home) throws Exception {
		// The exercises tile opens the package list, whose tag ends in 2, the target id both tests
		// unlock.
		home.findViewById(R.id.uni_dashboard_rl_exercise_container).performClick();
		waitFor(() -> true);
		ListView packages = (ListView) shownFragment(home, "ParentStructureFragment|2").getView().findViewById(R.id.list_parent_structure);
		// The click goes to the statistics icon inside a freshly built first row, not to the row
		// itself.
		packages.getAdapter().getView(0, null, packages).findViewById(R.id.img_statistics).performClick();
		waitFor(() -> true);
		return shownFragment(home, "UsageStatisticsFragment|10");
	}

	private static String row(ListView list, int position) {
		// The row is built fresh with no view to reuse, so its texts come straight from the
		// adapter's data.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.txt_stats)).getText() + " " + ((TextView) row.findViewById(R.id.txt_edited)).getText() + " "
				+ ((TextView) row.findViewById(R.id.txt_solved)).getText();
	}
}
