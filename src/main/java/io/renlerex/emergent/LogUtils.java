/*
 * Keeps emergent.log in the app's files directory as a cumulative copy of the device log: each
 * extraction appends a logcat dump and then clears logcat, so the next dump holds only newer
 * lines. The file grows until clearLogfile truncates it, and logFileSize gives its length, which
 * is 0 when the file does not exist.
 */
package io.renlerex.emergent;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The SDK's log file: what the device log held at each poll.
 */
public class LogUtils {

    private static final String LOG_FILE = "emergent.log";

    public static File getLogFile(Context context) {
        return new File(context.getFilesDir(), LOG_FILE);
    }

    /**
     * Appends the device log to the log file, then clears the device log.
     */
    public static void extractLog(Context context) {
        try {
            Process dump = Runtime.getRuntime().exec(new String[]{"logcat", "-d"});
            try (InputStream in = dump.getInputStream();
                 OutputStream out = new FileOutputStream(getLogFile(context), true)) {
                Utils.copy(in, out);
            }
            dump.waitFor();
            // The buffer is cleared only after the dump has been fully copied and its process has
            // ended; if the dump or the copy fails, the clear is skipped.
            Runtime.getRuntime().exec(new String[]{"logcat", "-c"}).waitFor();
        } catch (IOException | InterruptedException e) {
            Logger.error("Could not extract the device log", e);
        }
    }

    public static long logFileSize(Context context) {
        return getLogFile(context).length();
    }

    public static void clearLogfile(Context context) {
        try {
            new FileOutputStream(getLogFile(context)).close();
        } catch (IOException e) {
            Logger.error("Could not clear the log file", e);
        }
    }
}
