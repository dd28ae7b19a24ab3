/*
 * Sends conference notifications with one fixed template and one fixed signature. It either calls
 * SMSUtils.sendSMS once per number in the caller's thread, or hands the whole list to an
 * SMSSendTask on the inherited executor. Every method returns void, so null input is dropped
 * silently and callers never see a send result.
 */
package cube.sms.service;

import cube.sms.common.SMSUtils;
import cube.sms.model.ConferenceSmsInfo;
import cube.sms.model.SMSServiceName;
import cube.sms.task.SMSSendTask;

import java.util.ArrayList;
import java.util.List;

public class SMSConferenceService extends SMSService {

    /** 短信模板编码 */
    private static final String SMS_CODE = "SMS_34830068";

    /** 短信签名名称 */
    private static final String SIGN_NAME = "时信互联";



    protected SMSConferenceService(SMSServiceName serviceName,SMSRedisStorage rs) {
        super(serviceName, rs);
    }

    /**
     * 异步发送会议通知
     */
    public void sendCreateConferenceNotifyASyn(ConferenceSmsInfo info, List<String> numbers){
        if(null == info || null == numbers){
            return;
        }
        // The executor must already be set through setThreadPoolExecutor, which the manager does
        // when it builds this service; if it is still null, this call fails.
        executor.execute(new SMSSendTask(SMS_CODE,this, info,numbers,SIGN_NAME));
    }


    /**
     * 同步发送会议通知
     */
    public void sendCreateConferenceNotify(ConferenceSmsInfo info, List<String> mobiles){
        if(null == info || null == mobiles){
            return;
        }
        for (String mobile : mobiles){
            SMSUtils.sendSMS(this,info,SMS_CODE,mobile,SIGN_NAME);
        }
    }

    public void sendCreateConferenceNotify(ConferenceSmsInfo info,String mobile){
        if(null == info || null == mobile){
            return;
        }
        SMSUtils.sendSMS(this,info,SMS_CODE,mobile,SIGN_NAME);
    }

    /**
     * The single number is wrapped in a one-element list so that the asynchronous list path is
     * reused instead of being duplicated.
     */
    public void sendCreateConferenceASyn(ConferenceSmsInfo info, String mobile){
        if(null == info || null == mobile){
            return;
        }
        List<String> list = new ArrayList<>(1);
        list.add(mobile);
        sendCreateConferenceNotifyASyn(info,list);
    }

}
