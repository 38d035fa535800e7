// Stand-in of the foundation library's string helper.
package kd.tmc.fbp.common.util;

import java.util.Set;

public class StringUtils {

    /** The texts joined by commas, for a message. */
    public static String setToString(Set<String> texts) {
        return String.join(",", texts);
    }
}
