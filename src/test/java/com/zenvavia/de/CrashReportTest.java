package com.zenvavia.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenvavia.de.crashreporting.CustomExceptionHandler;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * Job 13: an exception no code catches reaches the handler MassMatics registers, which keeps a
 * .stacktrace report under MassMatics.sdPath and posts it to the server's crash_report.
 */
public class CrashReportTest extends AppTestBase {

	@Test
	public void uncaughtExceptionIsStoredAndSent() throws Exception {
		// A thread of its own makes the exception reach the default uncaught-exception handler
		// instead of failing the test thread.
		Thread crashing = new Thread() {
			@Override
			public void run() {
				throw new IllegalStateException("Absturz im Test");
			}
		};
		crashing.start();
		// Joining makes sure the thread, with its handler run, has ended before the directory is
		// listed.
		crashing.join();

		File[] reports = new File(MassMatics.sdPath).listFiles((dir, name) -> name.endsWith(".stacktrace"));
		// Any other report file already lying in the directory makes this count fail.
		assertEquals(1, reports.length);
		final String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(report.startsWith("App Name: " + RuntimeEnvironment.getApplication().getString(R.string.app_name)));
		assertTrue(report.contains("IllegalStateException: Absturz im Test"));

		final String name = reports[0].getName();
		// The upload ends outside the test thread, so waitFor polls. A form with the right name
		// but other text returns false and keeps the loop waiting until the 20-second timeout.
		waitFor(() -> {
			for (Map<String, String> form : server.received("crash_report"))
				if (name.equals(form.get("filename")))
					return report.equals(form.get("stacktrace"));
			return false;
		});
	}

	@Test
	public void theReportIsSentBeforeTheExceptionIsPassedOn() {
		final int before = server.received("crash_report").size();
		// A one-element array lets the lambda write a result. -1 stays if the handler is never
		// called.
		final int[] sentWhenPassedOn = { -1 };
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// the handler that ends the process on a device
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> sentWhenPassedOn[0] = server.received("crash_report").size() - before);
		try {
			new CustomExceptionHandler(null, RuntimeEnvironment.getApplication().getString(R.string.base_url) + "crash_report")
					.uncaughtException(Thread.currentThread(), new IllegalStateException("Absturz im Test"));
		} finally {
			// The previous default handler is put back in finally, so later tests run with the
			// usual handler even if the call throws.
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
		// 1 means the report was already on the server when the exception was passed on. 0 would
		// mean it was sent later, and -1 that it was never passed on.
		assertEquals(1, sentWhenPassedOn[0]);
	}
}
