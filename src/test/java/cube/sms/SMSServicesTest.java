package cube.sms;

import cube.sms.common.Result;
import cube.sms.common.SMSBusinessName;
import cube.sms.common.SMSUtils;
import cube.sms.common.StateCode;
import cube.sms.listener.SMSListener;
import cube.sms.model.CodeSmsInfo;
import cube.sms.model.ConferenceSmsInfo;
import cube.sms.model.InvitationSmsInfo;
import cube.sms.model.Policy;
import cube.sms.model.SMSEntity;
import cube.sms.model.SMSInfo;
import cube.sms.model.SMSServiceName;
import cube.sms.service.SMSCodeService;
import cube.sms.service.SMSConferenceService;
import cube.sms.service.SMSInvitationService;
import cube.sms.service.SMSPublicService;
import cube.sms.service.SMSRedisStorage;
import cube.sms.service.SMSServiceManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.BinaryJedisCluster;
import redis.clients.jedis.HostAndPort;

import static org.junit.Assert.*;

/**
 * The library's services, against the Redis node and the SMS provider's stand-in that services.sh starts.
 * The manager's policy keeps a per-business window of 300 s, and a resend is refused within 60 s.
 */
public class SMSServicesTest {

    /**
     * Shared across the tests; startupHandsOutOneServicePerBusinessAndShutdownStopsIt shuts it
     * down and restarts it, so that test must leave it started again with this policy.
     */
    private static final SMSServiceManager manager = SMSServiceManager.getInstance();
    /**
     * 300000 ms expiry with true as the per-business flag, which the restart test reads back
     * through getExpireMilliseconds and expireIsCareBusiness: each business keeps its own key with
     * a 300 s TTL.
     */
    private static final Policy policy = new Policy(300000, true);
    /**
     * The offset is below 900000000, so numbers run from 13000000000 to 13899999999, eleven digits
     * starting with 1 as the provider requires; a random start makes it unlikely that a number
     * from an earlier run still has a live 300 s window.
     */
    private static long nextMobile = 13000000000L + new Random().nextInt(900000000);

    @BeforeClass
    public static void startup() {
        // Set before startup so the services built there carry it. The tests expect a resend to be
        // refused while the key's TTL is above expiry minus interval, 300 - 60 = 240 s, so a send
        // right after another, with a TTL near 300, is refused.
        policy.setNextSendInterval(60);
        manager.startup(policy, cluster());
    }

    @AfterClass
    public static void shutdown() {
        manager.shutdown();
    }

    private static BinaryJedisCluster cluster() {
        // One seed node is enough for the Jedis cluster client to find the rest of the cluster;
        // each startup gets a new client.
        return new BinaryJedisCluster(Collections.singleton(new HostAndPort("127.0.0.1", 7379)));
    }

    /** A number that no other test uses, so no window leaks between tests. */
    private static synchronized String mobile() {
        // Post-increment hands out the current value and then advances; synchronized keeps two
        // callers from getting the same number.
        return String.valueOf(nextMobile++);
    }

    private static SMSRedisStorage storage() {
        return manager.getSmsRedisStorage();
    }

    private static SMSPublicService publicService() {
        // Looked up on every call because the manager answers null for it after shutdown, and the
        // restart test starts the manager again.
        return manager.getPublicService(SMSBusinessName.PUBLIC, SMSServiceName.AliYun);
    }

    private static SMSEntity entity(SMSBusinessName business) {
        // Template SMS_10001 and sign Cube pass the provider's checks; the one variable code=42 is
        // what sendByDefault stores as {"code":"42"}.
        return new SMSEntity(business, "SMS_10001", "Cube", Collections.<String, Object>singletonMap("code", "42"));
    }

