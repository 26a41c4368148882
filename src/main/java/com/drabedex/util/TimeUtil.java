/*
 * Time helpers: the current epoch time in seconds, a duration string filled from a resource
 * format, a zero-padded 12-hour clock label, and the default zone's raw UTC offset in hours.
 */
package com.drabedex.util;

import android.content.Context;

import com.drabedex.R;

import java.util.Calendar;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtil {
    public static long getCurrentDateTime(){
        return System.currentTimeMillis()/1000;
    }

    /**
     * Reused by every makeTimeString call; the builder is emptied before each format, so text from
     * the previous call does not carry over.
     */
    private static StringBuilder sFormatBuilder = new StringBuilder();
    private static Formatter sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());
    private static final Object[] sTimeArgs = new Object[5];

    public static String makeTimeString(Context context, long secs) {
        String durationformat = context.getString(R.string.durationformatlong);

        /* Provide multiple arguments so the format can be changed easily
         * by modifying the xml.
         */
        sFormatBuilder.setLength(0);

        final Object[] timeArgs = sTimeArgs;
        // Five fields let the resource format pick any of them. For 3725 seconds they are 1 hour,
        // 62 total minutes, 2 minutes within the hour, 3725 total seconds and 5 seconds within the
        // minute.
        timeArgs[0] = secs / 3600;
        timeArgs[1] = secs / 60;
        timeArgs[2] = (secs / 60) % 60;
        timeArgs[3] = secs;
        timeArgs[4] = secs % 60;

        return sFormatter.format(durationformat, timeArgs).toString();
    }
    
    public static String getTimeFromCalendar(int h, int m, int ampm) {

        // Hour 0 of the 12-hour clock is shown as 12.
        if (h == 0) {
            h = 12;
        }

        String hh = new Integer(h).toString();
        String mm = new Integer(m).toString();
        String AMPM;

        if (ampm == 0) {
            
            AMPM = "AM";
        } else {
            
            AMPM = "PM";
        }

        // Single digits get a leading zero: h 7, m 5, ampm 1 gives 07 : 05 PM.
        if (h <= 9) {
            hh = "0" + hh;
        }

        if (m <= 9) {
            mm = "0" + mm;
        }

        return  (hh + " : " + mm + " " + AMPM);
    }
    
    public static String getTimeZoneOffset() {
    	Calendar c = Calendar.getInstance();
    	TimeZone tz = c.getTimeZone();
    	// The raw offset is in milliseconds and excludes daylight saving; dividing by 1000, 60 and
    	// 60 gives hours, so 19800000 becomes 5.5.
    	Double d = new Integer(tz.getRawOffset()).doubleValue();
    	String offset = new Double(((d/1000)/60)/60).toString();
    	
    	return offset;
    }

}
