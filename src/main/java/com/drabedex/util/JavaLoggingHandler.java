/*
 * Installed as a java.util.logging handler, it writes each record to Android's log under the
 * logger's name. The stack trace of any attached throwable is appended to the message.
 */
package com.drabedex.util;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Sends java.util.logging records to Android's log.
 */
public class JavaLoggingHandler extends Handler {

	@Override
	public void publish(LogRecord record) {
		int level = record.getLevel().intValue();
		// SEVERE maps to ERROR, WARNING to WARN and INFO to INFO. CONFIG, FINE and any lower level
		// map to DEBUG.
		int priority = level >= Level.SEVERE.intValue() ? Log.ERROR
				: level >= Level.WARNING.intValue() ? Log.WARN
				: level >= Level.INFO.intValue() ? Log.INFO : Log.DEBUG;
		String message = record.getMessage();
		if (record.getThrown() != null) {
			message += "\n" + Log.getStackTraceString(record.getThrown());
		}
		Log.println(priority, record.getLoggerName() == null ? "Drabedex" : record.getLoggerName(), String.valueOf(message));
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
