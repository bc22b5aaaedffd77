/*
 * Tracks a request Packet under a timeout given in seconds. Once the timeout passes or a reply
 * arrives, the task becomes invalid for good; a timeout of zero never expires. Both isValid and
 * isExpired read the clock, and the expiry check invalidates the task as a side effect.
 */
package app.net;

import com.obterel.KX.manager.main.ResultCode;

public class ExpiringTask {

    /** Constant DEFAULT_TIMEOUT_SECONDS = 5 */
    private static final int DEFAULT_TIMEOUT_SECONDS = 5;

    protected Packet request; // timeoutTask's request
    protected long timeoutMillis; // timeoutTask's timeout in millis
    private long expireTime; // timeoutTask's expire time
    private boolean valid = true;

    public ExpiringTask(Packet packet, int timeout) {
        request = packet;
        // Holds seconds only until setExpireTimeout converts them to milliseconds.
        timeoutMillis = timeout;
        setExpireTimeout(this.timeoutMillis);
    }

    public ExpiringTask(Packet packet) {
        this(packet, DEFAULT_TIMEOUT_SECONDS);
    }

    /**
     * Sets the timeout and restarts it from now. A timeout of zero never
     * expires.
     *
     * @param newTimeout
     *            the timeout in seconds.
     */
    public void setExpireTimeout(long newTimeout) {
        // A timeout of 5 becomes 5000 ms, and the expiry time becomes now plus 5000.
        this.timeoutMillis = newTimeout * 1000;
        // Infinite
        if (timeoutMillis == 0)
        {
            this.expireTime = Long.MAX_VALUE;
        }
        else
        {
            this.expireTime = System.currentTimeMillis() + timeoutMillis;
        }
    }

    public boolean isExpired() {
       // Infinite
        if (timeoutMillis == 0)
        {
            return false;
        }
        else
        {
            return checkExpired();
        }
    }

    /**
     * Checks if the timeout has passed. If so, the task is invalidated.
     *
     * @return true if the task has expired.
     */
    private boolean checkExpired() {
        // The comparison is strict, so at exactly expireTime the task is not yet expired.
        boolean expired = System.currentTimeMillis() > this.expireTime;
        if (expired)
        {
            invalidate();
        }
        return expired;
    }

    public boolean matchesNextCmd(Packet packet) {
        // A reply carries the request command plus one; for a request 0x0100, 0x0101 matches.
        if (packet.getCmd() == this.request.getCmd()+1)
            return true;
        return false;
    }

    public boolean accepts(Packet packet) {
        return true;
    }

    public int getPriority(Packet packet) {
        return 0;
    }

    protected void invalidate() {
        this.valid = false;
    }

    public void onReply(ResultCode result) {
        invalidate();
    }

    public boolean isValid() {
        // Once valid is false nothing here sets it back to true.
        if (timeoutMillis > 0)
            checkExpired();

        return valid;
    }
}
