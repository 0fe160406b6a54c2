/*
 * Opens SplashActivity with a VIEW intent that carries an exam link and follows what the splash
 * does. With a university unlocked and an exam number given, it asks for confirmation, and the
 * answer decides whether the exam is downloaded. The tests check which activities the splash
 * starts before it finishes. The startup sync and the dialog run at the same time. syncOver waits
 * for currentExamStatus to reach "OtherSyncAlreadyFinished", so some tests press a button after
 * the sync, while others press it while the sync is still running. started collects the intents
 * recorded by the application shadow once the splash is finishing.
 */
package com.zenvavia.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Job 2: SplashActivity opened from an exam link (http://127.0.0.1:8765/start?exam=N). */
public class ExamLinkTest extends AppTestBase {

	/** The link form of the manifest's VIEW intent filter. */
	private static SplashActivity openLink(int examId) {
		return openLink("?exam=" + examId);
	}

	private static SplashActivity openLink(String query) {
		// The host and port are those of the server that AppTestBase starts.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8765/start" + query));
		return Robolectric.buildActivity(SplashActivity.class, link).setup().get();
	}

	private static AlertDialog confirmation(SplashActivity splash) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Checking the title makes sure the latest dialog is the exam-download confirmation and
		// not some other dialog.
		assertEquals(splash.getString(R.string.exam_download_dialog_title), shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	/** The startup sync has finished while the dialog is open; its buttons now lead on. */
	private static void syncOver(final SplashActivity splash) throws Exception {
		// The cast selects String.valueOf(Object), so a null status reads as "null" and the loop
		// keeps waiting instead of throwing.
		waitFor(() -> String.valueOf((Object) splash.currentExamStatus).equals("OtherSyncAlreadyFinished"));
	}

	/** The splash has left: the activities it started, in order. */
	private static void assertOnlyHomeStarted(SplashActivity splash) throws Exception {
		List<Intent> started = started(splash);
		assertEquals(1, started.size());
		assertEquals(HomeActivity.class.getName(), started.get(0).getComponent().getClassName());
	}

	private static List<Intent> started(final SplashActivity splash) throws Exception {
		// Intents are collected only once the splash is finishing.
		waitFor(() -> splash.isFinishing());
		List<Intent> started = new ArrayList<Intent>();
		// the shadow hands out the latest first
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
			started.add(0, i);
		return started;
	}

	@Test
	public void yesDownloadsTheExamAndOpensItsIntroOverHome() throws Exception {
		unlockTarget(2);
		SplashActivity splash = openLink(1);
		// answered while the startup sync still runs
		confirmation(splash).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		List<Intent> started = started(splash);
		// Two starts: HomeActivity first, then the exam intro above it.
		assertEquals(2, started.size());
		assertEquals(HomeActivity.class.getName(), started.get(0).getComponent().getClassName());
		Intent intro = started.get(1);
		assertEquals(ExamIntroActivity.class.getName(), intro.getComponent().getClassName());
		// The exam number from the link reaches the intro as the "exam" extra.
		assertEquals(1, intro.getIntExtra("exam", 0));
		assertEquals(MassMatics.EXAM_TYPE_MANDATORY, intro.getIntExtra("ExamType", 0));
		// the exam came with the link's download: unlocking the university stores no exams
		ExamIntroActivity shown = Robolectric.buildActivity(ExamIntroActivity.class, intro).setup().get();
		// The intro reads the exam by that extra, so its name shows that exam 1 was stored.
		assertEquals("Probeklausur Analysis", ((TextView) shown.findViewById(R.id.exam_intro_txt_name)).getText().toString());
	}

	@Test
	public void noAfterTheSyncGoesHomeOnly() throws Exception {
		unlockTarget(2);
		final SplashActivity splash = openLink(1);
		// This test, unlike the first, waits for the sync to end before answering.
		syncOver(splash);
		confirmation(splash).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// Declining leads only to HomeActivity, with no intro.
		assertOnlyHomeStarted(splash);
	}

	@Test
	public void anExamTheServerLacksIsNotAvailableAndHomeSaysSo() throws Exception {
		unlockTarget(2);
		// The server has no exam 99.
		final SplashActivity splash = openLink(99);
		syncOver(splash);
		// accepted once the startup sync is over: the button starts the download itself
		confirmation(splash).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		List<Intent> started = started(splash);
		// The static flag carries the failure to HomeActivity, which shows the not-available
		// dialog when it is set up.
		assertTrue(MassMatics.isExamNotAvailable);
		assertEquals(1, started.size());
		Intent home = started.get(0);
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		HomeActivity shown = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(shown.getString(R.string.exam_content_target_not_available_dialog_message), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void withNoUniversityUnlockedHomeAsksToUnlockOneFirst() throws Exception {
		// No unlockTarget here, so no content target is active and no confirmation dialog appears.
		SplashActivity splash = openLink(1);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		List<Intent> started = started(splash);
		assertEquals(1, started.size());
		HomeActivity shown = Robolectric.buildActivity(HomeActivity.class, started.get(0)).setup().get();
		// The universities screen is found by its tag, and the dialog asks to unlock a university
		// first.
		assertNotNull(shown.getFragmentManager().findFragmentByTag("UnivercitiesFragment"));
		assertEquals(shown.getString(R.string.exam_any_content_target_not_available_dialog_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aLinkWithoutAnExamNumberStartsAsUsual() throws Exception {
		unlockTarget(2);
		// An empty query leaves the link with no exam parameter.
		SplashActivity splash = openLink("");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertOnlyHomeStarted(splash);
	}

	@Test
	public void yesWhileTheConnectionIsLostGoesHome() throws Exception {
		unlockTarget(2);
		SplashActivity splash = openLink(1);
		confirmation(splash).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ConnectivityManager cm = (ConnectivityManager) splash.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is marked disconnected after yes is pressed, while the download is pending.
		// The splash then starts only HomeActivity.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

		assertOnlyHomeStarted(splash);
	}
}
