/*
 * Reports uncaught exceptions: it builds one text from device details and the stack trace, saves
 * it under a local folder, posts it to a URL, and then hands the crash on. uncaughtException runs
 * these steps in order, and each step is skipped when its path or URL is null. The upload runs on
 * a helper thread that is joined, so it completes or fails before the process is allowed to end.
 * The handler that was the default at construction time receives every crash after reporting is
 * done.
 */
package com.zenvavia.de.crashreporting;

import com.zenvavia.de.MassMatics;
import com.zenvavia.de.R;
import com.github.kevinsawicki.http.HttpRequest;
import com.zenvavia.de.utils.Log;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * The handler that was the process default when this object was built. It always gets the
     * crash last, so normal termination still happens.
     */
    private Thread.UncaughtExceptionHandler defaultUEH;

    private String localPath;

    private String url;

    public CustomExceptionHandler(String localPath, String url) {
        this.localPath = localPath;
        this.url = url;
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }


    /**
     * Builds a header of "Label: value" pairs, each followed by a blank line, that goes in front
     * of the stack trace. It needs the application context from MassMatics to be available.
     */
    public String getDeviceDetail() {

        String deviceDetail = "";
        deviceDetail += "App Name: " + MassMatics.getAppContext().getResources().getString(R.string.app_name) + "\n\n";
        deviceDetail += "Manufacturer: " + android.os.Build.MANUFACTURER + "\n\n";
        deviceDetail += "Model: " + android.os.Build.MODEL + "\n\n";
        deviceDetail += "Release Version: " + android.os.Build.VERSION.RELEASE + "\n\n";
        deviceDetail += "App Version: " + MassMatics.APP_VERSION_CODE + "\n\n";

        return deviceDetail;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {

        // Milliseconds since the epoch. These give each report a distinct name, for example
        // 123456789.stacktrace.
        String timestamp = System.currentTimeMillis() + "";
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        exception.printStackTrace(printWriter);
        String stacktrace = getDeviceDetail() + result.toString();
        printWriter.close();
        String filename = timestamp + ".stacktrace";

        if (localPath != null) {
            writeToFile(stacktrace, filename);
        }
        // The upload runs on its own thread; this method waits for it before the default handler
        // ends the process.
        if (url != null) {
            try {
                sendToServer(stacktrace, filename).join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        defaultUEH.uncaughtException(thread, exception);
    }

    private void writeToFile(String stacktrace, String filename) {
        try {
            // FileWriter creates or overwrites localPath/filename. Errors are printed and
            // swallowed, so a failed write does not stop the upload or the default handler.
            BufferedWriter bos = new BufferedWriter(new FileWriter(
                    localPath + "/" + filename));
            try {
                bos.write(stacktrace);
                bos.flush();
            } finally {
                bos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the upload and returns the running thread, so the caller can join it.
     */
    private Thread sendToServer(final String stacktrace, final String filename) {
        Thread upload = new Thread() {
            @Override
            public void run() {

                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("filename", filename);
                parameters.put("stacktrace", stacktrace);
                try {
                    // The success log is only written when the server answers 201 Created. Any
                    // other status is ignored quietly, and network errors are printed.
                    if (

                            HttpRequest.post(url)
                                    .form( parameters )
                                    .created()) {
                        Log.i("CrashReport", "Crash log sent");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        upload.start();
        return upload;
    }
}
