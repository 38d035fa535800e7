// Stand-in of the platform's text helper.
package kd.bos.dataentity.utils;

public class StringUtils {

    /** Null-safe equality: two nulls are equal. */
    public static boolean equals(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }
}
