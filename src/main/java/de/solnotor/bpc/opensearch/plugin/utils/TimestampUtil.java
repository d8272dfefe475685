package de.solnotor.bpc.opensearch.plugin.utils;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Static helpers for the UTC timestamps that are exchanged as ISO-8601 instant strings, e.g.
 * "2024-01-31T12:00:00.123Z".
 */
public class TimestampUtil {

    public static Instant nowInUtc() {
        return Instant.now();
    }

    /**
     * A null instant gives null.
     */
    public static String formatAsIsoInstantString(Instant instant) {
        return instant == null ? null : DateTimeFormatter.ISO_INSTANT.format(instant);
    }

    /**
     * The inverse of formatAsIsoInstantString. A null or empty value gives null.
     */
    public static Instant parseAsInstant(String value) {
        return StringUtil.isNullOrEmpty(value) ? null : Instant.parse(value);
    }

    /**
     * The UTC wall time of the instant; it is not converted to the local time zone. A null instant
     * gives null.
     */
    public static LocalDateTime asLocalDateTime(Instant instant) {
        return instant == null ? null : LocalDateTime.ofInstant(instant, ZoneOffset.UTC);
    }
}
