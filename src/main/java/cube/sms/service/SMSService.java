/*
 * Base class for the messaging services. It holds the state the manager wires in after
 * construction: the shared storage, the rate-limit policy and the thread pool that asynchronous
 * sends run on. Subclasses read these protected fields directly.
 */
package cube.sms.service;

import cube.sms.common.SMSBusinessName;
import cube.sms.common.SMSUtils;
import cube.sms.listener.SMSListener;
import cube.sms.model.Policy;
import cube.sms.model.SMSServiceName;

import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;

public class SMSService {

    private static final Logger logger = Logger.getLogger(SMSService.class);

    /** 服务名称 */
    protected SMSServiceName smsServiceName;

    /** redis 存储 */
    protected SMSRedisStorage rs;

    /** 发送频率限制策略 */
    protected Policy policy;

    /** 监听器 */
    protected SMSListener smsListener;

    /** 线程池 */
    protected ThreadPoolExecutor executor;


    protected SMSService( SMSServiceName name, SMSRedisStorage rs){
        smsServiceName = name;
        this.rs = rs;
    }


    public void setThreadPoolExecutor(ThreadPoolExecutor executor){
        this.executor = executor;
    }

    public void setPolicy(Policy policy){
        this.policy = policy;
    }

    public Policy getPolicy() {
        return policy;
    }

    public void addListener( SMSListener smsListener){
        // Only one listener is kept, so a second call replaces the first.
        this.smsListener = smsListener;
    }


    public int getTTL(SMSBusinessName businessName,String mobile){

        // The key combines the business name with the mobile number, and the TTL, a long in
        // seconds, is narrowed to int.
        String key = SMSUtils.getKey(businessName.name(),mobile);
        return (int)rs.ttl(key);
    }

    public SMSListener getSmsListener() {
        return smsListener;
    }
}
