/*
 * Provides logging entry points with empty bodies, so every Log call in the app produces no
 * output. It also has helpers that use the device logcat: getLogs reads the current buffer into a
 * string, and sendLogToEMail has logcat write the buffer to a file under MassMatics.sdPath. The
 * instance method sendLogToServer joins device details with getLogs, saves the result to a file
 * and uploads it on a background thread.
 */
package com.zenvavia.de.utils;

import com.zenvavia.de.MassMatics;
import com.zenvavia.de.R;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public final class Log {

    /**
     * These methods have empty bodies: tag and message are dropped.
     */
    public static void i(String tag, String msg) {
    }

    public static void e(String tag, String msg) {
    }

    public static void wtf(String tag, String msg) {
    }

    public static void v(String tag, String msg) {
    }

    public static void w(String tag, String msg) {
    }

    public static void d(String tag, String msg) {
    }

    public static String getLogs() {
        try {
            // "logcat -d" dumps the current buffer and exits, so the read loop ends at end of
            // stream.
            Process process = Runtime.getRuntime().exec("logcat -d");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            StringBuilder log = new StringBuilder();
            String line = "";
            try {
                while ((line = bufferedReader.readLine()) != null) {
                    // Each line is put back with "\n", because readLine removes line endings.
                    log.append(line + "\n");
                }
            } finally {
                // The reader is closed and the process destroyed whether or not reading succeeds.
                bufferedReader.close();
                process.destroy();
            }
            return log.toString();

        } catch (Exception e) {
            Log.e("Log", "Exception :- " + e.getMessage());
            e.printStackTrace();
            // On failure the caller gets an explanatory text instead of an exception. Callers
            // cannot tell this text apart from real log output.
            return "Exception Occured : " + e.getMessage();
        }
    }


    public static void sendLogToEMail() {
        try {
            String appFolderPath = MassMatics.sdPath;
            String timestamp = System.currentTimeMillis() + "";
            String filename = timestamp + ".stacktrace";
            // logcat itself writes to sdPath/timestamp.stacktrace. This method does not wait for
            // the process to finish.
            Process process = Runtime.getRuntime().exec("logcat -d -f " + appFolderPath + "/" + filename);

        } catch (Exception e) {
            Log.e("Log", "Exception :- " + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Matches the crash report header: "Label: value" pairs, each followed by a blank line. It is
     * an instance method, so it needs a Log object.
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

    /**
     * The file is written on the calling thread before the upload starts. The method returns
     * without waiting for the upload.
     */
    public void sendLogToServer() {
        String log_string = getDeviceDetail() + getLogs();
        String timestamp = System.currentTimeMillis() + "";
        String filename = timestamp + ".stacktrace";
        writeToFile(log_string, filename);
        sendToServer(log_string, filename);
    }

    private void writeToFile(String stacktrace, String filename) {
        try {
            BufferedWriter bos = new BufferedWriter(new FileWriter(MassMatics.sdPath + "/" + filename));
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
     * A thread is started and not kept, so no caller can wait for it. A success line goes to the
     * empty Log.i only on a 201 response.
     */
    private void sendToServer(final String stacktrace, final String filename) {
        new Thread() {
            @Override
            public void run() {

                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("filename", filename);
                parameters.put("stacktrace", stacktrace);

                String uploadURL = "https://crashlogs.reportsite.example/reports/upload.php";
                try {
                    if (

                            HttpRequest.post(uploadURL)
                                    .form( parameters )
                                    .created()) {
                        Log.i("CrashReport", "Crash log sent");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
