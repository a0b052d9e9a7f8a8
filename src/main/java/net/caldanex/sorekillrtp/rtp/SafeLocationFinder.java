/*
 * Searches for a non-liquid surface spot in a ring around the world origin, trying one random
 * candidate per scheduled task, and delivers the result through a CompletableFuture.
 */
package net.caldanex.sorekillrtp.rtp;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

import net.caldanex.sorekillrtp.SorekillRTPPlugin;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;

public final class SafeLocationFinder {
    private final SorekillRTPPlugin plugin;

    public SafeLocationFinder(SorekillRTPPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Tries max-attempts random points, one a tick; completes with null when all are liquid.
     */
    public CompletableFuture<Location> findSafeAsync(String worldName) {
        CompletableFuture<Location> result = new CompletableFuture<>();
        World world = Bukkit.getWorld(worldName);
        // An unknown world gets zero attempts, so the future completes with null at once instead
        // of failing on world access later.
        attempt(world, world == null ? 0 : plugin.cfg().rtp().maxAttempts(), result);
        return result;
    }

    private void attempt(World world, int attemptsLeft, CompletableFuture<Location> result) {
        if (attemptsLeft <= 0) {
            result.complete(null);
            return;
        }
        Bukkit.getScheduler().runTask(plugin, () -> {
            ThreadLocalRandom random = ThreadLocalRandom.current();
            // Radius is uniform in [minRadius, maxRadius) and the angle in [0, 2π); radius 500 at
            // angle π/2 rounds to x 0, z 500. minRadius must be below maxRadius, or nextDouble
            // throws IllegalArgumentException.
            double radius = random.nextDouble(plugin.cfg().rtp().minRadius(), plugin.cfg().rtp().maxRadius());
            double angle = random.nextDouble(2 * Math.PI);
            Block block = world.getHighestBlockAt((int) Math.round(radius * Math.cos(angle)),
                    (int) Math.round(radius * Math.sin(angle)));
            if (block.isLiquid()) {
                attempt(world, attemptsLeft - 1, result);
            } else {
                // One block above the surface block, so the player stands on top of it.
                result.complete(block.getLocation().add(0, 1, 0));
            }
        });
    }
}
