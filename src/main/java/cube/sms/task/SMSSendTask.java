/*
 * Runnable that calls SMSUtils.sendSMS for each mobile number in turn, with the service, SMS info,
 * template code and sign name fixed at construction. It passes no Policy, unlike the policy task.
 */
package cube.sms.task;

import cube.sms.common.SMSUtils;
import cube.sms.model.SMSInfo;
import cube.sms.service.SMSService;

import java.util.List;

public class SMSSendTask implements Runnable {

    private SMSInfo smsInfo;
    private List<String> mobiles;
    private SMSService smsService;
    private String smsTempCode;
    private String signName;

    public SMSSendTask(String smsTempCode, SMSService smsService, SMSInfo smsInfo, List<String> mobiles, String signName) {
        this.smsInfo = smsInfo;
        this.mobiles = mobiles;
        this.smsService = smsService;
        this.smsTempCode = smsTempCode;
        this.signName = signName;
    }

    @Override
    public void run() {
        // A null list means no sends. The list reference is read only when run executes, so
        // numbers added before then are included.
        if (null != mobiles) {
            for (String mobile : this.mobiles) {
                SMSUtils.sendSMS(this.smsService, this.smsInfo, this.smsTempCode, mobile, this.signName);
            }
        }
    }
}
