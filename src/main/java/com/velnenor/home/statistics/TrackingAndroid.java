package com.velnenor.home.statistics;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Keeps Android side state that helps to understand a crash.
 */
public final class TrackingAndroid {

    private static final String LAST_THREADS_FILE = "last_threads.txt";

    private TrackingAndroid() {
    }

    /**
     * Writes the stack traces of all live threads to a file in the app's files directory,
     * replacing the one of the previous crash.
     *
     * @param context a context to find the files directory.
     * @throws IOException if the file cannot be written.
     */
    public static void saveLastThreads(Context context) throws IOException {
        File file = new File(context.getFilesDir(), LAST_THREADS_FILE);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, false),
                StandardCharsets.UTF_8)) {
            for (Map.Entry<Thread, StackTraceElement[]> entry
                    : Thread.getAllStackTraces().entrySet()) {
                Thread thread = entry.getKey();
                writer.write("\"" + thread.getName() + "\" state=" + thread.getState() + "\n");
                for (StackTraceElement element : entry.getValue()) {
                    writer.write("    at " + element + "\n");
                }
                writer.write("\n");
            }
        }
        Log.i("TrackingAndroid", "Saved last threads to " + file);
    }
}
