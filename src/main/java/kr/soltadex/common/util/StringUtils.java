package kr.soltadex.common.util;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

public class StringUtils {
    /** null and the empty string both count as null. */
    public static boolean isNull(Object value) {
        // Whitespace-only text is not null here; only null or the empty string is.
        return value == null || value.toString().isEmpty();
    }

    public static boolean isNotNull(Object value) {
        return !isNull(value);
    }

    public static String valueOf(Object value) {
        return value == null ? "" : value.toString();
    }

    public static String valueOf(Object value, String default_value) {
        return isNull(value) ? default_value : value.toString();
    }

    /** A short fixed-length form of a long string (its MD5 hex), used to build cache keys. */
    public static String doShort(String value) {
        // The same input always gives the same 32-character hex; a null value throws
        // NullPointerException.
        return DigestUtils.md5DigestAsHex(value.getBytes(StandardCharsets.UTF_8));
    }
}
