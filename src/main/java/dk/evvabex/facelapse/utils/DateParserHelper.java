package dk.evvabex.facelapse.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the EXIF DateTime form "yyyy:MM:dd HH:mm:ss", in the device's time zone.
 */
public class DateParserHelper {
    private static final String EXIF_DATE_FORMAT = "yyyy:MM:dd HH:mm:ss";

    /**
     * Returns null for null or for text that is not in the EXIF form.
     */
    public static Date parse(String dateString) {
        if (dateString == null) return null;
        try {
            return new SimpleDateFormat(EXIF_DATE_FORMAT, Locale.US).parse(dateString.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
