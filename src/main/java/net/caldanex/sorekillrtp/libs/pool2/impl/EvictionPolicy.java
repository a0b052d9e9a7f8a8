package net.caldanex.sorekillrtp.libs.pool2.impl;

import net.caldanex.sorekillrtp.libs.pool2.PooledObject;

/**
 * Interface defining a policy that determines if an object should be evicted
 * from the pool.
 *
 * @param <T> the type of objects in the pool
 */
public interface EvictionPolicy<T> {

    /**
     * Decides whether the object under test should be evicted.
     *
     * @param evictionConfig configured limits for evictions
     * @param underTest   object being probed by the eviction policy
     * @param idleCount   current number of idle objects in the target pool
     *
     * @return {@code true} if the object should be evicted from the pool.
     */
    boolean evict(EvictionConfig evictionConfig, PooledObject<T> underTest,
            int idleCount);
}
