/*
 * Sends arbitrary messages whose template code, signature and parameters all come from an
 * SMSEntity, in three modes that each have a single-number form and a list form. sendOnce goes
 * straight to a direct SMSUtils helper and never passes this service. sendByDefault goes through
 * SMSUtils.sendSMS with this service, and sendByPolicy also passes a Policy supplied by the
 * caller. Each list form validates its input the same way as its single form, then queues one task
 * on the inherited executor and returns nothing.
 */
package cube.sms.service;

import cube.sms.common.Result;
import cube.sms.common.SMSUtils;
import cube.sms.common.StateCode;
import cube.sms.model.Policy;
import cube.sms.model.SMSEntity;
import cube.sms.model.SMSServiceName;
import cube.sms.task.SMSSendByPolicyTask;
import cube.sms.task.SMSSendOnceTask;
import cube.sms.task.SMSSendTask;

import java.util.List;

/**
 * 通用业务
 */
public class SMSPublicService extends SMSService {


    protected SMSPublicService(SMSServiceName name, SMSRedisStorage rs) {
        super(name, rs);
    }

    /**
     * 短信只用一次（不加入频率限制）
     */
    public Result sendOnce(SMSEntity entity,String mobile){
        if(entity == null || entity.getTempCode() == null || entity.getSignName() == null  || mobile == null){
            return new Result<>(StateCode.InvalidSendSms);
        }
        // Only the template, the signature and the rendered parameter string reach this call, so
        // none of this service's state, such as its policy or storage, is involved.
        return SMSUtils.sendAliYun(entity.getTempCode(),entity.toParamString(),mobile,entity.getSignName());
    }

    /**
     * 异步短信只用一次（不加入频率限制）
     */
    public void sendOnce(SMSEntity entity,List<String> mobiles){
        if(entity == null || entity.getTempCode() == null || entity.getSignName() == null  || mobiles == null){
            return;
        }
        executor.execute(new SMSSendOnceTask(entity.getTempCode(),entity.toParamString(),mobiles,entity.getSignName()));
    }

    /**
     * 默认频率限制
     */
    public Result sendByDefault(SMSEntity entity,String mobile){
        if(entity == null || entity.getTempCode() == null || entity.getSignName() == null  || mobile == null){
            return new Result<>(StateCode.InvalidSendSms);
        }

        return SMSUtils.sendSMS(this,entity,entity.getTempCode(),mobile,entity.getSignName());

    }

    public void sendByDefault(SMSEntity entity,List<String> mobiles){
        if(entity == null || entity.getTempCode() == null || entity.getSignName() == null  || mobiles == null){
            return;
        }
        executor.execute(new SMSSendTask(entity.getTempCode(),this,entity,mobiles,entity.getSignName()));
    }


    /**
     * 指定频率限制
     */
    public Result sendByPolicy(SMSEntity entity,String mobile,Policy policy){
        // The policy argument is not null-checked here, so whatever is passed, including null,
        // goes on to SMSUtils.sendSMS.
        if(entity == null || entity.getTempCode() == null || entity.getSignName() == null  || mobile == null){
            return new Result<>(StateCode.InvalidSendSms);
        }

        return SMSUtils.sendSMS(this,entity,entity.getTempCode(),mobile,entity.getSignName(),policy);

    }

    public void sendByPolicy(SMSEntity entity, List<String> mobiles,Policy policy){
        if(entity == null || entity.getTempCode() == null || entity.getSignName() == null  || mobiles == null){
            return;
        }
        // Like the other list forms, this needs the executor set by the manager, and the pool can
        // refuse the task when all of its threads and queue slots are in use.
        executor.execute(new SMSSendByPolicyTask(entity.getTempCode(),this,entity,mobiles,entity.getSignName(),policy));
    }

}
