// Stand-in of the platform's answer to which orgs a user holds a permission on.
package kd.bos.permission.api;

import java.util.List;

public class HasPermOrgResult {

    private final boolean allOrgs;
    private final List<Long> hasPermOrgs;

    public HasPermOrgResult(boolean allOrgs, List<Long> hasPermOrgs) {
        this.allOrgs = allOrgs;
        this.hasPermOrgs = hasPermOrgs;
    }

    public boolean hasAllOrgPerm() {
        return allOrgs;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
