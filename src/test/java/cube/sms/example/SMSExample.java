package cube.sms.example;

import cube.sms.common.Result;
import cube.sms.common.SMSBusinessName;
import cube.sms.common.SMSUtils;
import cube.sms.listener.SMSListener;
import cube.sms.model.CodeSmsInfo;
import cube.sms.model.ConferenceSmsInfo;
import cube.sms.model.InvitationSmsInfo;
import cube.sms.model.Policy;
import cube.sms.model.SMSEntity;
import cube.sms.model.SMSInfo;
import cube.sms.model.SMSServiceName;
import cube.sms.service.SMSCodeService;
import cube.sms.service.SMSRedisStorage;
import cube.sms.service.SMSServiceManager;

import java.util.Arrays;
import java.util.Collections;

import org.apache.log4j.BasicConfigurator;

import redis.clients.jedis.BinaryJedisCluster;
import redis.clients.jedis.HostAndPort;

/**
 * Plays the caller: starts the manager against the Redis node, sends each kind of message to the
 * number given on the command line and prints what Redis keeps for it.
 */
public class SMSExample {

    public static void main(String[] args) throws Exception {
        // Gives log4j a console appender so the library's logging is printed.
        BasicConfigurator.configure();
        String mobile = args.length > 0 ? args[0] : "13800000001";

        SMSServiceManager manager = SMSServiceManager.getInstance();
        Policy policy = new Policy(300000, true);
        // Set before startup, where the services take the policy.
        policy.setNextSendInterval(60);
        manager.startup(policy, new BinaryJedisCluster(Collections.singleton(new HostAndPort("127.0.0.1", 7379))));

        SMSCodeService codeService = manager.getCodeService(SMSBusinessName.CODE_BUSINESS, SMSServiceName.AliYun);
        codeService.addListener(new SMSListener() {
            public void onSuccess(String mobile, SMSInfo smsInfo) {
                System.out.println("onSuccess " + mobile + " " + smsInfo.toParamString());
            }

            public void onError(String mobile, SMSInfo smsInfo, Result result) {
                System.out.println("onError " + mobile + " " + result.getStateCode().name() + " " + result.getResult());
            }
        });

        // With the listener set, each code send also prints through onSuccess or onError.
        Result result = codeService.sendCode(new CodeSmsInfo("1234", 5), mobile);
        System.out.println("code: " + result.getStateCode().name());
        // Sent within the 60 s interval, so a refusal is expected, and its result is the remaining
        // TTL in seconds.
        result = codeService.sendCode(new CodeSmsInfo("5678", 5), mobile);
        System.out.println("code again: " + result.getStateCode().name() + ", TTL " + result.getResult() + " s");

        // Sent synchronously to the given number and a second fixed one.
        manager.getConferenceService(SMSBusinessName.CONFERENCE, SMSServiceName.AliYun).sendCreateConferenceNotify(
                new ConferenceSmsInfo("Li", "Weekly", "10:00", "30", "8001"), Arrays.asList(mobile, "13800000002"));
        System.out.println("conference notice sent");

        result = manager.getInvitationService(SMSBusinessName.INVITATION, SMSServiceName.AliYun)
                .sendInvitation(new InvitationSmsInfo("Li", "join/8001", "download"), mobile, "Cube");
        System.out.println("invitation: " + result.getStateCode().name());

        SMSEntity entity = new SMSEntity(SMSBusinessName.PUBLIC, "SMS_34355487",
                "Cube", Collections.<String, Object>singletonMap("code", "9999"));
        result = manager.getPublicService(SMSBusinessName.PUBLIC, SMSServiceName.AliYun).sendOnce(entity, mobile);
        System.out.println("once: " + result.getStateCode().name());

        SMSRedisStorage storage = manager.getSmsRedisStorage();
        for (SMSBusinessName business : SMSBusinessName.values()) {
            // A business with nothing stored for the number prints null and TTL -2.
            String key = SMSUtils.getKey(business.name(), mobile);
            System.out.println(key + " = " + storage.getValue(key) + ", TTL " + storage.ttl(key) + " s");
        }

        manager.shutdown();
    }
}
