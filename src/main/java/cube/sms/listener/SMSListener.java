/*
 * Callbacks the sender invokes after a send attempt, with the failing Result passed on error.
 */
package cube.sms.listener;

import cube.sms.common.Result;
import cube.sms.model.SMSInfo;

public interface SMSListener {
    void onSuccess(String mobile, SMSInfo smsInfo);
    void onError(String mobile, SMSInfo smsInfo, Result result);
}
