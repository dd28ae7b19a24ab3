/*
 * Runnable that, when run, calls SMSUtils.sendSMS once for each mobile number in list order. Every
 * call reuses the same service, SMS info, template code, sign name and policy captured at
 * construction.
 */
package cube.sms.task;

import cube.sms.common.SMSUtils;
import cube.sms.model.Policy;
import cube.sms.model.SMSInfo;
import cube.sms.service.SMSService;

import java.util.List;

public class SMSSendByPolicyTask implements Runnable {

    private SMSInfo smsInfo;
    private List<String> mobiles;
    private SMSService smsService;
    private String smsTempCode;
    private String signName;

    /**
     * Passed unchanged to every send.
     */
    private Policy policy;

    public SMSSendByPolicyTask(String smsTempCode, SMSService smsService, SMSInfo smsInfo, List<String> mobiles, String signName, Policy policy) {
        this.smsInfo = smsInfo;
        this.mobiles = mobiles;
        this.smsService = smsService;
        this.smsTempCode = smsTempCode;
        this.signName = signName;
        this.policy = policy;
    }

    @Override
    public void run() {
        // A null list sends nothing, and an empty list makes no calls. If one send throws, the
        // loop stops and later numbers get no call.
        if (null != mobiles) {
            for (String mobile : this.mobiles) {
                SMSUtils.sendSMS(this.smsService, this.smsInfo, this.smsTempCode, mobile, this.signName, this.policy);
            }
        }
    }
}
