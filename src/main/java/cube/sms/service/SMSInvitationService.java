/*
 * Sends invitation messages with a fixed template code and a signature chosen by the caller,
 * through SMSUtils.sendSMS. It returns InvalidSendSms without sending when any argument is null.
 */
package cube.sms.service;

import cube.sms.common.Result;
import cube.sms.common.SMSUtils;
import cube.sms.common.StateCode;
import cube.sms.model.InvitationSmsInfo;
import cube.sms.model.SMSServiceName;

public class SMSInvitationService extends SMSService {

    private static final String TMP_CODE = "SMS_57555027";

    protected SMSInvitationService(SMSServiceName name, SMSRedisStorage rs) {
        super(name, rs);
    }

    public Result sendInvitation(InvitationSmsInfo invitationSmsInfo, String mobile, String signName){
        if(invitationSmsInfo == null || null == mobile || signName == null){
            return new Result<>(StateCode.InvalidSendSms);
        }
        // Unlike the conference methods, this returns the helper's result to the caller.
        return SMSUtils.sendSMS(this,invitationSmsInfo,TMP_CODE,mobile,signName);
    }

}
