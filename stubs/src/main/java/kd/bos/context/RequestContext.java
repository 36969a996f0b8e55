// Stand-in of the host platform: the request context holding the current user.
package kd.bos.context;

/**
 * One context shared by all threads, so background import threads see the same user.
 */
public final class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    private volatile long currUserId;

    private RequestContext() {
    }

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
