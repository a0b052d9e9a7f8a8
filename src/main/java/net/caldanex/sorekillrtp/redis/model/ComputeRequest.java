/*
 * Immutable record holding a request id, player UUID, target server, world and a millisecond
 * creation timestamp.
 */
package net.caldanex.sorekillrtp.redis.model;

import java.util.UUID;

public record ComputeRequest(
        String requestId,
        UUID playerUuid,
        String targetServer,
        String world,
        long createdAtMs
) {}
