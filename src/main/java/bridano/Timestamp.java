package bridano;

import java.util.Calendar;
import java.util.Date;

/**
* Handles operations on time and dates.
*/
final class Timestamp {
    private int seconds;

    public Timestamp() {
        // Seconds since the epoch held in an int; values overflow after 2038.
        this.seconds = (int) (System.currentTimeMillis() / 1000L);
    }

    public Timestamp(int seconds) {
        this.seconds = seconds;
    }

    /**
    * Creates a date/time from separate components.
    */
    private Timestamp(int year, int month, int day, int hours, int minutes, int seconds) {
        Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.YEAR, year);
        // Calendar months are zero-based, so month 1 becomes January.
        calendar.set(Calendar.MONTH , month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE , minutes);
        calendar.set(Calendar.SECOND , seconds);
        calendar.set(Calendar.MILLISECOND , 0);

        this.seconds = (int) (calendar.getTime().getTime() / 1000L);
    }

    /**
    * Breaks the given time (in seconds) down into date and time fields.
    */
    private static DateFields breakDown(int time) {
        Calendar calendar = Calendar.getInstance();
        // Multiplies as long so large second counts do not overflow before the Date is built.
        calendar.setTime(new Date(time * 1000L));

        DateFields box = new DateFields();
        box.year = calendar.get(Calendar.YEAR);
        // The month is stored 1-12.
        box.month = calendar.get(Calendar.MONTH) + 1;
        box.day = calendar.get(Calendar.DAY_OF_MONTH);
        box.hour = calendar.get(Calendar.HOUR_OF_DAY);
        box.minute = calendar.get(Calendar.MINUTE);
        box.second = calendar.get(Calendar.SECOND);

        return box;
    }

    /**
    * Returns the time zone offset in milliseconds at the given time (in seconds), daylight saving
    * included.
    */
    private static int getTimeZoneOffset(int time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(time * 1000L));
        return calendar.getTimeZone().getOffset(1, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.DAY_OF_WEEK),
                ((calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)) * 60
                + calendar.get(Calendar.SECOND)) * 1000);
    }

    /**
    * Returns the timestamp expressed in seconds.
    */
    public final int getSeconds() {
        return seconds;
    }

    /**
    * Formats the time (HH:MM:SS).
    */
    private String formatTime() {
        DateFields box = breakDown(this.seconds);

        String timeString = "";
        if (box.hour < 10) timeString += "0";
        timeString += box.hour;
        timeString += ":";
        if (box.minute < 10) timeString += "0";
        timeString += box.minute;
        timeString += ":";
        if (box.second < 10) timeString += "0";
        timeString += box.second;

        return timeString;
    }

    /**
    * Formats the time in a short form (HH:MM).
    */
    public final String formatShortTime() {
        DateFields box = breakDown(this.seconds);

        String timeString = "";
        if (box.hour < 10) timeString += "0";
        timeString += box.hour;
        timeString += ":";
        if (box.minute < 10) timeString += "0";
        timeString += box.minute;

        return timeString;
    }

    /**
    * Attempts to parse a timestamp string.
    * @param text A timestamp in the form yyyyMMddTHH:mm:ss.
    */
    public static Timestamp parse(String text) {
        // Fixed positions expect text like 20240131T09:05:07; index 8 and the colons are skipped,
        // and shorter text throws.
        int year = Platform.parseIntSafe(text.substring(0, 4));
        int month = Platform.parseIntSafe(text.substring(4, 6));
        int day = Platform.parseIntSafe(text.substring(6, 8));
        int hours = Platform.parseIntSafe(text.substring(9, 11));
        int minutes = Platform.parseIntSafe(text.substring(12, 14));
        int seconds = Platform.parseIntSafe(text.substring(15, 17));

        return new Timestamp(year, month, day, hours, minutes, seconds);
    }

    /**
    * Renders the timestamp in compact ISO format, shifted by the time zone offset.
    */
    public final String formatIso() {
        // Subtracting the offset turns local-zone fields into UTC fields; e.g. an offset of
        // 3600000 ms moves the time back 3600 seconds. Daylight saving is included.
        DateFields box = breakDown(this.getSeconds() - getTimeZoneOffset(this.getSeconds()) / 1000);

        String timeString = "";
        timeString += box.year;
        if (box.month < 10) timeString += "0";
        timeString += box.month;
        if (box.day < 10) timeString += "0";
        timeString += box.day;
        timeString += "T";
        if (box.hour < 10) timeString += "0";
        timeString += box.hour;
        timeString += ":";
        if (box.minute < 10) timeString += "0";
        timeString += box.minute;
        timeString += ":";
        if (box.second < 10) timeString += "0";
        timeString += box.second;

        return timeString;
    }

    /**
    * Formats the date.
    */
    public final String formatDate() {
        DateFields box = breakDown(this.getSeconds());

        String timeString = "";
        timeString += box.year;
        timeString += "-";
        if (box.month < 10) timeString += "0";
        timeString += box.month;
        timeString += "-";
        if (box.day < 10) timeString += "0";
        timeString += box.day;

        return timeString;
    }

    /**
    * Formats the date and time.
    */
    public final String formatDateTime() {
        return this.formatDate() + " " + this.formatTime();
    }

    /**
    * Formats the hours and minutes (H:MM).
    */
    public final String formatHourMinute() {
        DateFields box = breakDown(this.getSeconds());

        String timeString = "";
        // The hour is unpadded while minutes keep two digits, e.g. 9:05.
        timeString += box.hour;
        timeString += ":";
        if (box.minute < 10) timeString += "0";
        timeString += box.minute;

        return timeString;
    }

    /**
    * Formats the date and time in a short way.
    */
    public final String formatShortDateTime() {
        DateFields box = breakDown(this.getSeconds());

        String timeString = "";
        // Day/month and hour are not zero-padded, e.g. 5/3 9:07.
        timeString += box.day;
        timeString += "/";
        timeString += box.month;
        timeString += " ";
        timeString += box.hour;
        timeString += ":";
        if (box.minute < 10) timeString += "0";
        timeString += box.minute;

        return timeString;
    }
}
