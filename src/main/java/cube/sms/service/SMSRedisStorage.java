/*
 * Wraps a Redis cluster client and converts string keys and values to bytes with SafeEncoder for
 * get, set, expiry and existence calls. Each manager startup builds one instance and shares it
 * with every service created afterwards.
 */
package cube.sms.service;

import redis.clients.jedis.BinaryJedisCluster;
import redis.clients.util.SafeEncoder;

public class SMSRedisStorage {

    private BinaryJedisCluster jc = null;

    public SMSRedisStorage(BinaryJedisCluster jc){
        this.jc = jc;
    }

    public void set(String key, String content){
        // An empty key is skipped without writing anything, while a null key throws here.
        if(key.isEmpty()){
            return;
        }
        jc.set(SafeEncoder.encode(key), SafeEncoder.encode(content));
    }

    public String getValue(String key){

        byte[] value = jc.get(SafeEncoder.encode(key));

        if(null != value){
            return SafeEncoder.encode(value);
        }else {
            return null;
        }
    }

    public void setPExpire(String key, long milliseconds){
        jc.pexpire(SafeEncoder.encode(key),milliseconds);
    }

    public boolean existsKey(String key) {
        return jc.exists(SafeEncoder.encode(key));
    }

    public long ttl(String key) {
        // Follows Redis TTL rules: the result is the remaining seconds, or a negative value when
        // the key is missing or has no expiry.
        return jc.ttl(SafeEncoder.encode(key));
    }

    /**
     * Compares by reference, so the manager can tell whether a restart reuses the same client.
     */
    boolean usesCluster(BinaryJedisCluster jc) {
        return this.jc == jc;
    }

    public void stop() {

        try{
            if(null != jc) {
                jc.close();
            }

        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

}
