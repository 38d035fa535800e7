// Stand-in of the platform's resource manager: there is one language, so the text given is
// the text shown, filled with String.format when arguments are given.
package kd.bos.dataentity.resource;

public class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? description : String.format(description, args);
    }
}
