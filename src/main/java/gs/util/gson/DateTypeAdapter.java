/*
 * Converts Date to and from JSON strings and does the offset arithmetic by hand. Reading matches
 * the whole string against a pattern and parses only the local date-time part as if it were UTC.
 * It then adds the fraction's milliseconds and subtracts the offset to reach the true instant.
 * Writing always formats in UTC with a literal Z. Strings that do not match, or whose fields are
 * out of range, throw JsonSyntaxException.
 */
package gs.util.gson;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dates on the wire: ISO-8601 with an offset. Written in UTC as yyyy-MM-dd'T'HH:mm:ssXXX, for example
 * 2024-03-01T10:15:30Z; read with any offset (Z, +hh:mm, +hhmm or +hh) and an optional fraction of a
 * second. Null-safe. The offset is handled here because older Android releases lack the 'X' pattern.
 */
public class DateTypeAdapter extends TypeAdapter<Date> {
    /**
     * Group 1 is the date-time, group 2 the optional fraction digits, and group 3 the offset.
     */
    private static final Pattern ISO_8601 = Pattern.compile(
            "(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(?:\\.(\\d{1,9}))?(Z|[+-]\\d{2}(?::?\\d{2})?)");

    @Override
    public void write(JsonWriter out, Date value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(utcFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(value));
        }
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        String text = in.nextString();
        Matcher matcher = ISO_8601.matcher(text);
        // With leniency off, a value such as month 13 makes parse return null, which is reported
        // like a non-match.
        Date local = matcher.matches()
                ? utcFormat("yyyy-MM-dd'T'HH:mm:ss").parse(matcher.group(1), new ParsePosition(0)) : null;
        if (local == null) {
            throw new JsonSyntaxException("Not an ISO-8601 date with offset: " + text);
        }
        long millis = local.getTime();
        if (matcher.group(2) != null) {
            // Only the first three digits count, padded on the right: ".5" adds 500 ms and
            // ".123456" adds 123.
            millis += Long.parseLong((matcher.group(2) + "00").substring(0, 3));
        }
        // Removing the colon turns +05:30 into +0530 and leaves +05 as it is; Z means no shift.
        String offset = matcher.group(3).replace(":", "");
        if (!offset.equals("Z")) {
            // For -03:00 this gives 180 minutes with a negative sign, so 10:00 local time becomes
            // 13:00 UTC.
            int minutes = Integer.parseInt(offset.substring(1, 3)) * 60
                    + (offset.length() > 3 ? Integer.parseInt(offset.substring(3)) : 0);
            millis -= (offset.charAt(0) == '-' ? -minutes : minutes) * 60000L;
        }
        return new Date(millis);
    }

    // A new format per call: SimpleDateFormat is not thread-safe and the Gson instance is shared.
    private static SimpleDateFormat utcFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }
}
