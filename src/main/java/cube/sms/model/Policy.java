/*
 * Send policy read by the sender: how long a send record lives in storage, and whether throttling
 * is per business or shared across them.
 */
package cube.sms.model;

public class Policy {

    private long expireMilliseconds;
    private boolean expireIsCareBusiness;
    /**
     * Measured in seconds while the expiry is in milliseconds; the sender multiplies it by 1000
     * before subtracting.
     */
    private long nextSendInterval;//second

    public Policy(long expireMilliseconds, boolean expireIsCareBusiness) {
        this.expireMilliseconds = expireMilliseconds;
        this.expireIsCareBusiness = expireIsCareBusiness;
    }

    public boolean expireIsCareBusiness() {
        return expireIsCareBusiness;
    }

    /**
     * If left at 0, the throttle threshold equals the whole expiry in seconds, so a TTL within
     * that expiry never blocks a send.
     */
    public void setNextSendInterval(long intervalSecond) {
        nextSendInterval = intervalSecond;
    }

    public long getNextSendInterval() {
        return nextSendInterval;
    }

    public long getExpireMilliseconds() {
        return expireMilliseconds;
    }

    public void setExpireMilliseconds(long expireMilliseconds) {
        this.expireMilliseconds = expireMilliseconds;
    }
}
