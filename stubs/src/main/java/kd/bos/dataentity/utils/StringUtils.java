// Stand-in of the platform's text helper.
package kd.bos.dataentity.utils;

import java.util.Objects;

public class StringUtils {

    public static boolean equals(String left, String right) {
        return Objects.equals(left, right);
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }
}
