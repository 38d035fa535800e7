package kd.tmc.fbd.common.util;

/**
 * 基础资料工具类
 */
public class BDUtil {

    /**
     * The run mode of the platform, given to the JVM as the system property runmode (0 when it
     * is not given). Mode 2 is the one without org patterns, where the view editor hides its
     * org-property filter.
     */
    public static int getRunModeCode() {
        return Integer.getInteger("runmode", 0);
    }
}
