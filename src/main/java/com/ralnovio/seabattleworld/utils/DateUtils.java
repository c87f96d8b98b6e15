/*
 * Static helpers that convert between Date values and fixed-pattern strings, measure elapsed time
 * against the system clock, and read the current calendar fields. Nearly every formatter and
 * calendar is pinned to UTC, so a string written by formatNowDateTime or formatDateTime parses
 * back through parseDateTime to the same instant on any device. formatDateTimeToLocalMinute is the
 * one method that renders in the device zone. Each call builds its own SimpleDateFormat, so no
 * formatter state is shared between calls. minutesSince and formatElapsed take their current time
 * by formatting now and parsing it back, so both sides of their subtraction pass through the same
 * pattern.
 */
package com.ralnovio.seabattleworld.utils;

import android.util.Log;

import com.ralnovio.seabattleworld.AppConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateUtils {

	/**
	 * HH is the 0-23 hour in SimpleDateFormat, so these patterns need no AM/PM marker.
	 */
	private static final String dateFormat = "yyyy-MM-dd";
	private static final String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
	private static final String dateTimeMinuteFormat = "yyyy-MM-dd HH:mm";
	private static final String timeFormat = "HH:mm";
    private static final String utcZone = "UTC";

	/**
	 * Reads a fixed table, so February always gives 28 here, and an index outside 0..11 throws
	 * ArrayIndexOutOfBoundsException. The GregorianCalendar overload below adds the leap day.
	 */
	public static int daysInMonth(final int monthIndex) {
        // 0 indexed month. (e.g. February = 1)
		final int[] days = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31, };
        return days[monthIndex];
	}

    public static int daysInMonth(final GregorianCalendar gCal) {

        final int month = gCal.get(Calendar.MONTH);
        final int year = gCal.get(Calendar.YEAR);

        // 0 indexed month. (e.g. February = 1)
        final int[] days = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
        // A new array is built on each call, so the added leap day cannot carry into a later call.
        // For example, a calendar set to February of a leap year returns 29.
        days[1] += gCal.isLeapYear(year) ? 1 : 0;
        return days[month];
    }

    public static int daysBetween(Date d1, Date d2) {
        // The millisecond difference is divided by 86,400,000 and truncated toward zero. Dates 36
        // hours apart give 1, and d2 before d1 gives a negative count. Raw epoch milliseconds are
        // compared, so zone and daylight-saving shifts play no part.
        return (int)((d2.getTime() - d1.getTime()) / (1000 * 60 * 60 * 24));
    }

    /**
     * @return date in year-month-day format at UTC.
     */
    public static String formatDate(final Date date) {

        final SimpleDateFormat formatter =
            new SimpleDateFormat(dateFormat);

        // Formatting in UTC gives the same day string for the same Date on every device, whatever
        // its zone.
        formatter.setTimeZone(TimeZone.getTimeZone(utcZone));

        return formatter.format(date);
    }

    /**
     * The calendar starts at the current instant, so its fields hold today's UTC values; the
     * getters at the end of the class rely on this.
     */
    public static Calendar utcCalendar() {
        return new GregorianCalendar(TimeZone.getTimeZone(utcZone));
    }

    /**
     * Parses a UTC date in year-month-day format.
     */
    public static Date parseDate(final String dateStr) throws java.text.ParseException {

        final SimpleDateFormat formatter =
            new SimpleDateFormat(dateFormat);

        formatter.setTimeZone(TimeZone.getTimeZone(utcZone));

        // parse(String) throws ParseException when the leading text does not match the pattern.
        // Text after a complete match is not checked.
        return formatter.parse(dateStr);
    }

    public static void readDateParts(final int year,
            final int month, final int day) {

        final Calendar cal = utcCalendar();

        cal.get(Calendar.YEAR);
        cal.get(Calendar.MONTH);
        cal.get(Calendar.DAY_OF_MONTH);
    }

    public static void readDateTimeParts(final int year,
            final int month, final int day,
            final int hour, final int minute) {

        final Calendar cal = utcCalendar();

        cal.get(Calendar.YEAR);
        cal.get(Calendar.MONTH);
        cal.get(Calendar.DAY_OF_MONTH);

        cal.get(Calendar.HOUR_OF_DAY);
        cal.get(Calendar.MINUTE);
    }

    /**
     * Returns true when the timestamp is at least the given number of hours before now. Example: a
     * timestamp 150 minutes old with hours = 2 gives 2.5 >= 2, which is true; with hours = 3 it is
     * false. Floating-point division keeps the fraction, so 1.99 hours does not count as 2.
     */
    public static boolean isOlderThanHours(final long date, final int hours) {

        // Any value of 0 or less returns true without reading the clock.
        if (date <= 0) {
            return true;
        }

        boolean visible = false;

        final Date oldDate = new Date(date);

        final double hoursN =
            (System.currentTimeMillis() - oldDate.getTime()) /
            (1000.0 * 60 * 60);

        if (AppConstants.debugEnabled) {
            Log.d("DateHandler", "hours: " + hoursN + " >= " + hours);
        }

        if (hoursN >= hours) {

            visible = true;

        }

        return visible;
    }

    public static String formatToday() {

        final SimpleDateFormat formatter =
            new SimpleDateFormat(dateFormat);

        formatter.setTimeZone(TimeZone.getTimeZone(utcZone));

        // Uses the same UTC day pattern as formatDate, applied to the current instant.
        return formatter.format(utcCalendar().getTime());
    }

    public static String formatDateTime(final Date date) {

        final SimpleDateFormat formatter =
            new SimpleDateFormat(dateTimeFormat);

        formatter.setTimeZone(TimeZone.getTimeZone(utcZone));

        return formatter.format(date);
    }

    public static Date parseDateTime(final String dateTimeStr) throws java.text.ParseException {

        final SimpleDateFormat formatter =
            new SimpleDateFormat(dateTimeFormat);

        formatter.setTimeZone(TimeZone.getTimeZone(utcZone));

        return formatter.parse(dateTimeStr);
    }

    /**
     * Same rule as isOlderThanHours, measured in minutes. A timestamp 90 seconds old gives 1.5, so
     * it is older than 1 minute but not older than 2.
     */
    public static boolean isOlderThanMinutes(final long date, final int minutes) {

        if (date <= 0) {
            return true;
        }

        boolean visible = false;

        final Date oldDate = new Date(date);

        final double minutesN =
            (System.currentTimeMillis() - oldDate.getTime()) /
            (1000.0 * 60);

        if (AppConstants.debugEnabled) {
            System.out.println("Minutes: " + minutesN + " >= " + minutes);
        }

        if (minutesN >= minutes) {
            visible = true;
        }

        return visible;
    }

    public static String formatNowDateTime() {

        final SimpleDateFormat formatter =
                new SimpleDateFormat(dateTimeFormat);

        formatter.setTimeZone(TimeZone.getTimeZone(utcZone));

        return formatter.format(utcCalendar().getTime());
    }

    /**
     * @return the UTC date time in the device time zone to the minute, or null if the parse fails
     */
    public static String formatDateTimeToLocalMinute(final String dateTime) {

        final SimpleDateFormat parser =
                new SimpleDateFormat(dateTimeFormat);

        parser.setTimeZone(TimeZone.getTimeZone(utcZone));

        String formattedDate = null;
        try {
            Date date = parser.parse(dateTime);

            final SimpleDateFormat formatter =
                    new SimpleDateFormat(dateTimeMinuteFormat);

            // Parsing in UTC and formatting in the default zone shifts the clock reading. For
            // example, a 12:00:00 UTC value shows as 14:00 on a device at UTC+2, with the seconds
            // dropped.
            formatter.setTimeZone(TimeZone.getDefault());

            formattedDate = formatter.format(date);
        } catch (ParseException e) {
            // ignore
        }
        return formattedDate;
    }

	public static String formatTime(final Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat(timeFormat);
        // Unlike formatDateTimeToLocalMinute, this shows the UTC time, not the device time.
        formatter.setTimeZone(TimeZone.getTimeZone(utcZone));

		return formatter.format(date);
	}

    /**
     * Seconds variant of the same check. Dividing by 1000.0 keeps the milliseconds, so a timestamp
     * 2,500 ms old counts as 2.5 seconds.
     */
    public static boolean isOlderThanSeconds(final long date, final int seconds) {

        if (date <= 0) {
            return true;
        }

        boolean visible = false;

        final Date oldDate = new Date(date);

        final double secondsN =
            (System.currentTimeMillis() - oldDate.getTime()) /
            (1000.0);

        if (AppConstants.debugEnabled) {
            System.out.println("Seconds: " + secondsN + " >= " + seconds);
        }

        if (secondsN >= seconds) {
            visible = true;
        }

        return visible;
    }

	/**
	 * Day of month in UTC, which can differ from the device's date near midnight.
	 */
	public static int getDayOfMonth() {
		final Calendar cal = utcCalendar();
		return cal.get(Calendar.DAY_OF_MONTH);
	}

    /**
     * @param dateTimeStr UTC date time
     * @return minutes elapsed since then, 0 if negative or if parsing fails.
     */
    public static int minutesSince(final String dateTimeStr) {
        int minutes = 0;
        try {
            // DELAY
            final Date delayed = DateUtils.parseDateTime(dateTimeStr);

            // NOW
            final String now = formatNowDateTime();
            // Formatting now and parsing it back drops the milliseconds, so both instants in the
            // subtraction have second precision.
            final Date nowDate = DateUtils.parseDateTime(now);

            // DELTA
            final long elapsedMinutes = (nowDate.getTime() - delayed.getTime()) / (60 * 1000);

            // health check
            minutes = (int) elapsedMinutes;
            // Integer division truncates, so 125 seconds elapsed gives 2, and a start time in the
            // future is clamped to 0 here.
            if (minutes < 0) {
                minutes = 0;
            }
        } catch (ParseException e) {
            // On ParseException the method returns 0, the same result as no elapsed time.
            e.printStackTrace();
        }
        return minutes;
    }

	public static int getHourOfDay() {
		final Calendar cal = utcCalendar();
		return cal.get(Calendar.HOUR_OF_DAY);
	}

    private static final String hoursPattern = "%.1f h";
    private static final String minutesPattern = "%d m";
    private static final CharSequence commaText = ",";
    private static final CharSequence dotText = ".";

    public static String formatElapsed(final String delayStarted) {
        float hours = 0;
        int minutes = 0;

        try {// hours
            // DELAY
            final Date delayedDate = DateUtils.parseDateTime(delayStarted);

            // NOW
            final Date nowDate = DateUtils.parseDateTime(formatNowDateTime());

            // DELTA
            final long delta = nowDate.getTime() - delayedDate.getTime();
            // hours keeps its fraction, so 90 minutes gives 1.5.
            hours = delta / (float)(1000 * 60 * 60);

            // minutes
            minutes = (int) (delta / (1000 * 60));

            // health check
            if (minutes < 0) {
                // Only minutes is clamped. The hours branch needs minutes of 60 or more, so a
                // negative delta always takes the minutes branch and prints "0 m".
                minutes = 0;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            // An unparseable start time yields an empty string, not a zero value.
            return "";
        }

        String formattedDelay = "";
        // Below an hour the text is whole minutes, for example "45 m". From 60 minutes on it is
        // hours to one decimal, so 90 minutes becomes "1.5 h".
        if (minutes < 60) {
            // a decimal comma of the default locale is replaced by a dot
            formattedDelay = String.format(minutesPattern, minutes).replace(
                    commaText, dotText);
        } else {
            // a decimal comma of the default locale is replaced by a dot
            formattedDelay = String.format(hoursPattern, hours).replace(
                    commaText, dotText);
        }

        return formattedDelay;
    }

    public static int getMinute() {
        final Calendar cal = utcCalendar();
        return cal.get(Calendar.MINUTE);
    }

    /**
     * Calendar.MONTH is zero-based, so January returns 0, and the result can index
     * daysInMonth(int) directly.
     */
    public static int getMonth() {
        final Calendar cal = utcCalendar();
        return cal.get(Calendar.MONTH);
    }

    public static int getYear() {
        final Calendar cal = utcCalendar();
        return cal.get(Calendar.YEAR);
    }
}
