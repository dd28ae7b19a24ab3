/*
 * Sends verification-code messages through SMSUtils.sendSMS with one fixed template code, passing
 * this service along with the message details. The two-argument form fills in a default signature
 * and then delegates to the three-argument form.
 */
package cube.sms.service;

import cube.sms.common.Result;
import cube.sms.common.SMSUtils;
import cube.sms.common.StateCode;
import cube.sms.model.CodeSmsInfo;
import cube.sms.model.SMSServiceName;

public class SMSCodeService extends SMSService {

    protected SMSCodeService(SMSServiceName name, SMSRedisStorage rs) {
        super(name, rs);
    }

    /**
     * 发送验证码
     */
    public Result sendCode(CodeSmsInfo codeSmsInfo,String mobile,String signName){
        if(codeSmsInfo == null || null == mobile || null == signName){
            return new Result<>(StateCode.InvalidSendSms);
        }
        String tmpCode = "SMS_34355487";
        return SMSUtils.sendSMS(this,codeSmsInfo,tmpCode,mobile,signName);
    }

    /**
     * 使用默认签名发送验证码
     */
    public Result sendCode(CodeSmsInfo codeSmsInfo,String mobile){
        // This is checked here as well, so a null input returns InvalidSendSms before the default
        // signature is chosen.
        if(codeSmsInfo == null || null == mobile){
            return new Result<>(StateCode.InvalidSendSms);
        }
        String  signName = "时信互联";
        return sendCode(codeSmsInfo, mobile, signName);
    }

}
