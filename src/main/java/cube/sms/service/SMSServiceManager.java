/*
 * Keeps a process-wide singleton that owns the Redis storage, the rate-limit policy, a bounded
 * thread pool and a cache holding one service per business name. startup must run before any
 * getter: until then, and after shutdown, every getter returns null. Each getter builds its
 * service on first request, wires in the shared storage, policy and pool, caches it under the
 * business name, and returns the cached instance on later calls. A repeated startup shuts down the
 * previous pool and, when the cluster client differs, stops the previous storage before building
 * fresh state.
 */
package cube.sms.service;

import cube.sms.common.SMSBusinessName;
import cube.sms.model.Policy;
import cube.sms.model.SMSServiceName;

import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import redis.clients.jedis.BinaryJedisCluster;

public class SMSServiceManager {

    /** 线程池核心池的大小 */
    private static final int corePoolSize = 5;
    /** 线程池最大线程数 */
    private static final int maxPoolSize = 10;
    /** 线程池中超过corePoolSize数目的空闲线程最大存活时间 */
    private static final long keepAliveTime = 200;
    /** 队列容量 */
    private static final int capacity = 5;

    /** 默认发送频率限制 120秒*/
    private static final long defaultExpire = 1000*60*2;

    /**
     * Created lazily by getInstance and never reset, so a later startup after shutdown reuses the
     * same instance.
     */
    private static SMSServiceManager manager = null;

    /**
     * True from a startup until the next shutdown; release checks it so that a pool already shut
     * down by shutdown is not shut down again.
     */
    private boolean isStarted;
    private SMSRedisStorage smsRedisStorage;
    private Policy policy;
    private ThreadPoolExecutor executor;
    /**
     * Keyed by SMSBusinessName.name(), so each business name maps to a single cached service,
     * whatever SMSServiceName is passed on later calls.
     */
    private HashMap<String,SMSService> smsServiceHashMap;

    private SMSServiceManager(){

    }
    public synchronized static SMSServiceManager getInstance() {
        if (manager == null) {
            manager = new SMSServiceManager();
        }
        return manager;
    }

