package unnamed;

import java.io.UnsupportedEncodingException;

public final class StringUtil {

    /**
     * Decodes a form-encoded value: '+' is a space, %XX the byte XX, the bytes read as UTF-8.
     */
    public static String unescape(String value) {
        // Each input char yields at most one byte, so this buffer cannot overflow.
        byte[] bytes = new byte[value.length()];
        int count = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '+') {
                c = ' ';
            } else if (c == '%' && i + 2 < value.length()) {
                c = (char) Integer.parseInt(value.substring(i + 1, i + 3), 16);
                i += 2;
            }
            bytes[count++] = (byte) c;
        }
        try {
            return new String(bytes, 0, count, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
