/*
 * Stand-in for the crash reporter com.nullwire.trace, which no registry serves: called members
 * only. It sends nothing: each uncaught exception's stack trace is written to a file in the app's
 * files folder ("crash-TIME.trace"), then the previous handler runs.
 */
package com.nullwire.trace;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

public class ExceptionHandler {

    private static volatile File dir;

    /** Installs the handler once; true when traces of earlier crashes are waiting. */
    public static synchronized boolean register(Context context, String url) {
        if (dir == null) {
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
                try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir,
                        "crash-" + System.currentTimeMillis() + ".trace")))) {
                    error.printStackTrace(out);
                } catch (Exception ignored) {
                    // the trace is lost
                }
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                }
            });
        }
        dir = context.getFilesDir();
        String[] traces = dir.list((d, name) -> name.endsWith(".trace"));
        return traces != null && traces.length > 0;
    }
}
