/*
 * Declares a generic interface with no members.
 */
package net.caldanex.sorekillrtp.libs.pool2;

public interface UsageTracking<T> {
}
