// Stand-in for the SDK's pass helpers: ISO 8601 dates, field value formatting by the field's styles,
// changed fields between two versions of a pass, expiry.
package re.notifica.passbook;

import android.icu.text.RuleBasedNumberFormat;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

public class PassbookUtils {

    private static final String[] DATE_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mmXXX"};

    /**
     * Parses an ISO 8601 date with a time and a zone (Z or +hh:mm), seconds and milliseconds optional.
     */
    public static Date parseDate(String s) throws ParseException {
        if (s != null) {
            for (String pattern : DATE_PATTERNS) {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                ParsePosition position = new ParsePosition(0);
                Date date = format.parse(s, position);
                if (date != null && position.getIndex() == s.length()) {
                    return date;
                }
            }
        }
        throw new ParseException("Unparseable date: " + s, 0);
    }

    private static int toDateFormatStyle(PassbookField.DateStyle style) {
        switch (style) {
            case PKDateStyleShort: return DateFormat.SHORT;
            case PKDateStyleMedium: return DateFormat.MEDIUM;
            case PKDateStyleLong: return DateFormat.LONG;
            case PKDateStyleFull: return DateFormat.FULL;
            default: return -1;
        }
    }

    /**
     * Formats a date field by its date and time styles (null or None leaves that part out); a relative
     * field reads like "in 2 hours", a field that ignores time zones shows the time as written.
     */
    public static String formatDate(PassbookField field) throws ParseException {
        Date date = parseDate(field.getValue());
        if (field.isRelative()) {
            return DateUtils.getRelativeTimeSpanString(date.getTime()).toString();
        }
        int dateStyle = field.getDateStyle() == null ? -1 : toDateFormatStyle(field.getDateStyle());
        int timeStyle = field.getTimeStyle() == null ? -1 : toDateFormatStyle(field.getTimeStyle());
        DateFormat format;
        if (dateStyle >= 0 && timeStyle >= 0) {
            format = DateFormat.getDateTimeInstance(dateStyle, timeStyle);
        } else if (dateStyle >= 0) {
            format = DateFormat.getDateInstance(dateStyle);
        } else if (timeStyle >= 0) {
            format = DateFormat.getTimeInstance(timeStyle);
        } else {
            return "";
        }
        if (field.isIgnoresTimeZone()) {
            String value = field.getValue();
            format.setTimeZone(TimeZone.getTimeZone(value.endsWith("Z") ? "UTC" : "GMT" + value.substring(value.length() - 6)));
        }
        return format.format(date);
    }

    public static String formatCurrency(PassbookField field) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        Currency currency = Currency.getInstance(field.getCurrencyCode());
        format.setCurrency(currency);
        format.setMinimumFractionDigits(currency.getDefaultFractionDigits());
        format.setMaximumFractionDigits(currency.getDefaultFractionDigits());
        return format.format(Double.parseDouble(field.getValue()));
    }

    public static String formatNumber(PassbookField field) {
        double value = Double.parseDouble(field.getValue());
        switch (field.getNumberStyle()) {
            case PKNumberStylePercent:
                return NumberFormat.getPercentInstance().format(value);
            case PKNumberStyleScientific:
                return new DecimalFormat("0.###E0").format(value);
            case PKNumberStyleSpellOut:
                return new RuleBasedNumberFormat(Locale.getDefault(), RuleBasedNumberFormat.SPELLOUT).format(value);
            default:
                return NumberFormat.getNumberInstance().format(value);
        }
    }

    /**
     * The fields of newPass (all groups) that carry a change message and whose value differs from the
     * field with the same key in oldPass (a field new to the pass counts as changed).
     */
    public static List<PassbookField> getUpdatedFields(Passbook oldPass, Passbook newPass) {
        Map<String, String> oldValues = new HashMap<>();
        for (PassbookField field : allFields(oldPass)) {
            oldValues.put(field.getKey(), field.getValue());
        }
        List<PassbookField> updated = new ArrayList<>();
        for (PassbookField field : allFields(newPass)) {
            if (field.getChangeMessage() != null && !field.getChangeMessage().isEmpty()
                    && !Objects.equals(oldValues.get(field.getKey()), field.getValue())) {
                updated.add(field);
            }
        }
        return updated;
    }

    private static List<PassbookField> allFields(Passbook pass) {
        List<PassbookField> fields = new ArrayList<>(pass.getHeaderFields());
        fields.addAll(pass.getPrimaryFields());
        fields.addAll(pass.getSecondaryFields());
        fields.addAll(pass.getAuxiliaryFields());
        fields.addAll(pass.getBackFields());
        return fields;
    }

    /**
     * Voided, or past an expiration date (an unparseable one does not expire the pass).
     */
    public static boolean isExpiredPass(Passbook pass) {
        if (pass.isVoided()) {
            return true;
        }
        try {
            return pass.getExpirationDate() != null && !pass.getExpirationDate().isEmpty()
                    && parseDate(pass.getExpirationDate()).before(new Date());
        } catch (ParseException e) {
            return false;
        }
    }
}
