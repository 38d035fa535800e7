// Stand-in of the platform's text helper.
package kd.bos.dataentity.utils;

import java.util.Objects;

public class StringUtils {

    public static boolean equals(String left, String right) {
        return Objects.equals(left, right);
    }
}
