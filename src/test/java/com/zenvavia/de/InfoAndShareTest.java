/*
 * Covers the dashboard's info tile and the share menus. openTile() clicks a tile and returns the
 * fragment now in the content frame. share() opens a screen's share menu, picks a row by its text
 * and returns the intent HomeActivity started. The tests compare that intent's action, URI and
 * extras with the app's strings and Constants.
 */
package com.zenvavia.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.zenvavia.de.fragments.StructureFragment;
import com.zenvavia.de.fragments.TheoryFragment;
import com.zenvavia.de.fragments.UnivercityInfoFragment;

import org.junit.Test;

/** Jobs 11 and 12: the university info page, and sharing through the share menus. */
public class InfoAndShareTest extends AppTestBase {

	@Test
	public void infoTileLoadsTheTargetsInfoPage() throws Exception {
		unlockTarget(2);
		HomeActivity home = homeOnDashboardAfterExamSync();

		Fragment info = openTile(home, R.id.uni_dashboard_rl_info_container);

		assertTrue(info instanceof UnivercityInfoFragment);
		WebView page = (WebView) info.getView().findViewById(R.id.web_structure_detail);
		String url = shadowOf(page).getLastLoadedUrl();
		// The URL ends in a query part of one to three digits, so it is matched by a pattern
		// rather than compared exactly.
		assertTrue(url, url.matches("https://img\\.content-host\\.example/graphic/2\\.php\\?source=android_phone&\\d{1,3}"));
	}

	@Test
	public void shareMenuSendsTwitterAndEmailButNotFacebook() throws Exception {
		unlockTarget(2);
		HomeActivity home = homeOnDashboardAfterExamSync();
		Fragment exercises = openTile(home, R.id.uni_dashboard_rl_exercise_container);
		assertTrue(exercises instanceof StructureFragment);

		// The Facebook row starts no activity, so there is no next intent.
		assertNull(share(home, exercises, R.string.Sharing_facebook));

		Intent tweet = share(home, exercises, R.string.Sharing_twitter);
		assertEquals(Intent.ACTION_VIEW, tweet.getAction());
		Uri composer = tweet.getData();
		// Host and path together name the tweet composer. Its text parameter holds the message, a
		// space and then the share link.
		assertEquals("twitter.com/intent/tweet", composer.getHost() + composer.getPath());
		assertEquals(home.getString(R.string.home_twitter_message) + " " + Constants.phone_home_twitter_share_link,
				composer.getQueryParameter("text"));

		Intent mail = share(home, exercises, R.string.Sharing_email);
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:?subject=" + home.getString(R.string.home_email_share_caption), mail.getData().toString());
		// The body is the share message with its LINK placeholder replaced by the quoted link.
		assertEquals(home.getString(R.string.home_email_share_message).replace("LINK", "\"" + Constants.phone_home_email_share_link + "\""),
				mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theoryEmailCarriesItsNameLinkAndCaption() throws Exception {
		unlockTarget(2);
		HomeActivity home = homeOnDashboardAfterExamSync();
		// The theory fragment is committed straight into the content frame with tag
		// TheoryFragment|201, so its share menu is reached without navigating.
		home.getFragmentManager().beginTransaction().add(R.id.content_frame, new TheoryFragment(), "TheoryFragment|201")
				.addToBackStack(null).commit();
		waitFor(() -> true);

		Intent mail = share(home, top(home), R.string.Sharing_email);

		assertEquals("mailto:?subject=" + home.getString(R.string.sharing_email_caption), mail.getData().toString());
		// The expected body is the theory's name, two spaces and then the main share URL.
		assertEquals("Konvergenz  " + home.getString(R.string.sharing_facebook_main_url), mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	private static Fragment openTile(HomeActivity home, int tile) throws Exception {
		home.findViewById(tile).performClick();
		waitFor(() -> true);
		return top(home);
	}

	private static Fragment top(HomeActivity home) {
		return home.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Opens the screen's share menu, taps the row, and returns what HomeActivity started. */
	private static Intent share(HomeActivity home, Fragment screen, int row) throws Exception {
		screen.getView().findViewById(R.id.img_action_share).performClick();
		ListView menu = (ListView) screen.getView().findViewById(R.id.list_share_menu);
		assertEquals(View.VISIBLE, menu.getVisibility());
		// The row is found by its visible text, taken from the same string resource the menu
		// shows.
		shadowOf(menu).clickFirstItemContainingText(home.getString(row));
		waitFor(() -> true);
		assertEquals(View.GONE, menu.getVisibility());
		// getNextStartedActivity removes the intent it returns. Each call therefore sees only what
		// its own row started, and null when nothing was started.
		return shadowOf(home).getNextStartedActivity();
	}
}
