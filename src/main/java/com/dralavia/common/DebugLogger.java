package com.dralavia.common;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends to debug.log in the app's files folder. Built in field initialisers, so the file is found
 * only when something is written.
 */
public class DebugLogger {
    private final Context context;

    public DebugLogger(Context context) {
        this.context = context;
    }

    public void log(String message) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        writeRaw(time + " " + message + "\r\n");
    }

    /**
     * Logs the exception with its stack; fatal ones also with the last user actions.
     */
    public void logException(Throwable throwable, boolean fatal) {
        StringWriter stack = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stack));
        log((fatal ? "Crash after " + ClickTracker.getTrail() + "\r\n" : "") + stack);
    }

    public synchronized void writeRaw(String text) {
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), "debug.log"), true)) {
            writer.write(text);
        } catch (IOException e) {
            Log.e("DebugLogger", "cannot write the log", e);
        }
    }
}
