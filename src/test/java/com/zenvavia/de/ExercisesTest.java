/*
 * Walks the exercise part of the app. The dashboard's exercises tile opens a list of packages, a
 * package opens its chapters, and a chapter opens a web page listing its exercises, from which a
 * single exercise opens. Screens are found by fragment tags that join a class name and an id, and
 * list rows are built through their adapters. follow() replays a page's links against the
 * WebView's own base URL. Each test checks what pages and rows show after exercises are opened,
 * solved or reopened, or after stored data is changed first.
 */
package com.zenvavia.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvavia.de.adapters.ParentStructureAdapter;
import com.zenvavia.de.database.MassMaticsDB;
import com.zenvavia.de.model.Exercise;
import com.zenvavia.de.model.Structure;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Job 6: from the dashboard's exercises tile through the structure lists and the exercise list
 * page to one exercise, and back. (The exercise opened from a finished exam: ExamTest.)
 */
public class ExercisesTest extends AppTestBase {

	@Test
	public void exerciseOpenedFromItsListIsProcessedThenSolvedAndTheListsShowIt() throws Exception {
		unlockTarget(2);
		HomeActivity home = homeOnDashboardAfterExamSync();
		home.findViewById(R.id.uni_dashboard_rl_exercise_container).performClick();
		waitFor(() -> true);
		ListView packages = (ListView) shownFragment(home, "ParentStructureFragment|2").getView().findViewById(R.id.list_parent_structure);
		// Row text is solved/processed/total, so the first package starts with none of its three
		// exercises solved.
		assertEquals("0/0/3", progress(packages, 0));
		clickListRow(packages, 0);
		ListView chapters = (ListView) shownFragment(home, "ChildStructureFragment|10").getView().findViewById(R.id.list_child_structure);
		assertEquals("0/0/2", progress(chapters, 0));
		clickListRow(chapters, 0);
		Fragment list = shownFragment(home, "StructureDetailFragment|11");
		// The list page receives its exercises as a script array with solved and processed flags
		// for each id.
		assertTrue(webPageHtml(list).contains("exerciseArray = [{id:101,isSolved:false,isProcessed:false},{id:102,"));

		// A list link names the action, then a bar, then the target, which here is exercise 101.
		follow(list, "openExercise|exercise_101");
		Fragment exercise = shownFragment(home, "ExerciseFragment|101");
		String shown = webPageHtml(exercise);
		assertTrue(shown.contains("Bestimme den Grenzwert der Folge"));
		assertTrue(shown.contains("Was passiert mit 1/n"));
		// The solution stays out of the HTML until showSolution asks for it.
		assertFalse(shown.contains("Der Grenzwert ist 0."));
		follow(exercise, "showSolution|101");
		assertTrue(webPageHtml(exercise).contains("Der Grenzwert ist 0."));
		follow(exercise, "markSolved|101");

		exercise.getView().findViewById(R.id.btn_action_back).performClick();
		waitFor(() -> true);
		assertNull(home.getFragmentManager().findFragmentByTag("ExerciseFragment|101"));
		// Back on the list, the page has been loaded again with fresh flags for 101. Both the
		// chapter row and the package row count it once as processed and once as solved.
		assertTrue(webPageHtml(list).contains("exerciseArray = [{id:101,isSolved:true,isProcessed:true},{id:102,isSolved:false,isProcessed:false}];"));
		assertEquals("1/1/2", progress(chapters, 0));
		assertEquals("1/1/3", progress(packages, 0));
	}

