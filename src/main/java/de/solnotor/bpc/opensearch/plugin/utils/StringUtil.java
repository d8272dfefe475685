package de.solnotor.bpc.opensearch.plugin.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Static helpers for strings.
 */
public class StringUtil {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Splits the value at each occurrence of the separator, which is taken literally, e.g.
     * explode("a@@@b", "@@@") gives [a, b]. A null or empty value gives an empty list.
     */
    public static List<String> explode(String value, String separator) {
        if (isNullOrEmpty(value)) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(value.split(Pattern.quote(separator))));
    }

    /**
     * The inverse of explode: joins the values with the separator. A null list gives "".
     */
    public static String implode(String separator, List<String> values) {
        if (values == null) {
            return "";
        }
        return String.join(separator, values);
    }
}
