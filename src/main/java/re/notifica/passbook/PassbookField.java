/*
 * Models one field parsed from JSON: its key, label and raw value, plus the optional date, time,
 * number and currency styles that control how the value is shown. The JSON constructor fills in
 * defaults (all data detector types, natural alignment, empty strings for optional text) and
 * leaves the styles null when absent. getFormattedValue picks a formatter from those styles and
 * delegates to PassbookUtils. getParsedChangeMessage inserts that formatted value into the change
 * message. Fields travel through one Bundle whose keys must match between writeToParcel and the
 * Parcel constructor, and two fields are equal when their keys match.
 */
package re.notifica.passbook;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PassbookField implements Parcelable {

    private final static String KEY_ATTRIBUTED_VALUE = "attributedValue";
    private final static String KEY_CHANGE_MESSAGE = "changeMessage";
    private final static String KEY_DATA_DETECTOR_TYPES = "dataDetectorTypes";
    private final static String KEY_KEY = "key";
    private final static String KEY_LABEL = "label";
    private final static String KEY_TEXT_ALIGNMENT = "textAlignment";
    private final static String KEY_VALUE = "value";
    private final static String KEY_DATE_STYLE = "dateStyle";
    private final static String KEY_IGNORES_TIME_ZONE = "ignoresTimeZone";
    private final static String KEY_IS_RELATIVE = "isRelative";
    private final static String KEY_TIME_STYLE = "timeStyle";
    private final static String KEY_CURRENCY_CODE = "currencyCode";
    private final static String KEY_NUMBER_STYLE = "numberStyle";

    public enum TextAlignment {
        PKTextAlignmentLeft,
        PKTextAlignmentCenter,
        PKTextAlignmentRight,
        PKTextAlignmentNatural
    }

    public enum DataDetectorTypes {
        PKDataDetectorTypePhoneNumber,
        PKDataDetectorTypeLink,
        PKDataDetectorTypeAddress,
        PKDataDetectorTypeCalendarEvent
    }

    public enum DateStyle {
        PKDateStyleNone,
        PKDateStyleShort,
        PKDateStyleMedium,
        PKDateStyleLong,
        PKDateStyleFull
    }

    public enum NumberStyle {
        PKNumberStyleDecimal,
        PKNumberStylePercent,
        PKNumberStyleScientific,
        PKNumberStyleSpellOut
    }

    /**
     * Every enum-valued entry (data detector types, text alignment, date, time and number styles)
     * must name a constant exactly, or valueOf throws IllegalArgumentException. key is required,
     * and a missing one throws JSONException.
     */
    public PassbookField(JSONObject payload) throws JSONException {
        if (payload.has(KEY_ATTRIBUTED_VALUE)) {
            attributedValue = String.valueOf(payload.get(KEY_ATTRIBUTED_VALUE));
        }

        changeMessage = payload.optString(KEY_CHANGE_MESSAGE);

        // An absent list enables every detector type, while an empty array enables none.
        dataDetectorTypes = new ArrayList<>();
        if (payload.has(KEY_DATA_DETECTOR_TYPES)) {
            JSONArray types = payload.getJSONArray(KEY_DATA_DETECTOR_TYPES);
            for (int i = 0; i < types.length(); i++) {
                dataDetectorTypes.add(DataDetectorTypes.valueOf(types.getString(i)));
            }

        } else {
            Collections.addAll(dataDetectorTypes, DataDetectorTypes.values());
        }

        key = payload.getString(KEY_KEY);
        label = payload.optString(KEY_LABEL);

        if (payload.has(KEY_TEXT_ALIGNMENT)) {
            textAlignment = TextAlignment.valueOf(payload.getString(KEY_TEXT_ALIGNMENT));
        } else {
            textAlignment = TextAlignment.PKTextAlignmentNatural;
        }

        // String.valueOf turns any JSON value into text, so a numeric 12.5 becomes "12.5" and can
        // later pass isNumeric. Without the key, value stays null.
        if (payload.has(KEY_VALUE)) {
            value = String.valueOf(payload.get(KEY_VALUE));
        }

        if (payload.has(KEY_DATE_STYLE)) {
            dateStyle = DateStyle.valueOf(payload.getString(KEY_DATE_STYLE));
        }

        // Both flags default to false when absent or not readable as a boolean.
        ignoresTimeZone = payload.optBoolean(KEY_IGNORES_TIME_ZONE, false);
        isRelative = payload.optBoolean(KEY_IS_RELATIVE, false);

        if (payload.has(KEY_TIME_STYLE)) {
            timeStyle = DateStyle.valueOf(payload.getString(KEY_TIME_STYLE));
        }

        currencyCode = payload.optString(KEY_CURRENCY_CODE);

        if (payload.has(KEY_NUMBER_STYLE)) {
            numberStyle = NumberStyle.valueOf(payload.getString(KEY_NUMBER_STYLE));
        }
    }

    private String attributedValue;
    public String getAttributedValue() {
        return attributedValue;
    }

    private String changeMessage;
    public String getChangeMessage() {
        return changeMessage;
    }
    /**
     * Returns null when there is no change message. Otherwise the %@ placeholder becomes %s and
     * the formatted value is substituted: "Gate changed to %@" with value "B12" gives "Gate
     * changed to B12". Any other % sequence in the message is also read as a format specifier.
     */
    public String getParsedChangeMessage() {

        String parsedChangeMessage = null;

        if (changeMessage != null && !changeMessage.isEmpty()) {

            // Replace placeholder with supported placeholder
            String changeMessage = this.changeMessage.replace("%@", "%s");

            parsedChangeMessage = String.format(changeMessage, getFormattedValue());
        }

        return parsedChangeMessage;
    }

    public boolean isDateField() {
        return getDateStyle() != null || getTimeStyle() != null;
    }

    /**
     * Requires a non-empty currency code, no number style and a plain numeric value. When both a
     * currency code and a number style are set, neither this nor isNumberField holds, and the raw
     * value is shown.
     */
    public boolean isCurrencyField() {
        return getCurrencyCode() != null && !getCurrencyCode().isEmpty() && getNumberStyle() == null && isNumeric(getValue());
    }

    public boolean isNumberField() {
        return getNumberStyle() != null && (getCurrencyCode() == null || getCurrencyCode().isEmpty()) && isNumeric(getValue());
    }

    /**
     * Accepts unsigned digits with an optional fractional part. "12" and "12.50" match, while
     * "-3", ".5" and "1,000" do not, so such values are shown unformatted.
     */
    private static boolean isNumeric(String str) {
        return str.matches("\\d+(\\.\\d+)?");  //match an unsigned number with optional decimal part.
    }

    /**
     * Checks date styles first, then currency, then number, so a field with a date style is
     * formatted as a date even if it also has a currency code. A ParseException from a formatter
     * falls back to the raw value instead of propagating.
     */
    public String getFormattedValue() {
        String formattedValue;

        try {
            if (isDateField()) {
                formattedValue = PassbookUtils.formatDate(this);

            } else if (isCurrencyField()) {
                formattedValue = PassbookUtils.formatCurrency(this);

            } else if (isNumberField()) {
                formattedValue = PassbookUtils.formatNumber(this);

            } else {
                formattedValue = getValue();
            }
        } catch (ParseException e) {
            formattedValue = getValue();
        }

        return  formattedValue;
    }

    /**
     * Never null after the JSON constructor, and defaults to all four types.
     */
    private ArrayList<DataDetectorTypes> dataDetectorTypes;
    public ArrayList<DataDetectorTypes> getDataDetectorTypes() {
        return dataDetectorTypes;
    }

    private String key;
    public String getKey() {
        return key;
    }

    private String label;
    public String getLabel() {
        return label;
    }

    private TextAlignment textAlignment;
    public TextAlignment getTextAlignment() { return textAlignment; }

    private String value;
    public String getValue() {
        return value;
    }

    private DateStyle dateStyle;
    public DateStyle getDateStyle() { return dateStyle; }

    private boolean ignoresTimeZone;
    public boolean isIgnoresTimeZone() {
        return ignoresTimeZone;
    }

    private boolean isRelative;
    public boolean isRelative() {
        return isRelative;
    }

    private DateStyle timeStyle;
    public DateStyle getTimeStyle() { return timeStyle; }

    private String currencyCode;
    public String getCurrencyCode() {
        return currencyCode;
    }

    private NumberStyle numberStyle;
    public NumberStyle getNumberStyle() { return numberStyle; }

    /**
     * Restores the fields from the Bundle written by writeToParcel. Enum values travel as
     * Serializable, and the data detector list is cast back to ArrayList without a type check.
     */
    public PassbookField(Parcel source) {
        final Bundle input = source.readBundle(PassbookField.class.getClassLoader());

        attributedValue = input.getString("attributedValue");
        changeMessage = input.getString("changeMessage");
        input.getSerializable("dataDetectorTypes");
        dataDetectorTypes = (ArrayList<DataDetectorTypes>) input.getSerializable("dataDetectorTypes");
        key = input.getString("key");
        label = input.getString("label");
        textAlignment = (TextAlignment) input.getSerializable("textAlignment");
        value = input.getString("value");
        dateStyle = (DateStyle) input.getSerializable("dateStyle");
        ignoresTimeZone = input.getBoolean("ignoresTimeZone");
        isRelative = input.getBoolean("isRelative");
        timeStyle = (DateStyle) input.getSerializable("timeStyle");
        currencyCode = input.getString("currencyCode");
        if (input.containsKey("numberStyle")) {
            numberStyle = (NumberStyle) input.getSerializable("numberStyle");
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        final Bundle output = new Bundle();
        output.putString("attributedValue", getAttributedValue());
        output.putString("changeMessage", getChangeMessage());
        output.putSerializable("dataDetectorTypes", getDataDetectorTypes());
        output.putString("key", getKey());
        output.putString("label", getLabel());
        output.putSerializable("textAlignment", getTextAlignment());
        output.putString("value", getValue());
        output.putSerializable("dateStyle", getDateStyle());
        output.putBoolean("ignoresTimeZone", isIgnoresTimeZone());
        output.putBoolean("isRelative", isRelative());
        output.putSerializable("timeStyle", getTimeStyle());
        output.putString("currencyCode", getCurrencyCode());
        output.putSerializable("numberStyle", getNumberStyle());

        dest.writeBundle(output);
    }

    public static Parcelable.Creator<PassbookField> CREATOR = new Parcelable.Creator<PassbookField>() {
        @Override
        public PassbookField[] newArray(int size) {
            return new PassbookField[size];
        }

        @Override
        public PassbookField createFromParcel(Parcel source) {
            return new PassbookField(source);
        }
    };

    /**
     * Equality and hashCode use only the key. Two fields with the same key but different values
     * are equal, and a HashSet keeps only one of them.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;

        if (obj instanceof PassbookField) {
            PassbookField field = (PassbookField) obj;
            return getKey().equals(field.getKey());
        }

        return false;
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }
}
