package bridano;

/**
 * A time broken down into calendar fields (month 1-12); every field starts at 0.
 */
final class DateFields
{

    public DateFields()
    {
    }

    public int year;
    /**
     * Counts from 1, unlike Calendar.MONTH; a fresh object holds 0.
     */
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;
}
