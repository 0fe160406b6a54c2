/*
 * Types into the dashboard's search box and into the search screen reached from the package list.
 * It then reads the result rows, the message text and the screen a result opens.
 * touchDashboardSearch() first sends a touch so the result area shows, and row() builds a result
 * row through the adapter to read its title.
 */
package com.zenvavia.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/**
 * Job 9: the dashboard's search box and the search screen opened from the exercise list.
 */
public class SearchTest extends AppTestBase {

	@Test
	public void dashboardSearchOpensATheoryFoundByNameAndAnExerciseFoundById() throws Exception {
		unlockTarget(2);
		HomeActivity home = homeOnDashboardAfterExamSync();
		EditText box = touchDashboardSearch(home);
		ListView results = (ListView) home.findViewById(R.id.list_search_structure);

		// The upper-case REIHE still finds Geometrische Reihe, as the only entry.
		box.setText("REIHE");
		assertEquals(View.VISIBLE, results.getVisibility());
		assertEquals(1, results.getAdapter().getCount());
		assertEquals("Geometrische Reihe", row(results, 0));
		clickListRow(results, 0);
		// Theory results open under the tag TheoryFragment|<id>, which here is 203.
		Fragment theory = shownFragment(home, "TheoryFragment|203");
		assertEquals("Geometrische Reihe", ((TextView) theory.getView().findViewById(R.id.txt_action_title)).getText().toString());
		theory.getView().findViewById(R.id.btn_action_back).performClick();
		waitFor(() -> true);

		// A number searches by id, so 101 gives one exercise row.
		box.setText("101");
		assertEquals(1, results.getAdapter().getCount());
		assertEquals("Aufgabe mit ID: 101", row(results, 0));
		clickListRow(results, 0);
		assertTrue(webPageHtml(shownFragment(home, "ExerciseFragment|101")).contains("Bestimme den Grenzwert der Folge"));
	}

	@Test
	public void dashboardSearchTellsWhenNothingIsFoundOrNothingIsEntered() throws Exception {
		unlockTarget(2);
		HomeActivity home = homeOnDashboardAfterExamSync();
		EditText box = touchDashboardSearch(home);
		ListView results = (ListView) home.findViewById(R.id.list_search_structure);
		TextView message = (TextView) home.findViewById(R.id.txt_search_message);

		box.setText("integral");
		assertEquals(View.GONE, results.getVisibility());
		assertEquals(View.VISIBLE, message.getVisibility());
		assertEquals(home.getString(R.string.Search_No_Result_Messages), message.getText().toString());
		// A number with no match gets its own message, which names the number.
		box.setText("999");
		assertEquals("Zur Nummer 999 gibt es weder eine Aufgabe noch einen Merkzettel.", message.getText().toString());
		// Closing clears the text, hides the results and brings back the prompt to enter text.
		home.findViewById(R.id.uni_dashboard_img_close_search).performClick();
		assertEquals("", box.getText().toString());
		assertEquals(View.GONE, results.getVisibility());
		assertEquals(home.getString(R.string.Search_Enter_Text_Messages), message.getText().toString());
	}

	@Test
	public void searchScreenOfTheExerciseListFindsATheoryByIdAndTellsWhenNothingIsFound() throws Exception {
		unlockTarget(2);
		HomeActivity home = homeOnDashboardAfterExamSync();
		home.findViewById(R.id.uni_dashboard_rl_exercise_container).performClick();
		waitFor(() -> true);
		// The search screen opens from the package list's search icon and has its own box, result
		// list and message.
		shownFragment(home, "ParentStructureFragment|2").getView().findViewById(R.id.img_action_search).performClick();
		waitFor(() -> true);
		View search = shownFragment(home, "SearchFragment").getView();
		EditText box = (EditText) search.findViewById(R.id.txt_search);
		ListView results = (ListView) search.findViewById(R.id.list_search_structure);
		TextView message = (TextView) search.findViewById(R.id.txt_search_message);

		box.setText("xyz");
		assertEquals(View.GONE, results.getVisibility());
		assertEquals(home.getString(R.string.Search_No_Result_Messages), message.getText().toString());
		// 202 finds a theory, and a hit shows the list and hides the message.
		box.setText("202");
		assertEquals(View.VISIBLE, results.getVisibility());
		assertEquals(View.GONE, message.getVisibility());
		assertEquals("Merkzettel mit ID: 202", row(results, 0));
		clickListRow(results, 0);
		Fragment theory = shownFragment(home, "TheoryFragment|202");
		assertTrue(webPageHtml(theory).contains("Eine Folge ist monoton fallend"));
	}

	/** Touching the box shows the result area, as on the device. */
	private static EditText touchDashboardSearch(HomeActivity home) {
		EditText box = (EditText) home.findViewById(R.id.uni_dashboard_txt_search);
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (1, 1) with no meta state is enough; its down time and event
		// time are the same instant.
		box.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(View.VISIBLE, home.findViewById(R.id.uni_dashboard_rl_search_container).getVisibility());
		return box;
	}

	private static String row(ListView list, int position) {
		// The row is built with no recycled view, and the title is read from the label that theory
		// and exercise rows share.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.lbl_theory_title)).getText().toString();
	}
}
