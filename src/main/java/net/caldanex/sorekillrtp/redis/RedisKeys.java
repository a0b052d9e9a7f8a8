/*
 * Derives key and channel names by appending fixed suffixes to the prefix, so "p:" gives
 * "p:compute".
 */
package net.caldanex.sorekillrtp.redis;

import java.util.UUID;

public record RedisKeys(String prefix) {

    public String firstJoin(UUID uuid) {
        return prefix + "firstjoin:" + uuid;
    }

    public String computeChannel() {
        return prefix + "compute";
    }
}