    public synchronized void startup(Policy policy,BinaryJedisCluster binaryJedisCluster) {
        try {
            release(binaryJedisCluster);
            this.policy = policy;
            this.isStarted = true;
            smsRedisStorage = new SMSRedisStorage(binaryJedisCluster);
            // With 5 core threads, a 5-slot queue and at most 10 threads, the first 5 concurrent
            // tasks start threads, the next 5 wait in the queue, and tasks 11 to 15 add threads. A
            // 16th task arriving while all of these are busy is rejected with
            // RejectedExecutionException by the default abort policy. Threads beyond the core 5
            // are retired after 200 ms idle.
            executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize,
                    keepAliveTime,
                    TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<Runnable>(capacity));
            // Calling startup again builds a new pool and map. Services cached earlier keep the
            // old policy and the old pool, which release has shut down.
            smsServiceHashMap = new HashMap<>();
        } catch (Exception e) {
            // Failures are printed and not rethrown, so the caller of startup sees no error.
            e.printStackTrace();
        }
    }


    public synchronized void startup(BinaryJedisCluster binaryJedisCluster) {
        try {
            release(binaryJedisCluster);
            // The default policy is built from the 120000 ms value, which is 1000*60*2.
            this.policy = new Policy(defaultExpire,false);
            this.isStarted = true;
            smsRedisStorage = new SMSRedisStorage(binaryJedisCluster);
            executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize,
                    keepAliveTime,
                    TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<Runnable>(capacity));
            smsServiceHashMap  = new HashMap<>();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shuts down the pool of a startup that had no shutdown, and stops its storage unless the
     * same cluster is handed in again.
     */
    private void release(BinaryJedisCluster binaryJedisCluster) {
        if (this.isStarted) {
            executor.shutdown();
            // The same client instance means the new storage will wrap a connection that is still
            // needed, and stopping the old storage would close the cluster just handed in.
            if (!smsRedisStorage.usesCluster(binaryJedisCluster)) {
                smsRedisStorage.stop();
            }
        }
    }

    public synchronized void shutdown() {

        // Clearing the map drops the cached services, and getters return null until startup builds
        // a new map.
        this.smsServiceHashMap = null;
        this.policy = null;
        this.isStarted = false;
        // The null checks cover a shutdown called before any startup, when neither the storage nor
        // the pool exists yet.
        if (null != smsRedisStorage) {
            smsRedisStorage.stop();
        }

        if (null != executor) {
            executor.shutdown();
        }
    }

    public synchronized SMSConferenceService getConferenceService(SMSBusinessName businessName, SMSServiceName name){
        if (this.isStarted && this.smsRedisStorage != null){
            synchronized (smsServiceHashMap) {
                // Only CONFERENCE is accepted; any other business name returns null without
                // touching the cache.
                if(businessName == SMSBusinessName.CONFERENCE){
                    SMSService service = smsServiceHashMap.get(businessName.name());
                    if(null != service){
                        return (SMSConferenceService) service;
                    }
                    SMSConferenceService smsConferenceService = new SMSConferenceService(name,smsRedisStorage);
                    smsConferenceService.setPolicy(policy);
                    smsServiceHashMap.put(businessName.name(),smsConferenceService);
                    smsConferenceService.setThreadPoolExecutor(executor);
                    return smsConferenceService;
                }else {
                    return null;
                }
            }
        }else {
            return null;
        }
    }


    public synchronized SMSCodeService getCodeService(SMSBusinessName businessName, SMSServiceName name){
        if (this.isStarted && this.smsRedisStorage != null){
            SMSService service = null;
            synchronized (smsServiceHashMap) {
                // Only CODE_BUSINESS yields a code service, and any other name returns null.
                if(businessName == SMSBusinessName.CODE_BUSINESS){
                    service = smsServiceHashMap.get(businessName.name());
                    if(null != service){
                        return (SMSCodeService)service;
                    }
                    SMSCodeService codeService = new SMSCodeService(name,smsRedisStorage);
                    codeService.setPolicy(policy);
                    smsServiceHashMap.put(businessName.name(),codeService);
                    codeService.setThreadPoolExecutor(executor);
                    return codeService;
                }else {
                    return null;
                }
            }
        }else {
            return null;
        }
    }

    public synchronized SMSInvitationService getInvitationService(SMSBusinessName businessName, SMSServiceName name){
        if (this.isStarted && this.smsRedisStorage != null){
            SMSService service = null;
            synchronized (smsServiceHashMap) {
                // Only INVITATION yields an invitation service, and any other name returns null.
                if(businessName == SMSBusinessName.INVITATION){
                    service = smsServiceHashMap.get(businessName.name());
                    if(null != service){
                        return (SMSInvitationService) service;
                    }
                    SMSInvitationService invitationService = new SMSInvitationService(name,smsRedisStorage);
                    invitationService.setPolicy(policy);
                    smsServiceHashMap.put(businessName.name(),invitationService);
                    invitationService.setThreadPoolExecutor(executor);
                    return invitationService;
                }else {
                    return null;
                }
            }
        }else {
            return null;
        }
    }

    public synchronized SMSPublicService getPublicService(SMSBusinessName businessName, SMSServiceName name){
        if (this.isStarted && this.smsRedisStorage != null){
            SMSService service = null;
            synchronized (smsServiceHashMap) {
                    // There is no business name check here, and the map is shared with the other
                    // getters, so a name already cached as a different service type fails the cast
                    // below.
                    service = smsServiceHashMap.get(businessName.name());
                    if(null != service){
                        return (SMSPublicService) service;
                    }
                    SMSPublicService publicService = new SMSPublicService(name,smsRedisStorage);
                    publicService.setPolicy(policy);
                    smsServiceHashMap.put(businessName.name(),publicService);
                    publicService.setThreadPoolExecutor(executor);
                    return publicService;
            }
        }else {
            return null;
        }
    }

    /**
     * Returns null before the first startup.
     */
    public SMSRedisStorage getSmsRedisStorage() {
        return smsRedisStorage;
    }
}
