/*
 * Sends one SMS through the Aliyun SDK and records each successful send in the manager's SMS
 * storage, so that repeat sends to the same mobile can be throttled. The policy decides whether
 * the throttle reads the message's own business key or the shared PUBLIC key. On success, both
 * keys are written with the message parameters and given the policy's expiry. The service's
 * listener, if set, is told of success or failure. Provider error codes are mapped to StateCode
 * values.
 */
package cube.sms.common;

import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.IAcsClient;
import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.exceptions.ServerException;
import com.aliyuncs.profile.DefaultProfile;
import com.aliyuncs.profile.IClientProfile;
import com.aliyuncs.sms.model.v20160927.SingleSendSmsRequest;

import cube.sms.listener.SMSListener;
import cube.sms.model.Policy;
import cube.sms.model.SMSInfo;
import cube.sms.service.SMSRedisStorage;
import cube.sms.service.SMSService;
import cube.sms.service.SMSServiceManager;

import org.apache.log4j.Logger;

public final class SMSUtils {

    private final static Logger logger = Logger.getLogger(SMSUtils.class);

    /**
     * Returns null, not a Result, when the service or its policy is missing, so callers must check
     * for null before calling isOK.
     */
    public static Result sendSMS(SMSService service, SMSInfo info, String tempCode, String mobile, String signName) {
        if (service == null) {
            return null;
        }

        Policy policy = service.getPolicy();

        if (null == policy) {
            return null;
        }

        return sendSMS(service, info, tempCode, mobile, signName, policy);
    }

    /**
     * service is dereferenced at once, and info and policy are used unchecked, so all three must
     * be non-null. The five-argument overload is the guarded entry.
     */
    public static Result sendSMS(SMSService service, SMSInfo info, String tempCode, String mobile, String signName, Policy policy) {
        SMSListener smsListener = service.getSmsListener();

        // A send is blocked while the remaining TTL, read as seconds, exceeds (expire ms −
        // interval s × 1000) / 1000. Example: with an expiry of 300000 ms and an interval of 60 s,
        // the threshold is 240. A TTL of 250 blocks and returns 250 as the result data; a TTL of
        // 230 lets the send go ahead.
        if (policy.expireIsCareBusiness()) {
            long ttlValue = service.getTTL(info.getBusinessName(), mobile);

            if (ttlValue > 0 &&
                    ttlValue > (policy.getExpireMilliseconds() - policy.getNextSendInterval() * 1000L) / 1000L) {
                Result result = new Result(StateCode.Forbid_Send_Again, (int) ttlValue);

                if (null != smsListener) {
                    smsListener.onError(mobile, info, result);
                }

                return result;
            }
        } else {
            // Without business care, every send to this mobile is throttled through the PUBLIC
            // key, whatever its business kind. This works because the PUBLIC key is written on
            // every successful send.
            long ttlValue = service.getTTL(SMSBusinessName.PUBLIC, mobile);

            if (ttlValue > 0 &&
                    ttlValue > (policy.getExpireMilliseconds() - policy.getNextSendInterval() * 1000L) / 1000L) {
                Result result = new Result(StateCode.Forbid_Send_Again, (int) ttlValue);

                if (null != smsListener) {
                    smsListener.onError(mobile, info, result);
                }

                return result;
            }
        }

        // The template parameters are the info's JSON string; the base SMSInfo returns null here.
        Result result = sendAliYun(tempCode, info.toParamString(), mobile, signName);

        // Storage comes from the singleton manager, not from the service that was passed in.
        SMSRedisStorage rs = SMSServiceManager.getInstance().getSmsRedisStorage();

        // Only a successful send touches storage, so a failed attempt does not start the throttle
        // window.
        if (result.isOK()) {
            rs.set(getKey(info.getBusinessName().name(), mobile), info.toParamString());

            // The PUBLIC key is written for every business, and the non-business-care check reads
            // it. When the business is PUBLIC, both lines write the same key.
            rs.set(SMSUtils.getPublicKey(mobile), info.toParamString());

            // Expiry is set after the values are written, and both keys live for the policy's
            // expireMilliseconds.
            rs.setPExpire(getKey(info.getBusinessName().name(), mobile), policy.getExpireMilliseconds());
            rs.setPExpire(SMSUtils.getPublicKey(mobile), policy.getExpireMilliseconds());

            if (null != smsListener) {
                smsListener.onSuccess(mobile, info);
            }
        } else {
            if (null != smsListener) {
                smsListener.onError(mobile, info, new Result(result.getStateCode()));
            }
        }

        return result;
    }

