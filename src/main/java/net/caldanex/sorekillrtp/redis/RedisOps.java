/*
 * Declares six key-value, expiry and publish operations so callers stay independent of any
 * concrete client.
 */
package net.caldanex.sorekillrtp.redis;

public interface RedisOps {

    String get(String key);

    void setex(String key, int ttlSeconds, String value);

    boolean setIfAbsent(String key, String value);

    void del(String key);

    void publish(String channel, String payload);

    long ttl(String key);
}
