/*
 * Sends log lines to Android's Log with the calling thread's ID appended to the tag. When its
 * static flag allows, it also appends a timestamped copy to a text file on external storage. The
 * three public methods differ only in level; each builds the file line as timestamp, level, tagged
 * thread and message, followed by the platform line separator. fileLoggingEnabled is set to false
 * in the static initializer, so the file branch does not run.
 */
package net.renvifen.hamiapps.sdk.license;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Logging manipulator.
 */
public final class Log2 {
    private static final boolean fileLoggingEnabled;

    private static final String logFileName;
    private static final String lineSeparator;
    private static final String timestampPattern;

    static {
        fileLoggingEnabled = false;

        logFileName = "SDKLog.txt";
        // Read from the system property, so file lines end the way the platform expects.
        lineSeparator = System.getProperty("line.separator");
        timestampPattern = "yyyy/MM/dd HH:mm:ss:SSS Z";
    }

    private Log2() {
    }

    /**
     * Returns current time stamp in certain format.
     */
    private static String currentTimestamp() {
        Date date = new Date(System.currentTimeMillis());
        // A fresh formatter on each call, since SimpleDateFormat is not thread-safe; the pattern
        // adds milliseconds and a numeric zone offset such as +0800.
        SimpleDateFormat dateFormat = new SimpleDateFormat(timestampPattern);
        return dateFormat.format(date);
    }

    /**
     * Prints error message.
     *
     * @param tag Tag.
     * @param msg Message.
     */
    public static void error(String tag, String msg) {
        // For tag "Sync" on thread 12, the Android tag becomes "Sync(12)".
        Log.e(tag + "(" + String.valueOf(Thread.currentThread().getId()) + ")", msg);

        if (Log2.fileLoggingEnabled) {
            String message = currentTimestamp() + ", " + "Error, " + tag + "(" + String.valueOf(Thread.currentThread().getId()) + ")" + ":" + msg + Log2.lineSeparator;
            appendToFile(Log2.logFileName, message);
        }
    }

    /**
     * Prints debugging message.
     *
     * @param tag Tag.
     * @param msg Message.
     */
    public static void debug(String tag, String msg) {
        Log.d(tag + "(" + String.valueOf(Thread.currentThread().getId()) + ")", msg);

        if (Log2.fileLoggingEnabled) {
            String message = currentTimestamp() + ", " + "Debug, " + tag + "(" + String.valueOf(Thread.currentThread().getId()) + ")" + ":" + msg + Log2.lineSeparator;
            appendToFile(Log2.logFileName, message);
        }
    }

    /**
     * Prints verbose message.
     *
     * @param tag Tag.
     * @param msg Message.
     */
    public static void verbose(String tag, String msg) {
        Log.v(tag + "(" + String.valueOf(Thread.currentThread().getId()) + ")", msg);

        if (Log2.fileLoggingEnabled) {
            String message = currentTimestamp() + ", " + "Verbose, " + tag + "(" + String.valueOf(Thread.currentThread().getId()) + ")" + ":" + msg + Log2.lineSeparator;
            appendToFile(Log2.logFileName, message);
        }
    }

    /**
     * Appends message onto specified file on external storage.
     *
     * @param filename Name of file to be appended.
     * @param message  Message.
     */
    private static void appendToFile(String filename, String message) {
        try {
            String sd_status = Environment.getExternalStorageState();

            // Writes only when external storage is mounted and its root is writable; otherwise the
            // message is dropped without notice.
            if (sd_status.equals(Environment.MEDIA_MOUNTED)) {
                File sdcardDir = Environment.getExternalStorageDirectory();

                if (sdcardDir != null) {
                    if (sdcardDir.canWrite()) {
                        File f = new File(sdcardDir, filename);

                        // The true argument opens the file in append mode, so it grows across
                        // calls; a writer is opened and closed for each message.
                        FileWriter fw = new FileWriter(f, true);
                        BufferedWriter out = new BufferedWriter(fw);
                        out.write(message);
                        // Closing the BufferedWriter flushes it and also closes the FileWriter
                        // beneath it.
                        out.close();
                    }
                }
            }
        } catch (IOException e) {
            // Do not log exception
        }
    }
}