    /**
     * Builds storage keys as business name, colon, mobile; CODE_BUSINESS and 12345 give
     * "CODE_BUSINESS:12345".
     */
    public static String getKey(String businessName, String mobile) {
        return businessName + ":" + mobile;
    }

    public static String getPublicKey(String mobile) {
        return SMSBusinessName.PUBLIC.name() + ":" + mobile;
    }

    /**
     * Makes one single-send request for the cn-beijing region and turns the outcome into a Result.
     * It returns SUCCESS when no exception escapes; otherwise it returns a StateCode chosen from
     * the exception's error code.
     */
    public static Result sendAliYun(String tempCode, String params, String mobile, String signName) {
        logger.info("tempCode->" + tempCode + ", mobile->" + mobile);

        String keyId = "YOUR_ACCESS_KEY_ID";
        String keySecret = "YOUR_ACCESS_KEY_SECRET";
        IClientProfile profile = DefaultProfile.getProfile("cn-beijing", keyId, keySecret);

        try {
            // The endpoint host can be overridden with the cube.sms.endpoint system property;
            // otherwise sms.aliyuncs.com is used.
            DefaultProfile.addEndpoint("cn-beijing", "cn-beijing", "Sms", System.getProperty("cube.sms.endpoint", "sms.aliyuncs.com"));
            IAcsClient client = new DefaultAcsClient(profile);

            SingleSendSmsRequest request = new SingleSendSmsRequest();
            request.setSignName(signName);//控制台创建的签名名称？
            request.setTemplateCode(tempCode);//控制台创建的模板CODE？

            //选填：数组中的值将依次替换模板中定义的变量。String格式
            request.setParamString(params);

            request.setRecNum(mobile);//接收号码?
            // The response is discarded, so returning from this call without an exception is the
            // only success signal.
            client.getAcsResponse(request);

        } catch (ServerException e) {
            logger.error("Server Exception");
            e.printStackTrace();
            // This catch precedes the ClientException one, so server-side errors are mapped here
            // first.
            switch (e.getErrCode()) {
                case "ServiceUnavailable": {
                    logger.error("服务不可用");
                    return new Result(StateCode.ServiceUnavailable);
                }
                case "InternalError": {
                    logger.error("内部错误");
                    return new Result(StateCode.InternalError);
                }
                case "MissingParameter": {
                    logger.error("缺少必填参数");
                    return new Result(StateCode.MissingParameter);
                }
                case "Forbidden": {
                    logger.error("没有权限使用该操作，请检查RAM的子账户是否赋予邮件推送服务的权限");
                    return new Result(StateCode.Forbidden);
                }
            }
            // Any server error code not listed above falls through to Unknown.
            return new Result(StateCode.Unknown);
        } catch (ClientException e) {
            logger.error("Client Exception");
            e.printStackTrace();
            // Client-side codes cover account state, signature, template, recipient, parameter
            // format and flow control, each mapped to its own StateCode.
            switch (e.getErrCode()) {
                case "InvalidDayuStatus.Malformed": {
                    logger.error("账户短信开通状态不正确");
                    return new Result(StateCode.InvalidDayuStatus_Malformed);
                }
                case "InvalidSignName.Malformed": {
                    logger.error("短信签名不正确或签名状态不正确");
                    return new Result(StateCode.InvalidSignName_Malformed);
                }
                case "InvalidTemplateCode.Malformed": {
                    logger.error("短信模板Code不正确或者模板状态不正确");
                    return new Result(StateCode.InvalidTemplateCode_MalFormed);
                }
                case "InvalidRecNum.Malformed": {
                    logger.error("目标手机号不正确，单次发送数量不能超过100");
                    return new Result(StateCode.InvalidRecNum_Malformed);
                }
                case "InvalidParamString.MalFormed": {
                    logger.error("短信模板中变量不是json格式");
                    return new Result(StateCode.InvalidParamString_MalFormed);
                }
                case "InvalidParamStringTemplate.Malformed": {
                    logger.error("短信模板中变量与模板内容不匹配");
                    return new Result(StateCode.InvalidParamStringTemplate_Malformed);
                }
                case "InvalidSendSms": {
                    logger.error("触发业务流控");
                    return new Result(StateCode.InvalidSendSms);
                }
                case "InvalidDayu.Malformed": {
                    logger.error("变量不能是url，可以将变量固化在模板中");
                    return new Result(StateCode.InvalidDayu_Malformed);
                }
            }
            // Any client error code not listed above falls through to Unknown.
            return new Result(StateCode.Unknown);
        }


        // Reached only when the request returned normally.
        return new Result(StateCode.SUCCESS);
    }
}
