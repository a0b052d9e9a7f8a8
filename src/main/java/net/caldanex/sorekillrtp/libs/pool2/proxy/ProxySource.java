/*
 * Defines how a pooled object is wrapped in a usage-tracking proxy and later unwrapped.
 */
package net.caldanex.sorekillrtp.libs.pool2.proxy;

import net.caldanex.sorekillrtp.libs.pool2.UsageTracking;

interface ProxySource<T> {
    T createProxy(T pooledObject, UsageTracking<T> usageTracking);
    T resolveProxy(T proxy);
}
