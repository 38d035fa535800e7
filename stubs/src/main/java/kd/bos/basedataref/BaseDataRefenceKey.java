// Stand-in of the platform's base-data reference (platform spelling): the entity that refers.
package kd.bos.basedataref;

public class BaseDataRefenceKey {

    private final String refEntityKey;

    public BaseDataRefenceKey(String refEntityKey) {
        this.refEntityKey = refEntityKey;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }
}