    /**
     * The condition is tested before each sleep, so one already true returns at once; once 5000 ms
     * have passed the next false result fails the test, and an exception thrown by the condition
     * propagates.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** True once the provider's stand-in has logged a message to the number. */
    private static boolean delivered(String mobile) throws Exception {
        // Reads the whole log on each poll; Files.readAllLines throws if the log does not exist
        // yet, and that exception ends the wait.
        for (String line : Files.readAllLines(Paths.get("/tmp/cube-sms-services/stub.log"), StandardCharsets.UTF_8)) {
            // The provider logs one line per number as number, space, sign name, template and
            // parameters, so the trailing space anchors the match to the whole number.
            if (line.startsWith(mobile + " ")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startupHandsOutOneServicePerBusinessAndShutdownStopsIt() {
        SMSCodeService code = manager.getCodeService(SMSBusinessName.CODE_BUSINESS, SMSServiceName.AliYun);
        // QCloud returns the same instance as AliYun, so the service name picks no other service
        // here; only the business does, as the null results below show.
        assertSame(code, manager.getCodeService(SMSBusinessName.CODE_BUSINESS, SMSServiceName.QCloud));
        // The service holds the manager's policy object itself, not a copy.
        assertSame(policy, code.getPolicy());
        // A service is handed out only for its own business: a code service for CONFERENCE, a
        // conference service for CODE_BUSINESS and an invitation service for PUBLIC all come back
        // null.
        assertNull(manager.getCodeService(SMSBusinessName.CONFERENCE, SMSServiceName.AliYun));
        assertNull(manager.getConferenceService(SMSBusinessName.CODE_BUSINESS, SMSServiceName.AliYun));
        assertNull(manager.getInvitationService(SMSBusinessName.PUBLIC, SMSServiceName.AliYun));
        assertNotNull(publicService());

        try {
            // Shutting down inside try lets the finally block restart the shared manager even when
            // an assertion below fails.
            manager.shutdown();
            assertNull(manager.getCodeService(SMSBusinessName.CODE_BUSINESS, SMSServiceName.AliYun));
            assertNull(manager.getConferenceService(SMSBusinessName.CONFERENCE, SMSServiceName.AliYun));
            assertNull(manager.getInvitationService(SMSBusinessName.INVITATION, SMSServiceName.AliYun));
            assertNull(publicService());

            // The default policy: 120000 ms on the shared key, and a new service for the new start.
            manager.startup(cluster());
            SMSCodeService fresh = manager.getCodeService(SMSBusinessName.CODE_BUSINESS, SMSServiceName.AliYun);
            assertNotSame(code, fresh);
            assertEquals(120000, fresh.getPolicy().getExpireMilliseconds());
            assertFalse(fresh.getPolicy().expireIsCareBusiness());
            // A send right after the restart succeeds, so the new start reaches Redis and the
            // provider again.
            assertEquals(StateCode.SUCCESS, fresh.sendCode(new CodeSmsInfo("1", 2), mobile()).getStateCode());
        } finally {
            // Restores what startup() set, since JUnit runs the tests in no fixed order.
            manager.shutdown();
            manager.startup(policy, cluster());
        }
    }

    @Test
    public void sendCodeSendsTheCodeAndRefusesAResendInTheWindow() {
        SMSCodeService service = manager.getCodeService(SMSBusinessName.CODE_BUSINESS, SMSServiceName.AliYun);
        String mobile = mobile();

        // The stored value is the parameter JSON, with min held as the string "5" though the info
        // took the int 5; the key is the business name, a colon and the number.
        assertTrue(service.sendCode(new CodeSmsInfo("1234", 5), mobile).isOK());
        assertEquals("{\"code\":\"1234\",\"min\":\"5\"}", storage().getValue("CODE_BUSINESS:" + mobile));

        // Same number with another code and an explicit sign name: the window from the first send
        // decides, not the content.
        Result again = service.sendCode(new CodeSmsInfo("5678", 5), mobile, "Cube");
        assertEquals(StateCode.Forbid_Send_Again, again.getStateCode());
        // A refusal carries the key's remaining TTL in seconds as an Integer; with the 300 s
        // window and the 240 s limit it must lie in 241 to 300.
        int ttl = (Integer) again.getResult();
        assertTrue("TTL " + ttl, ttl > 240 && ttl <= 300);
        // The refused send leaves the first code stored.
        assertEquals("{\"code\":\"1234\",\"min\":\"5\"}", storage().getValue("CODE_BUSINESS:" + mobile));
    }

    @Test
    public void conferenceNoticeGoesOutInTheCallersThreadAndOnThePool() throws Exception {
        SMSConferenceService service = manager.getConferenceService(SMSBusinessName.CONFERENCE, SMSServiceName.AliYun);
        ConferenceSmsInfo info = new ConferenceSmsInfo("Li", "Weekly", "10:00", "30", "8001");
        // Separate numbers per call keep the keys from the synchronous calls from satisfying the
        // polls for the pool-run ones.
        String first = mobile(), second = mobile(), single = mobile(), asyncFirst = mobile(), asyncSecond = mobile(), asyncSingle = mobile();

        // These forms store before returning, so the keys are read at once; the stored value
        // equals info.toString().
        service.sendCreateConferenceNotify(info, Arrays.asList(first, second));
        service.sendCreateConferenceNotify(info, single);
        for (String mobile : Arrays.asList(first, second, single)) {
            assertEquals(info.toString(), storage().getValue(SMSUtils.getKey("CONFERENCE", mobile)));
        }

        // These forms return before the send is done, so each key is polled for up to 5 s.
        service.sendCreateConferenceNotifyASyn(info, Arrays.asList(asyncFirst, asyncSecond));
        service.sendCreateConferenceASyn(info, asyncSingle);
        for (final String mobile : Arrays.asList(asyncFirst, asyncSecond, asyncSingle)) {
            waitFor(() -> storage().existsKey(SMSUtils.getKey("CONFERENCE", mobile)));
        }
    }

    @Test
    public void invitationIsSentWithItsVariables() {
        SMSInvitationService service = manager.getInvitationService(SMSBusinessName.INVITATION, SMSServiceName.AliYun);
        String mobile = mobile();

        assertTrue(service.sendInvitation(new InvitationSmsInfo("Li", "join/8001", "app"), mobile, "Cube").isOK());
        // Compared as a string, so the key order msg, download, name matters.
        assertEquals("{\"msg\":\"join/8001\",\"download\":\"app\",\"name\":\"Li\"}", storage().getValue("INVITATION:" + mobile));
    }

    @Test
    public void sendOnceSendsOutsideTheWindow() throws Exception {
        String mobile = mobile(), first = mobile(), second = mobile();

        // Two sends in a row both succeed and no public key appears: sendOnce neither checks nor
        // starts a window.
        assertTrue(publicService().sendOnce(entity(SMSBusinessName.PUBLIC), mobile).isOK());
        assertTrue(publicService().sendOnce(entity(SMSBusinessName.PUBLIC), mobile).isOK());
        assertFalse(storage().existsKey(SMSUtils.getPublicKey(mobile)));

        // The list form runs on the pool and stores no key, so delivery is read from the
        // provider's log instead.
        publicService().sendOnce(entity(SMSBusinessName.PUBLIC), Arrays.asList(first, second));
        waitFor(() -> delivered(first) && delivered(second));
        assertFalse(storage().existsKey(SMSUtils.getPublicKey(second)));
    }

    @Test
    public void sendByDefaultUsesTheManagersPolicy() throws Exception {
        String mobile = mobile(), first = mobile(), second = mobile();

        // sendByDefault applies the manager's policy: the value goes under the public key, and a
        // second send within the 240 s limit is refused.
        assertTrue(publicService().sendByDefault(entity(SMSBusinessName.PUBLIC), mobile).isOK());
        assertEquals("{\"code\":\"42\"}", storage().getValue(SMSUtils.getPublicKey(mobile)));
        assertEquals(StateCode.Forbid_Send_Again, publicService().sendByDefault(entity(SMSBusinessName.PUBLIC), mobile).getStateCode());

        // The list form runs on the pool, so both keys are polled.
        publicService().sendByDefault(entity(SMSBusinessName.PUBLIC), Arrays.asList(first, second));
        waitFor(() -> storage().existsKey(SMSUtils.getPublicKey(first)) && storage().existsKey(SMSUtils.getPublicKey(second)));
    }

    @Test
    public void sendByPolicyPicksTheKeyAndTheWindowFromThePolicy() throws Exception {
        String mobile = mobile();
        // The two policies differ only in the per-business flag, so the results below depend on
        // which key each one checks.
        Policy shared = new Policy(300000, false);
        shared.setNextSendInterval(60);
        Policy perBusiness = new Policy(300000, true);
        perBusiness.setNextSendInterval(60);

        // A code writes CODE_BUSINESS and PUBLIC: the shared key blocks another business, its own key doesn't.
        assertTrue(manager.getCodeService(SMSBusinessName.CODE_BUSINESS, SMSServiceName.AliYun).sendCode(new CodeSmsInfo("1", 5), mobile).isOK());
        // The shared policy checks the public key the code send just wrote, so the CONFERENCE
        // message is refused.
        assertEquals(StateCode.Forbid_Send_Again, publicService().sendByPolicy(entity(SMSBusinessName.CONFERENCE), mobile, shared).getStateCode());
        // The per-business policy checks the still empty CONFERENCE key and sends, which starts
        // that key's window, so the repeat is refused.
        assertTrue(publicService().sendByPolicy(entity(SMSBusinessName.CONFERENCE), mobile, perBusiness).isOK());
        assertEquals(StateCode.Forbid_Send_Again, publicService().sendByPolicy(entity(SMSBusinessName.CONFERENCE), mobile, perBusiness).getStateCode());

        // With interval 0 the limit is the whole expiry, which a fresh TTL never exceeds.
        Policy noInterval = new Policy(300000, true);
        assertTrue(publicService().sendByPolicy(entity(SMSBusinessName.CONFERENCE), mobile, noInterval).isOK());

        // On the pool, each key lives for the given policy's expiry.
        String first = mobile(), second = mobile();
        // Policy(20000, true) gives the INVITATION keys a 20 s expiry, unlike the manager's 300 s.
        publicService().sendByPolicy(entity(SMSBusinessName.INVITATION), Arrays.asList(first, second), new Policy(20000, true));
        // A TTL above 0 means the key exists and has an expiry; a missing key gives -2.
        waitFor(() -> storage().ttl(SMSUtils.getKey("INVITATION", first)) > 0 && storage().ttl(SMSUtils.getKey("INVITATION", second)) > 0);
        // At most 20 shows that the given policy's expiry was applied, not the manager's.
        assertTrue(storage().ttl(SMSUtils.getKey("INVITATION", second)) <= 20);
    }

    @Test
    public void listenerHearsOfDeliveredRefusedAndBlockedMessages() {
        final List<String> heard = new ArrayList<>();
        SMSInvitationService service = manager.getInvitationService(SMSBusinessName.INVITATION, SMSServiceName.AliYun);
        // Registered on the shared invitation service; the finally block passes null to
        // addListener whether the assertion passes or fails.
        service.addListener(new SMSListener() {
            public void onSuccess(String mobile, SMSInfo smsInfo) {
                heard.add("success " + mobile);
            }

            public void onError(String mobile, SMSInfo smsInfo, Result result) {
                heard.add(result.getStateCode().name() + " " + mobile + " " + result.getResult());
            }
        });
        String mobile = mobile();
        InvitationSmsInfo info = new InvitationSmsInfo("Li", "join", "app");

        try {
            // The provider refuses the blank sign name, which reaches onError as
            // InvalidSignName_Malformed with a null result; the refusal starts no window, so the
            // next send with sign Cube succeeds and the third falls in its window.
            service.sendInvitation(info, mobile, " ");
            service.sendInvitation(info, mobile, "Cube");
            int ttl = (Integer) service.sendInvitation(info, mobile, "Cube").getResult();
            // The list is checked right after the third call with no wait, so each callback has
            // run, in call order, before its send returned.
            assertEquals(Arrays.asList("InvalidSignName_Malformed " + mobile + " null", "success " + mobile,
                    "Forbid_Send_Again " + mobile + " " + ttl), heard);
        } finally {
            service.addListener(null);
        }
    }

    @Test
    public void providerErrorsMapToStateCodesAndStoreNothing() {
        // Calls the provider directly: "12345" fails the eleven-digit number rule, and a blank
        // sign name, a template without the SMS_ prefix and a JSON array as parameters each come
        // back as their own StateCode.
        assertEquals(StateCode.SUCCESS, SMSUtils.sendAliYun("SMS_34355487", "{\"code\":\"1\"}", "13800000001", "Cube").getStateCode());
        assertEquals(StateCode.InvalidRecNum_Malformed, SMSUtils.sendAliYun("SMS_34355487", "{}", "12345", "Cube").getStateCode());
        assertEquals(StateCode.InvalidSignName_Malformed, SMSUtils.sendAliYun("SMS_34355487", "{}", "13800000001", " ").getStateCode());
        assertEquals(StateCode.InvalidTemplateCode_MalFormed, SMSUtils.sendAliYun("34355487", "{}", "13800000001", "Cube").getStateCode());
        assertEquals(StateCode.InvalidParamString_MalFormed, SMSUtils.sendAliYun("SMS_34355487", "[1]", "13800000001", "Cube").getStateCode());

        // The endpoint comes from this system property; port 1 on the loopback refuses the
        // connection, which maps to Unknown, and the old value is put back afterwards.
        String endpoint = System.getProperty("cube.sms.endpoint");
        try {
            System.setProperty("cube.sms.endpoint", "127.0.0.1:1");
            assertEquals(StateCode.Unknown, SMSUtils.sendAliYun("SMS_34355487", "{}", "13800000001", "Cube").getStateCode());
        } finally {
            System.setProperty("cube.sms.endpoint", endpoint);
        }

        String mobile = mobile();
        // T1 lacks the SMS_ prefix, so the provider refuses it and neither the business key nor
        // the public key is written.
        SMSEntity badTemplate = new SMSEntity(SMSBusinessName.CONFERENCE, "T1", "Cube", Collections.<String, Object>emptyMap());
        assertEquals(StateCode.InvalidTemplateCode_MalFormed, publicService().sendByDefault(badTemplate, mobile).getStateCode());
        assertFalse(storage().existsKey(SMSUtils.getKey("CONFERENCE", mobile)));
        assertFalse(storage().existsKey(SMSUtils.getPublicKey(mobile)));
        // No window was started, so the next good send goes through.
        assertTrue(publicService().sendByDefault(entity(SMSBusinessName.CONFERENCE), mobile).isOK());
    }

    @Test
    public void storedStateAnswersForTheKeys() {
        String mobile = mobile();
        // A missing key gives a null value, false for existence and -2 for TTL, which is what
        // Redis answers for a key that does not exist.
        assertNull(storage().getValue(SMSUtils.getPublicKey(mobile)));
        assertFalse(storage().existsKey(SMSUtils.getPublicKey(mobile)));
        assertEquals(-2, storage().ttl(SMSUtils.getPublicKey(mobile)));

        manager.getCodeService(SMSBusinessName.CODE_BUSINESS, SMSServiceName.AliYun).sendCode(new CodeSmsInfo("777", 5), mobile);
        // getKey with the business name builds the same key as "CODE_BUSINESS:" plus the number in
        // the code test.
        String key = SMSUtils.getKey(SMSBusinessName.CODE_BUSINESS.name(), mobile);
        assertTrue(storage().existsKey(key));
        // Only the code field is read, so the JSON's key order doesn't matter here.
        assertEquals("777", new org.json.JSONObject(storage().getValue(key)).getString("code"));
        // The code send writes the same value under the public key too, with a fresh TTL above the
        // 240 s limit.
        assertEquals(storage().getValue(key), storage().getValue(SMSUtils.getPublicKey(mobile)));
        assertTrue(storage().ttl(SMSUtils.getPublicKey(mobile)) > 240);
    }

    @Test
    public void nullInputAnswersInvalidSendSms() {
        String mobile = mobile();
        SMSEntity noSign = new SMSEntity(SMSBusinessName.PUBLIC, "SMS_1", null, null);

        // Each null argument, whether the info, the number, the sign name or the entity, is
        // answered with InvalidSendSms instead of a send, and nothing is stored for the number.
        assertEquals(StateCode.InvalidSendSms, manager.getCodeService(SMSBusinessName.CODE_BUSINESS, SMSServiceName.AliYun).sendCode(null, mobile).getStateCode());
        assertEquals(StateCode.InvalidSendSms, manager.getCodeService(SMSBusinessName.CODE_BUSINESS, SMSServiceName.AliYun).sendCode(new CodeSmsInfo("1", 1), mobile, null).getStateCode());
        assertEquals(StateCode.InvalidSendSms, manager.getInvitationService(SMSBusinessName.INVITATION, SMSServiceName.AliYun).sendInvitation(new InvitationSmsInfo("a", "b", "c"), mobile, null).getStateCode());
        assertEquals(StateCode.InvalidSendSms, publicService().sendOnce(noSign, mobile).getStateCode());
        assertEquals(StateCode.InvalidSendSms, publicService().sendByDefault(entity(SMSBusinessName.PUBLIC), (String) null).getStateCode());
        assertEquals(StateCode.InvalidSendSms, publicService().sendByPolicy(null, mobile, policy).getStateCode());
        assertFalse(storage().existsKey(SMSUtils.getPublicKey(mobile)));
    }

    @Test
    public void versionComparesMajorThenMinor() {
        // Version lives in this package. Versions compare major first and minor only when majors
        // are equal: 2.0 >= 1.9 holds on major alone, while 1.8 <= 1.7 fails on minor 8 > 7.
        assertEquals("1.7.7", Version.Description);
        assertTrue(Version.greaterThanEqual("1.7.7", 1, 7));
        assertTrue(Version.greaterThanEqual("2.0", 1, 9));
        assertFalse(Version.greaterThanEqual("1.6", 1, 7));
        assertFalse(Version.greaterThanEqual("0.9", 1, 0));
        assertTrue(Version.lessThanEqual("1.7", 1, 7));
        assertTrue(Version.lessThanEqual("1.9", 2, 0));
        assertFalse(Version.lessThanEqual("2.0", 1, 9));
        assertFalse(Version.lessThanEqual("1.8", 1, 7));
        // A string without a minor part, or with parts that are not numbers, gives false rather
        // than throwing.
        assertFalse(Version.greaterThanEqual("1", 1, 0));
        assertFalse(Version.lessThanEqual("a.b", 1, 0));
    }

    @Test
    public void stateCodesParseAndOnlySuccessIsOK() {
        // parse takes an int or its decimal string: 502 is Forbid_Send_Again, 403 is
        // InvalidRecNum_Malformed, and a number with no constant gives Unknown.
        assertEquals(StateCode.Forbid_Send_Again, StateCode.parse(502));
        assertEquals(StateCode.InvalidRecNum_Malformed, StateCode.parse("403"));
        assertEquals(StateCode.Unknown, StateCode.parse(123));
        // toString gives the numeric code, and isOK holds for the result built from 200 but not
        // for Unknown.
        assertEquals("200", StateCode.SUCCESS.toString());
        assertTrue(new Result(StateCode.parse("200")).isOK());
        assertFalse(new Result(StateCode.Unknown).isOK());
        // A string that is not a number is not mapped to Unknown: the NumberFormatException from
        // parsing it reaches the caller.
        try {
            StateCode.parse("abc");
            fail();
        } catch (NumberFormatException expected) {
        }
    }
}
