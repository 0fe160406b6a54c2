/*
 * Drives SplashActivity from the package's launch intent under Robolectric and checks which
 * activity it starts next. launch builds and sets up a fresh SplashActivity on each call.
 * nextStarted waits until the shadow application has recorded a started intent, then takes it off
 * that queue, so each call returns the next intent not yet read. goOffline replaces the active
 * network with a disconnected one and has to run before launch to affect that start. The first
 * test's offline start depends on the targets its own first start stored.
 */
package com.zenvavia.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

/**
 * Job 1: the launcher starts SplashActivity, which installs the database, copies the bundled
 * images, syncs with the content server and opens home; offline it opens home only when targets
 * are stored, else the no-internet screen.
 */
public class StartTest extends AppTestBase {

	@Test
	public void startSyncsAndOpensHomeWithTheTargetList() throws Exception {
		Activity splash = launch();
		Intent home = nextStarted();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		// Compared for equality, so the home intent must carry exactly these two flags and no
		// other; together they clear the task that held the splash.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());
		// Finishing is waited for here, while the offline test below asserts it at once.
		waitFor(() -> splash.isFinishing());
		// the bundled images copied, the server's image zip unpacked, the newest info date kept
		String appDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + MassMatics.PACKAGE_NAME;
		assertTrue(new File(appDir + "/images/correct_image.png").exists());
		assertTrue(new File(MassMatics.sdPath + "/folge.png").exists());
		assertEquals("2024-03-01 09:00:00", MassMatics.getLastInfoUpdate(RuntimeEnvironment.getApplication()));

		Activity homeActivity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
		waitFor(() -> true);
		ListView list = (ListView) homeActivity.getFragmentManager().findFragmentByTag("UnivercitiesFragment").getView()
				.findViewById(R.id.list_univercities);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Hochschule am See", rowName(list, 0));
		assertEquals("Universität Bergstadt", rowName(list, 1));

		// a later start without a connection goes home on the stored targets
		goOffline();
		// Files and database from the first start stay in place, and that start's home intent was
		// already taken off the queue, so nextStarted sees only this start's intent.
		launch();
		assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void offlineWithoutStoredTargetOpensNoInternet() throws Exception {
		goOffline();
		Activity splash = launch();
		Intent next = nextStarted();
		assertEquals(NoInternetActivity.class.getName(), next.getComponent().getClassName());
		// Offline with nothing stored, the splash is already finishing once it has started
		// NoInternetActivity, so no wait is used.
		assertTrue(splash.isFinishing());

		// its button tries the start again
		Activity noInternet = Robolectric.buildActivity(NoInternetActivity.class, next).setup().get();
		noInternet.findViewById(R.id.btn_start_sync).performClick();
		// The NoInternetActivity intent was taken above, so the next started intent is the one the
		// click caused.
		assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	private static String rowName(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.lbl_univercity_name)).getText().toString();
	}

	private static Activity launch() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(MassMatics.PACKAGE_NAME);
		return Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
	}

	private static Intent nextStarted() throws Exception {
		// peekNextStartedActivity leaves the intent queued; getNextStartedActivity on the next
		// line removes it.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static void goOffline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The arguments are detailed state, network type, subtype, availability and state: a Wi-Fi
		// network marked available but in the DISCONNECTED state.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
	}
}
