/*
 * Walks from the dashboard's cheat-sheet tile down to one theory, finding each screen by its
 * fragment tag: the theory structures of target 2, the chosen structure, the article list and the
 * theory with id 202. title reads a screen's action-bar title, and row reads one label of a
 * freshly built list row.
 */
package com.zenvavia.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/**
 * Job 8: cheat sheets, from the dashboard's tile through the theory structures and a structure's
 * articles to one theory.
 */
public class TheoriesTest extends AppTestBase {

	@Test
	public void cheatSheetTileLeadsThroughTheStructuresToATheory() throws Exception {
		unlockTarget(2);
		HomeActivity home = homeOnDashboardAfterExamSync();
		home.findViewById(R.id.uni_dashboard_rl_cheatsheet_container).performClick();
		waitFor(() -> true);

		ListView top = (ListView) shownFragment(home, "TheoryStructureFragment|2").getView().findViewById(R.id.list_theory_structure);
		assertEquals("Grundlagen", row(top, 0, R.id.lbl_theory_structure_title));
		clickListRow(top, 0);
		Fragment basics = shownFragment(home, "TheoryStructureFragment|2|20|Grundlagen");
		assertEquals("Grundlagen", title(basics));
		ListView chapters = (ListView) basics.getView().findViewById(R.id.list_theory_structure);
		assertEquals("Reihen", row(chapters, 1, R.id.lbl_theory_structure_title));
		// The second chapter's label is checked, but the first chapter is opened, which leads to
		// the Folgen articles.
		clickListRow(chapters, 0);

		Fragment articles = shownFragment(home, "TheoryArticlesListFragment");
		assertEquals("Folgen", title(articles));
		ListView list = (ListView) articles.getView().findViewById(R.id.list_theory_articles);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Monotonie", row(list, 1, R.id.lbl_theory_structure_title));
		// Row 1, Monotonie, opens the theory with id 202.
		clickListRow(list, 1);

		Fragment theory = shownFragment(home, "TheoryFragment|202");
		assertEquals("Monotonie", title(theory));
		assertTrue(webPageHtml(theory).contains("Eine Folge ist monoton fallend"));
		theory.getView().findViewById(R.id.btn_action_back).performClick();
		waitFor(() -> true);
		// The back button removes the theory fragment, so its tag no longer finds it.
		assertNull(home.getFragmentManager().findFragmentByTag("TheoryFragment|202"));
	}

	private static String title(Fragment screen) {
		return ((TextView) screen.getView().findViewById(R.id.txt_action_title)).getText().toString();
	}

	private static String row(ListView list, int position, int label) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(label)).getText().toString();
	}
}
