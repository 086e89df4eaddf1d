/*
 * Percent-encodes text for use in URLs. Runs of letters, digits and - _ . * are copied unchanged,
 * each space becomes %20, and each run of other characters is converted to bytes in the given
 * charset and written as %XX per byte, with uppercase hex digits. encode fixes the charset to
 * UTF-8. The class has only static methods and a private constructor.
 */
import java.io.UnsupportedEncodingException;

/** 
 * URL encode some text.
 */

public final class UrlEncoder {

    /** URL encode as UTF-8, returning the text unchanged if that encoding is unavailable. */
    public static String encode(String string) {
        try {
            return encodeWith(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return string;
        }
    }

    /** URL encode with a given character encoding; spaces become %20. */
    private static String encodeWith(String string, String characterEncoding) throws UnsupportedEncodingException {
        int len = string.length();

        int mark = 0;
        int i = 0;
        StringBuffer buffer = new StringBuffer(len);

        while (true) {
            while (i < len) {
                if (isUnreserved(string.charAt(i))) {
                    ++i;
                } else {
                    break;
                }
            }
            buffer.append(string.substring(mark, i));
            if (i >= len) {
                break;
            }
            if (string.charAt(i) == ' ') {
                buffer.append("%20");
                mark = ++i;
                continue;
            }
            mark = i;
            // The loop extends i over characters that are neither unreserved nor a space. The
            // whole run is then encoded at once, so characters that need more than one char, such
            // as surrogate pairs, convert correctly. For example, "é" in UTF-8 gives "%C3%A9".
            while (true) {
                char c;
                if (i < len && (c = string.charAt(i)) != ' ') {
                    if (!isUnreserved(c)) {
                        ++i;
                        continue;
                    }
                }
                String tmp = string.substring(mark, i);
                byte bytes[] = tmp.getBytes(characterEncoding);
                for (int j = 0; j < bytes.length; j++) {
                    buffer.append('%');
                    // The masks drop the sign extension of a negative byte, so byte 0xC3 gives the
                    // digits C and 3.
                    buffer.append(HEX_DIGITS.charAt((bytes[j] & 0xf0) >> 4));
                    buffer.append(HEX_DIGITS.charAt(bytes[j] & 0xf));
                }
                mark = i;
                break;
            }
        }
        return (buffer.toString());
    }
    private static final String HEX_DIGITS = "0123456789ABCDEF";

    private static boolean isUnreserved(char c) {
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '-' || c == '_' || c == '.' || c == '*') {
            return true;
        } else {
            return false;
        }
    }

    private UrlEncoder() {
    }
}