	@Test
	public void anExerciseCountsOnceHoweverOftenItIsOpenedOrSolvedAndAMissingOneIsNotOpened() throws Exception {
		unlockTarget(2);
		HomeActivity home = homeOnDashboardAfterExamSync();
		home.findViewById(R.id.uni_dashboard_rl_exercise_container).performClick();
		waitFor(() -> true);
		clickListRow((ListView) shownFragment(home, "ParentStructureFragment|2").getView().findViewById(R.id.list_parent_structure), 0);
		ListView chapters = (ListView) shownFragment(home, "ChildStructureFragment|10").getView().findViewById(R.id.list_child_structure);
		clickListRow(chapters, 0);
		Fragment list = shownFragment(home, "StructureDetailFragment|11");

		// Opening, revealing and marking the same exercise twice must not push the counts past
		// one.
		for (int i = 0; i < 2; i++) {
			follow(list, "openExercise|exercise_102");
			Fragment exercise = shownFragment(home, "ExerciseFragment|102");
			follow(exercise, "showSolution|102");
			follow(exercise, "markSolved|102");
			exercise.getView().findViewById(R.id.btn_action_back).performClick();
			waitFor(() -> true);
		}
		// Exercise 101 is untouched in this test, so the single solved exercise is 102.
		assertEquals("1/1/2", progress(chapters, 0));

		// No exercise 999 exists, so the link opens nothing, and a toast says the content is not
		// available.
		follow(list, "openExercise|exercise_999");
		assertNull(home.getFragmentManager().findFragmentByTag("ExerciseFragment|999"));
		assertEquals(home.getString(R.string.contentNotAvailable), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aStructureWhoseExercisesAreAllPartsOfOthersOpensWithItsTitleAndAnEmptyList() throws Exception {
		unlockTarget(2);
		MassMaticsDB db = new MassMaticsDB(RuntimeEnvironment.getApplication());
		db.openDB();
		// The change is written before the home screen is built, so every later screen reads it
		// from the database.
		Exercise part = db.getExerciseById(103);
		// a part of exercise 101 now, so structure 12 lists no exercise of its own
		part.parent_id = 101;
		db.updateExercise(part);
		db.closeDB();
		HomeActivity home = homeOnDashboardAfterExamSync();
		home.findViewById(R.id.uni_dashboard_rl_exercise_container).performClick();
		waitFor(() -> true);
		clickListRow((ListView) shownFragment(home, "ParentStructureFragment|2").getView().findViewById(R.id.list_parent_structure), 0);
		// Row 1 of the chapter list is structure 12.
		clickListRow((ListView) shownFragment(home, "ChildStructureFragment|10").getView().findViewById(R.id.list_child_structure), 1);
		Fragment list = shownFragment(home, "StructureDetailFragment|12");
		// The title still comes from the structure when its exercise list is empty.
		assertEquals("Reihen", ((TextView) list.getView().findViewById(R.id.txt_action_title)).getText().toString());
		assertTrue(webPageHtml(list).contains("exerciseArray = [];"));
	}

	@Test
	public void aRecycledStructureRowShowsItsNewStructureOnly() {
		// a university's purchased package without subtitle or exercises, then a buyable one
		Structure old = new Structure(), next = new Structure();
		old.id = 250;
		old.name = old.subTitle = "";
		// Only old is marked purchased. next is buyable and has a subtitle and three exercises.
		old.is_buyable = old.is_purchased = next.is_buyable = true;
		next.id = 20;
		next.name = "Reihen";
		next.subTitle = "Geometrische Reihe";
		next.exerciseCount = 3;
		ListView parent = new ListView(RuntimeEnvironment.getApplication());
		ParentStructureAdapter adapter = new ParentStructureAdapter(RuntimeEnvironment.getApplication(), R.layout.single_parent_structure,
				new ArrayList<Structure>(Arrays.asList(old, next)), null);
		// The row built for position 0 is passed back as the recycled view for position 1. Every
		// view the old row hid or changed must therefore be set again for the new one.
		View row = adapter.getView(1, adapter.getView(0, null, parent), parent);
		assertEquals(View.VISIBLE, row.findViewById(R.id.lbl_structure_subtitle).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.lbl_progress).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.img_arrow).getVisibility());
		// For next, which is not marked purchased, statistics stay hidden and the download icon
		// shows.
		assertEquals(View.GONE, row.findViewById(R.id.img_statistics).getVisibility());
		assertEquals(R.drawable.btn_download, shadowOf(((ImageView) row.findViewById(R.id.img_download)).getDrawable()).getCreatedFromResId());
	}

	/** A structure row's "solved/processed/exercises" text. */
	private static String progress(ListView list, int position) {
		// A fresh row is built on each call with no recycled view, so the text reflects the
		// adapter's current data.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.lbl_progress)).getText().toString();
	}

	/** Follows a link of the page as the WebView does: resolved against the page's base URL. */
	private static void follow(Fragment screen, String link) throws Exception {
		// Both the list page and an exercise use the web_structure_detail view, so one helper
		// serves both.
		WebView web = (WebView) screen.getView().findViewById(R.id.web_structure_detail);
		String base = shadowOf(web).getLastLoadDataWithBaseURL().baseUrl;
		// A slash is added only when the base lacks one: base B gives B/ followed by the link, and
		// base B/ stays B/ followed by the link.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, (base.endsWith("/") ? base : base + "/") + link);
		waitFor(() -> true);
	}
}
