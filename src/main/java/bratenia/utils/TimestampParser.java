package bratenia.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

/**
 * Parses the acquisition time stamps found in spectrometer parameter files into milliseconds since the epoch,
 * in the system's time zone: "yyyy-MM-dd HH:mm:ss", the VnmrJ form "yyyyMMdd'T'HHmmss", or a date alone as
 * "yyyy-MM-dd" or "MMM d yyyy".
 */
public final class TimestampParser
{
    private static final DateTimeFormatter[] DATE_TIMES = {
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"), DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss") };
    private static final DateTimeFormatter[] DATES = {
        DateTimeFormatter.ISO_LOCAL_DATE, DateTimeFormatter.ofPattern("MMM d yyyy", Locale.ENGLISH) };

    private TimestampParser()
    {
    }

    /** @throws IllegalArgumentException when the text has none of the known forms */
    public static long parse(String text)
    {
        // Null is read as empty text, which no form accepts, so it ends in the exception.
        String trimmed = text == null ? "" : text.trim();
        ZoneId zone = ZoneId.systemDefault();
        // Forms with a time are tried first, and each miss costs a caught exception.
        for (DateTimeFormatter f : DATE_TIMES)
            try
            {
                return LocalDateTime.parse(trimmed, f).atZone(zone).toInstant().toEpochMilli();
            }
            catch (DateTimeParseException e)
            {
                // try the next form
            }
        for (DateTimeFormatter f : DATES)
            try
            {
                // A date alone stands for the start of that day in the system zone.
                return LocalDate.parse(trimmed, f).atStartOfDay(zone).toInstant().toEpochMilli();
            }
            catch (DateTimeParseException e)
            {
                // try the next form
            }
        throw new IllegalArgumentException("unrecognized time stamp: " + text);
    }
}
