/*
 * Each test starts from openHome, which creates the database, runs the startup sync and opens
 * HomeActivity with no target active. The tests then tap list rows, fill the sign-in dialog and
 * handle the EULA screen. Fragment lookups go through the home field by tag, including
 * SunContentTargetFragment as the app spells it. assertUnlockedAndRestartedOnDashboard is the
 * shared end: it waits for the restart intent, checks the download dialog, the wake lock, the EULA
 * flag and the activated target. It then opens the restarted home and expects that target's
 * dashboard instead of the target list.
 */
package com.zenvavia.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenvavia.de.database.MassMaticsDB;
import com.zenvavia.de.model.ContentTargets;
import com.zenvavia.de.synchronize.StartupSync;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 3 and 4: home without an active target lists the content targets; a parent opens its
 * children; an inactive leaf asks for sign-in, then the EULA, downloads its content with a progress
 * dialog and home restarts on its dashboard. Once through UnivercitiesFragment (top-level leaf 2),
 * once through SubContentTargetFragment (child 3 of 5).
 */
public class UniversitiesTest extends AppTestBase {
	/**
	 * Set in openHome; list, eula and the final check read their fragments and state from it.
	 */
	private Activity home;

	/** The first start has stored the content targets; none is active yet. */
	@Before
	public void openHome() throws Exception {
		MassMaticsDB db = new MassMaticsDB(RuntimeEnvironment.getApplication());
		db.createDataBase();
		// Runs before HomeActivity is built, so home finds the targets stored and none of them
		// active.
		new StartupSync(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()), db).startSync();
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waitFor(() -> true);
	}

	@Test
	public void topLevelLeafUnlocksThroughSignInAndEula() throws Exception {
		ListView list = list("UnivercitiesFragment", R.id.list_univercities);
		assertEquals(2, list.getAdapter().getCount());
		// the row's icon is the one the server has for the target, loaded through the image loader
		final ImageView icon = (ImageView) list.getChildAt(0).findViewById(R.id.img_univercity_name);
		// Decoded from the file the server serves for this target, relative to the working
		// directory; sameAs then compares pixels, not objects.
		final Bitmap served = BitmapFactory.decodeFile("stubs/content-server/data/icons/see.png");
		waitFor(() -> icon.getDrawable() instanceof BitmapDrawable && served.sameAs(((BitmapDrawable) icon.getDrawable()).getBitmap()));

		tap(list, 0);
		Dialog signIn = ShadowDialog.getLatestDialog();
		signIn(signIn, "student", "falsch");
		// A wrong password must bring the unauthorised toast; the same dialog is reused for the
		// next attempt, and signIn asserts it is still showing.
		waitFor(() -> RuntimeEnvironment.getApplication().getString(R.string.Univercity_User_UnAuthorised).equals(ShadowToast.getTextOfLatestToast()));
		signIn(signIn, "student", "geheim");
		// With the EULA not yet accepted, a successful sign-in brings up the EULA screen.
		waitFor(() -> eula() != null);

		// disagree: the dialog, the EULA screen closes and stays unaccepted
		eula().getView().findViewById(R.id.eula_disagree).performClick();
		waitFor(() -> eula() == null);
		assertFalse(MassMatics.getEulaAccepted(home));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.eula_disagree_dialog_text),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// Disagreeing did not unlock the target, so tapping it again asks for sign-in in a new
		// dialog.
		tap(list, 0);
		signIn(ShadowDialog.getLatestDialog(), "student", "geheim");
		waitFor(() -> eula() != null);
		eula().getView().findViewById(R.id.eula_agree).performClick();
		assertUnlockedAndRestartedOnDashboard(2);
	}

	@Test
	public void childOfParentUnlocksThroughSignInAndEula() throws Exception {
		tap(list("UnivercitiesFragment", R.id.list_univercities), 1);
		// Row 1 is a parent: tapping it opens its children instead of a sign-in dialog.
		waitFor(() -> home.getFragmentManager().findFragmentByTag("SunContentTargetFragment") != null);
		ListView children = list("SunContentTargetFragment", R.id.list_sub_content_targets);
		assertEquals(2, children.getAdapter().getCount());
		// The adapter's items are ContentTargets, and the children come in the order 3, 4.
		assertEquals(3, ((ContentTargets) children.getAdapter().getItem(0)).contentTargetId);
		assertEquals(4, ((ContentTargets) children.getAdapter().getItem(1)).contentTargetId);

		tap(children, 0);
		Dialog signIn = ShadowDialog.getLatestDialog();
		signIn(signIn, "student", "falsch");
		waitFor(() -> RuntimeEnvironment.getApplication().getString(R.string.Univercity_User_UnAuthorised).equals(ShadowToast.getTextOfLatestToast()));
		signIn(signIn, "student", "geheim");
		waitFor(() -> eula() != null);
		eula().getView().findViewById(R.id.eula_agree).performClick();
		assertUnlockedAndRestartedOnDashboard(3);
	}

	@Test
	public void withTheEulaAcceptedBeforeATopLevelLeafUnlocksAtOnce() throws Exception {
		// With the flag stored beforehand, no EULA screen is waited for, and sign-in leads
		// straight to the download.
		MassMatics.setEulaAccepted(home, true);
		tap(list("UnivercitiesFragment", R.id.list_univercities), 0);
		signIn(ShadowDialog.getLatestDialog(), "student", "geheim");
		assertUnlockedAndRestartedOnDashboard(2);
	}

	@Test
	public void withTheEulaAcceptedBeforeAChildUnlocksAtOnce() throws Exception {
		MassMatics.setEulaAccepted(home, true);
		tap(list("UnivercitiesFragment", R.id.list_univercities), 1);
		tap(list("SunContentTargetFragment", R.id.list_sub_content_targets), 0);
		signIn(ShadowDialog.getLatestDialog(), "student", "geheim");
		assertUnlockedAndRestartedOnDashboard(3);
	}

	/**
	 * Download with the progress dialog, the screen's wake lock released, target active, home
	 * started again on its dashboard.
	 */
	private void assertUnlockedAndRestartedOnDashboard(int contentTargetId) throws Exception {
		// Everything below is checked once home has asked for its restart.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Downloading_Packages),
				shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
		assertTrue(home.isFinishing());
		// The latest wake lock the app created must be released by this point.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Agreeing on the EULA screen, or setting the flag before the tap, leaves the EULA
		// accepted.
		assertTrue(MassMatics.getEulaAccepted(home));
		MassMaticsDB db = new MassMaticsDB(home);
		db.openDB();
		assertTrue(db.isContentTargetActivated(contentTargetId));
		db.closeDB();

		// Taken off the queue and used to build the new home, as the system would.
		Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), restart.getComponent().getClassName());
		Activity again = Robolectric.buildActivity(HomeActivity.class, restart).setup().get();
		waitFor(() -> true);
		// The restarted home shows the dashboard tagged with the target id, not the target list.
		assertNotNull(again.getFragmentManager().findFragmentByTag("UniDashBoardFragment|" + contentTargetId));
		assertNull(again.getFragmentManager().findFragmentByTag("UnivercitiesFragment"));
	}

	private ListView list(String fragmentTag, int listId) {
		return (ListView) home.getFragmentManager().findFragmentByTag(fragmentTag).getView().findViewById(listId);
	}

	private Fragment eula() {
		return home.getFragmentManager().findFragmentByTag("EulaFragment");
	}

	private static void tap(ListView list, int position) throws Exception {
		View row = list.getAdapter().getView(position, null, list);
		// Passing the adapter's row and item id makes the list run its item-click listener as a
		// real tap would.
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		waitFor(() -> true);
	}

	/** Fills the sign-in dialog and presses its submit button. */
	private static void signIn(Dialog dialog, String user, String password) {
		// Fails when an earlier submit has closed the dialog, so a retry with the same dialog
		// needs the earlier attempt to have been rejected.
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.txt_user_name)).setText(user);
		((EditText) dialog.findViewById(R.id.txt_password)).setText(password);
		dialog.findViewById(R.id.btn_submit).performClick();
	}
}
