// Stand-in for the SDK's ISO 8601 date formatter (UTC, milliseconds, e.g. 2017-05-01T12:00:00.000Z).
package re.notifica.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ISODateFormatter {
    private static SimpleDateFormat formatter() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String format(Date date) {
        return formatter().format(date);
    }

    public static Date parse(String date) throws ParseException {
        if (date == null) {
            throw new ParseException("no date", 0);
        }
        return formatter().parse(date);
    }
}
