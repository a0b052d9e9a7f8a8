/*
 * Wraps a pooled Jedis client behind the RedisOps calls and adds pub/sub. Each subscribe starts
 * its own daemon thread that blocks in Jedis's subscribe loop and passes every message to its
 * handler. The constructor pings, so an unreachable server makes construction throw, which the
 * plugin catches. close unsubscribes every listener before closing the client.
 */
package net.caldanex.sorekillrtp.redis;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.caldanex.sorekillrtp.config.PluginConfig;

import redis.clients.jedis.JedisPooled;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.params.SetParams;

public final class RedisManager implements RedisOps {
    private final JedisPooled jedis;
    private final RedisKeys keys;
    /**
     * Kept so close can end every subscription; copy-on-write lets close iterate while subscribe
     * adds entries.
     */
    private final List<JedisPubSub> subscriptions = new CopyOnWriteArrayList<>();

    public RedisManager(PluginConfig.RedisConfig cfg) {
        this.jedis = new JedisPooled(cfg.host(), cfg.port());
        this.keys = new RedisKeys(cfg.keyPrefix());
        jedis.ping();
    }

    public RedisOps sync() {
        return this;
    }

    public RedisKeys keys() {
        return keys;
    }

    @Override
    public String get(String key) {
        return jedis.get(key);
    }

    @Override
    public void setex(String key, int ttlSeconds, String value) {
        jedis.setex(key, ttlSeconds, value);
    }

    @Override
    public boolean setIfAbsent(String key, String value) {
        // SET with NX replies OK when it stored the value and nil when the key already existed, so
        // a non-null reply means this call created the key.
        return jedis.set(key, value, SetParams.setParams().nx()) != null;
    }

    @Override
    public void del(String key) {
        jedis.del(key);
    }

    @Override
    public void publish(String channel, String payload) {
        jedis.publish(channel, payload);
    }

    @Override
    public long ttl(String key) {
        return jedis.ttl(key);
    }

    public void subscribe(String channel, Consumer<String> handler) {
        JedisPubSub subscription = new JedisPubSub() {
            @Override
            public void onMessage(String messageChannel, String message) {
                // Runs on the subscriber thread rather than the server thread, so handlers must
                // hand world or player work to the scheduler themselves.
                handler.accept(message);
            }
        };
        subscriptions.add(subscription);
        Thread thread = new Thread(() -> jedis.subscribe(subscription, channel));
        thread.setDaemon(true);
        thread.start();
    }

    public void close() {
        for (JedisPubSub subscription : subscriptions) {
            if (subscription.isSubscribed()) {
                subscription.unsubscribe();
            }
        }
        jedis.close();
    }
}
