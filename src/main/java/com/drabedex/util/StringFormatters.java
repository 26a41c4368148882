/*
 * Turns dates and counts into display strings. Two relative-time helpers choose, by the date's
 * age, between an abbreviated relative span and a yyyy.MM.dd date. Three helpers parse a date
 * string in the DATE_FORMAT pattern and re-emit it in a shorter pattern. The count helpers shorten
 * large numbers with K or M. All patterns are shared static SimpleDateFormat objects, built with
 * the default locale and time zone when the class loads.
 */
package com.drabedex.util;

import android.content.Context;
import android.text.format.DateUtils;

import com.drabedex.R;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StringFormatters {

    /**
     * Input pattern for the three string helpers below; a string that does not parse makes them
     * return it unchanged.
     */
    public final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yy HH:mm:ss Z");
    public final static SimpleDateFormat DATE_FORMAT_TODAY = new SimpleDateFormat("h:mm a");
    public final static SimpleDateFormat DATE_FORMAT_DAY = new SimpleDateFormat("yyyy.MM.dd");
    public final static SimpleDateFormat DATE_FORMAT_YESTERDAY = new SimpleDateFormat("E h:mm a");
    public final static SimpleDateFormat DATE_FORMAT_OLDER = new SimpleDateFormat("E MMM d");

    /**
     * Take a date and convert to either a relative time span (within one day) or the day's date
     */
    public static CharSequence getRelativeTimeSpanString(Date date) {

        Date currentdate = new Date();
        long now = currentdate.getTime();
        long date1 = date.getTime();

        // 86400000 ms is 24 hours. A date 2 hours old gives an abbreviated span counted in minutes
        // or hours; a date 30 hours old gives its day in yyyy.MM.dd form. Future dates give a
        // negative difference and also take this branch.
        if(now - date1 < 86400000) { // less than 1 day
            return DateUtils.getRelativeTimeSpanString(date.getTime(), now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
        } else {
            return DATE_FORMAT_DAY.format(date.getTime());
        }
    }
    
    public static CharSequence getRelativeTimeSpanString(Context context, Date date) {

        Date currentdate = new Date();
        long now = currentdate.getTime();
        long date1 = date.getTime();

        // 180000 ms is 3 minutes. Anything newer, including future dates, shows the localized now
        // string before the one-day check is reached.
        if(now - date1 < 180000) { // less than 3 min
            return context.getString(R.string.now); 
        } else if(now - date1 < 86400000) { // less than 1 day
            return DateUtils.getRelativeTimeSpanString(date.getTime(), now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
        } else {
            return DATE_FORMAT_DAY.format(date.getTime());
        }
    }
    
    public static String getTodayTimeString(String inputString) {
        try {
            Date date = DATE_FORMAT.parse(inputString);
            return DATE_FORMAT_TODAY.format(date);
        } catch (ParseException e) {
            return inputString;
        } 
    }
    
    public static String getYesterdayTimeString(String inputString) {
        try {
            Date date = DATE_FORMAT.parse(inputString);
            return DATE_FORMAT_YESTERDAY.format(date);
        } catch (ParseException e) {
            return inputString;
        } 
    }

    public static String getOlderTimeString(String inputString) {
        try {
            Date date = DATE_FORMAT.parse(inputString);
            return DATE_FORMAT_OLDER.format(date);
        } catch (ParseException e) {
            return inputString;
        } 
    }

	public static String getNumberString(int inputNumber) {

		NumberFormat nf = NumberFormat.getInstance();

		// Below 100000 the full number is grouped by the default locale. Up to 9999999 it is
		// divided by 1000 and truncated, so 123456 gives 123K. From 10000000 up it is divided by
		// 1000000, so 12345678 gives 12M. Negative numbers all fall in the first branch.
		return (inputNumber < 100000 ? nf.format(inputNumber)
                : (inputNumber < 10000000 ? nf.format(inputNumber / 1000) + "K"
                        : nf.format(inputNumber / 1000000) + "M"));

	}
	    
    /**
     * Counts of 0 or 1, and negatives, take the singular resource string; larger counts take the
     * plural. The number goes through getNumberString first.
     */
    public static String getPlayCount(Context context, int cnt) {
        return (
                cnt <= 1
                        ? 
                                getNumberString(cnt) + " " + context.getString(R.string.playcount)
                                : 
                                    getNumberString(cnt) + " " + context.getString(R.string.playcounts));
    }
}
