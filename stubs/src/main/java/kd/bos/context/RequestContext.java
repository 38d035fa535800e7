// Stand-in of the platform's request context: the signed-in user and org, set by the scenario.
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId;
    private long orgId;

    public static RequestContext get() {
        return CURRENT;
    }

    /** Sets the context of this thread to the given one (one context serves the process). */
    public static RequestContext copyAndSet(RequestContext context) {
        CURRENT.setCurrUserId(context.getCurrUserId());
        CURRENT.setOrgId(context.getOrgId());
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
