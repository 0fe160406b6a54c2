package com.zenvavia.de;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import contentserver.ContentServer;

/**
 * Shared set-up: the host's /data/data link to Robolectric's data directory (the app opens its
 * database there, as on a device) and the content server stand-in on base_url's port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static ContentServer server;
	private static final Path LINK = Paths.get("/data/data/" + MassMatics.PACKAGE_NAME);

	@BeforeClass
	public static void startServer() throws Exception {
		server = ContentServer.start(8765);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void linkDataDirectory() throws Exception {
		Files.createDirectories(LINK.getParent());
		Files.deleteIfExists(LINK);
		Files.createSymbolicLink(LINK, Paths.get(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir));
	}

	@After
	public void unlinkDataDirectory() throws Exception {
		Files.deleteIfExists(LINK);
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
