/*
 * Base message data: a business kind used to build storage keys, and a parameter string that
 * subclasses override with JSON.
 */
package cube.sms.model;

import cube.sms.common.SMSBusinessName;

public class SMSInfo {

    protected SMSBusinessName businessName;

    public SMSInfo(SMSBusinessName businessName) {
        this.businessName = businessName;
    }

    public SMSBusinessName getBusinessName() {
        return businessName;
    }

    /**
     * Returns null here, so only subclasses supply template parameters.
     */
    public String toParamString() {
        return null;
    }
}
