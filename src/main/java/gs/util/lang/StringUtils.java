/*
 * Small static text helpers: a blank check, a join that accepts null parts, and removal of
 * accents.
 */
package gs.util.lang;

import java.text.Normalizer;
import java.util.regex.Pattern;

public final class StringUtils {

    /**
     * Matches runs of combining marks, which NFD splits off from accented letters.
     */
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");

    /** True for null, empty or whitespace-only text. */
    public static boolean isBlank(CharSequence text) {
        if (text == null)
            return true;
        for (int i = 0; i < text.length(); i++) {
            // Uses Character.isWhitespace, so a non-breaking space counts as content.
            if (!Character.isWhitespace(text.charAt(i)))
                return false;
        }
        return true;
    }

    /** Joins the parts with the separator; a null part is written as empty text. */
    public static String join(String separator, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0)
                sb.append(separator);
            // For example, join("-", "a", null, "b") gives "a--b", and no parts give empty text.
            if (parts[i] != null)
                sb.append(parts[i]);
        }
        return sb.toString();
    }

    /** Strips diacritics (decomposes, then drops the combining marks), e.g. "Envío" to "Envio". */
    public static String normalize(String text) {
        if (text == null)
            return null;
        return MARKS.matcher(Normalizer.normalize(text, Normalizer.Form.NFD)).replaceAll("");
    }

    private StringUtils() {
    }
}
