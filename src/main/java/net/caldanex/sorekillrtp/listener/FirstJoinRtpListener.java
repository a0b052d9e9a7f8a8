/*
 * Gives each player at most one random teleport on first login, using a Redis set-if-absent key
 * per UUID as the latch shared by every server. On the configured target server, the pre-login
 * handler claims the key, asks the location finder for a safe spot and blocks until it arrives;
 * the spawn-location handler then places the player there, and the join handler confirms arrival
 * or teleports once the search finishes. Players not claimed at pre-login are claimed from the
 * join handler off the main thread, and a teleport is started after a configured delay. A one-time
 * scan of playerdata files, started at construction, marks known UUIDs in Redis first, and both
 * claim paths wait for it. Three concurrent maps keyed by UUID carry state from pre-login through
 * spawn to join.
 */
package net.caldanex.sorekillrtp.listener;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.caldanex.sorekillrtp.SorekillRTPPlugin;
import net.caldanex.sorekillrtp.config.PluginConfig;
import net.caldanex.sorekillrtp.redis.RedisKeys;
import net.caldanex.sorekillrtp.util.SoundUtil;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.spigotmc.event.player.PlayerSpawnLocationEvent;

public final class FirstJoinRtpListener implements Listener {
    private final SorekillRTPPlugin plugin;
    /**
     * Completes once the playerdata seed has finished, whether it succeeded or failed, or at once
     * when seeding is off.
     */
    private final CompletableFuture<Void> existingPlayerSeed;
    /**
     * RTP result futures added at pre-login and removed at join or when pre-login fails, so each
     * is handled at most once.
     */
    private final Map<UUID, CompletableFuture<Location>> precomputedLocations = new ConcurrentHashMap<>();
    /**
     * Invulnerable flag each player had before finalizePrecomputedJoin forced it on, restored when
     * the location future settles.
     */
    private final Map<UUID, Boolean> originalInvulnerability = new ConcurrentHashMap<>();
    /**
     * Locations found at pre-login, consumed exactly once by onSpawnLocation.
     */
    private final Map<UUID, Location> initialSpawnLocations = new ConcurrentHashMap<>();

    public FirstJoinRtpListener(SorekillRTPPlugin plugin) {
        this.plugin = plugin;
        // The seed is started here, so the scan runs in the background while the first logins
        // arrive.
        this.existingPlayerSeed = seedExistingPlayerData();
    }

    /**
     * AsyncPlayerPreLoginEvent fires off the main thread, so the blocking join and get calls below
     * do not stall the server tick.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        PluginConfig.FirstJoinRtpConfig cfg = plugin.cfg().firstJoinRtp();
        // Only the server named as the first-join target does the pre-login search; other servers
        // rely on the Redis claim written here.
        if (cfg == null || !cfg.enabled() || !cfg.server().equalsIgnoreCase(plugin.cfg().serverName())) {
            return;
        }
        if (!plugin.isRedisEnabled() || plugin.redis() == null) {
            return;
        }
        PluginConfig.ServerRtp target = plugin.cfg().rtp().getServer(cfg.server()).orElse(null);
        if (target == null || !target.enabled()) {
            return;
        }
        // A blank configured world falls back to the target server's default world.
        String world = cfg.world().isBlank() ? target.defaultWorld() : cfg.world();
        if (!target.isWorldEnabled(world)) {
            return;
        }

        // Wait for the playerdata seed so existing players are already marked before claiming.
        existingPlayerSeed.join();

        UUID uuid = event.getUniqueId();
        // Skipped existing players write no claim here; the join path later marks them with an
        // "existing:" value.
        if (cfg.skipExistingPlayers() && Bukkit.getOfflinePlayer(uuid).hasPlayedBefore()) {
            return;
        }
        try {
            // This is the actual first-login latch. Once any server claims this UUID,
            // later logins skip location search and every other server skips teleport.
            if (!plugin.redis().sync().setIfAbsent(plugin.redis().keys().firstJoin(uuid), "rtp:" + Instant.now().toEpochMilli())) {
                return;
            }
        } catch (Exception ex) {
            // A Redis error lets the login proceed without a claim; the join handler then makes
            // its own claim attempt.
            plugin.getLogger().warning("Could not claim first-join RTP for " + event.getName() + ": " + ex.getMessage());
            return;
        }

        // The future is registered before the search starts, so onJoin can find it by UUID.
        CompletableFuture<Location> result = new CompletableFuture<>();
        precomputedLocations.put(uuid, result);
        // The finder is started from a main-thread task, and its completion, on whatever thread it
        // arrives, is copied into result.
        Bukkit.getScheduler().runTask(plugin, () -> plugin.rtp()
                .finder()
                .findSafeAsync(world)
                .whenComplete((location, error) -> {
                    if (error != null) {
                        result.completeExceptionally(error);
                    } else {
                        result.complete(location);
                    }
                }));

        try {
            // A timeout, a failed search or a null location all reach the catch block, which
            // releases the claim and refuses the login so that reconnecting tries again.
            Location location = result.get(30, TimeUnit.SECONDS);
            if (location == null) {
                throw new IllegalStateException("No safe location was found");
            }
            // Picked up by onSpawnLocation so the player enters the world at the RTP result.
            initialSpawnLocations.put(uuid, location);
        } catch (Exception exception) {
            precomputedLocations.remove(uuid);
            // Called directly rather than scheduled, because this handler is already off the main
            // thread.
            clearFirstJoinClaimDirect(uuid);
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                    "Could not find a safe first-join location. Please reconnect.");
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onSpawnLocation(PlayerSpawnLocationEvent event) {
        // remove makes the location one-shot; players without an entry keep their normal spawn.
        Location location = initialSpawnLocations.remove(event.getPlayer().getUniqueId());
        if (location != null) {
            event.setSpawnLocation(location);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        PluginConfig.FirstJoinRtpConfig cfg = plugin.cfg().firstJoinRtp();
        if (player == null || cfg == null || !cfg.enabled()) {
            return;
        }
        // The join that follows a successful pre-login claim takes this branch.
        CompletableFuture<Location> precomputed = precomputedLocations.remove(player.getUniqueId());
        if (precomputed != null) {
            // 4.0 is a squared distance, so within 2 blocks: a player 1.5 blocks away gives 2.25
            // and only receives the success message.
            if (precomputed.isDone() && !precomputed.isCompletedExceptionally()) {
                Location location = precomputed.getNow(null);
                // Normally this join already happened at the precomputed location. Re-teleport only
                // if the player is not near it anymore.
                if (location != null
                        && player.getWorld().equals(location.getWorld())
                        && player.getLocation().distanceSquared(location) < 4.0D) {
                    plugin.messages().send(player, "success.teleported",
                            Map.of("world", location.getWorld().getName()));
                    return;
                }
            }
            // A future still running, a failed future, or a player who ended up elsewhere all fall
            // through to waiting and teleporting.
            finalizePrecomputedJoin(player, precomputed);
            return;
        }
        // Reached for players not claimed at pre-login: another server, a skipped existing player,
        // a Redis failure, or a key that was already taken.
        if (!targetIsValid(cfg)) {
            return;
        }
        if (!plugin.isRedisEnabled() || plugin.redis() == null) {
            plugin.getLogger().warning("First-join RTP requires Redis; player was not claimed: " + player.getName());
            return;
        }
        UUID uuid = player.getUniqueId();
        String playerName = player.getName();
        // hasPlayedBefore is read here on the main thread and captured for the async claim.
        boolean existingPlayer = cfg.skipExistingPlayers() && player.hasPlayedBefore();
        // whenComplete runs at once if the seed is done, otherwise on the seeding thread; either
        // way the claim is moved to an async task.
        existingPlayerSeed.whenComplete((ignored, seedError) ->
                Bukkit.getScheduler().runTaskAsynchronously(plugin,
                        // Once the one-time seed has completed, every first-join check is a
                        // Redis NX claim performed off the server thread.
                        () -> claimAndStart(uuid, playerName, existingPlayer)));
    }

    private void finalizePrecomputedJoin(Player player, CompletableFuture<Location> locationFuture) {
        UUID uuid = player.getUniqueId();
        // Keep the player blinded and invulnerable until the precomputed location is ready.
        originalInvulnerability.put(uuid, player.isInvulnerable());
        player.setInvulnerable(true);
        // 600 ticks is 30 seconds at the standard 20 ticks per second, and the two false flags
        // hide ambient and particles.
        player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 600, 1, false, false));
        locationFuture.whenComplete((location, error) ->
                Bukkit.getScheduler().runTask(plugin, () -> {
                    Player live = Bukkit.getPlayer(uuid);
                    // If the player has left, only the saved flag is dropped.
                    if (live == null || !live.isOnline()) {
                        originalInvulnerability.remove(uuid);
                        return;
                    }
                    live.removePotionEffect(PotionEffectType.BLINDNESS);
                    // A missing entry restores false.
                    live.setInvulnerable(Boolean.TRUE.equals(originalInvulnerability.remove(uuid)));
                    if (error != null || location == null) {
                        plugin.messages().send(live, "errors.no-safe-location");
                        SoundUtil.playConfigured(plugin, live, "sounds.teleport_unsuccessful");
                        // Releasing the claim lets a later login attempt the first-join RTP again.
                        clearFirstJoinClaim(uuid);
                        return;
                    }
                    // The chunk is loaded before the teleport.
                    location.getChunk().load();
                    if (live.teleport(location)) {
                        plugin.messages().send(live, "success.teleported",
                                Map.of("world", location.getWorld().getName()));
                    } else {
                        plugin.messages().send(live, "errors.no-safe-location");
                        SoundUtil.playConfigured(plugin, live, "sounds.teleport_unsuccessful");
                        clearFirstJoinClaim(uuid);
                    }
                }));
    }

    /**
     * Used from main-thread code, so the Redis delete runs in an async task.
     */
    private void clearFirstJoinClaim(UUID uuid) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> clearFirstJoinClaimDirect(uuid));
    }

    /**
     * A failed delete is logged, and the claim then stays in place.
     */
    private void clearFirstJoinClaimDirect(UUID uuid) {
        try {
            // Deleting the claim lets the player retry after a failed first-join RTP.
            plugin.redis().sync().del(plugin.redis().keys().firstJoin(uuid));
        } catch (Exception ex) {
            plugin.getLogger().warning("Could not release first-join RTP claim for " + uuid + ": " + ex.getMessage());
        }
    }

    /**
     * Runs off the main thread and rechecks Redis and config, since either may have changed after
     * the join was scheduled.
     */
    private void claimAndStart(UUID uuid, String playerName, boolean existingPlayer) {
        if (!plugin.isRedisEnabled() || plugin.redis() == null) {
            return;
        }
        PluginConfig.FirstJoinRtpConfig cfg = plugin.cfg().firstJoinRtp();
        if (cfg == null || !cfg.enabled()) {
            return;
        }
        boolean claimed;
        try {
            // Existing players get an "existing:" value and new ones an "rtp:" value; both occupy
            // the key, but only an "rtp:" claim leads to a teleport.
            String value = existingPlayer ? "existing:" + Instant.now().toEpochMilli() : "rtp:" + Instant.now().toEpochMilli();
            claimed = plugin.redis().sync().setIfAbsent(plugin.redis().keys().firstJoin(uuid), value);
        } catch (Exception ex) {
            plugin.getLogger().warning("Could not check first-join RTP state for " + playerName + ": " + ex.getMessage());
            return;
        }
        // The key was already set by the seed, a pre-login claim, another server or an earlier
        // login.
        if (!claimed) {
            return;
        }
        // The marker now stops later logins from treating this player as new.
        if (existingPlayer) {
            return;
        }

        // Back on the main thread after delayTicks; the player and config are checked again
        // because the player may have left or config may have changed.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            Player live = Bukkit.getPlayer(uuid);
            if (live == null || !live.isOnline()) {
                return;
            }
            PluginConfig.FirstJoinRtpConfig current = plugin.cfg().firstJoinRtp();
            if (current == null || !current.enabled() || !targetIsValid(current)) {
                return;
            }
            PluginConfig.ServerRtp target = plugin.cfg().rtp().getServer(current.server()).orElse(null);
            if (target == null) {
                return;
            }
            String world = current.world().isBlank() ? target.defaultWorld() : current.world();
            plugin.rtp().startRtp(live, live, current.server(), world, true, true);
        }, cfg.delayTicks());
    }

    /**
     * World folders are collected on the calling thread; only the file scan and Redis writes run
     * async.
     */
    private CompletableFuture<Void> seedExistingPlayerData() {
        CompletableFuture<Void> done = new CompletableFuture<>();
        PluginConfig.FirstJoinRtpConfig cfg = plugin.cfg().firstJoinRtp();
        if (cfg == null || !cfg.enabled() || !cfg.seedExistingPlayerData()
                || !plugin.isRedisEnabled() || plugin.redis() == null) {
            done.complete(null);
            return done;
        }
        List<Path> playerDataDirectories = new ArrayList<>();
        for (World world : Bukkit.getWorlds()) {
            playerDataDirectories.add(world.getWorldFolder().toPath().resolve("playerdata"));
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            int discovered = 0;
            int newlyMarked = 0;
            try {
                RedisKeys keys = plugin.redis().keys();
                for (Path directory : playerDataDirectories) {
                    // Worlds with no playerdata folder are skipped.
                    if (!Files.isDirectory(directory)) {
                        continue;
                    }
                    try (DirectoryStream<Path> files = Files.newDirectoryStream(directory, "*.dat")) {
                        for (Path file : files) {
                            String name = file.getFileName().toString();
                            if (!name.endsWith(".dat")) {
                                continue;
                            }
                            UUID uuid;
                            try {
                                // Strips the 4-character ".dat" suffix; names that do not parse as
                                // a UUID are skipped.
                                uuid = UUID.fromString(name.substring(0, name.length() - 4));
                            } catch (IllegalArgumentException ignored) {
                                continue;
                            }
                            discovered++;
                            // Set-if-absent never overwrites a marker already present, so
                            // newlyMarked counts only new keys while discovered counts every file,
                            // including the same UUID in several worlds.
                            if (plugin.redis().sync().setIfAbsent(keys.firstJoin(uuid), "existing:playerdata")) {
                                newlyMarked++;
                            }
                        }
                    }
                }
                plugin.getLogger().info("First-join seed scanned " + discovered
                        + " playerdata UUIDs and added " + newlyMarked + " Redis markers.");
            } catch (Exception ex) {
                plugin.getLogger().warning("First-join playerdata seed failed: " + ex.getMessage());
            } finally {
                done.complete(null);
            }
        });
        return done;
    }

    /**
     * Logs a warning for the first failed check and returns true only when the server name is
     * non-blank, configured and enabled, and the chosen world is enabled.
     */
    private boolean targetIsValid(PluginConfig.FirstJoinRtpConfig cfg) {
        if (cfg.server().isBlank()) {
            plugin.getLogger().warning("first-join-rtp.server must not be blank.");
            return false;
        }
        PluginConfig.ServerRtp server = plugin.cfg().rtp().getServer(cfg.server()).orElse(null);
        if (server == null || !server.enabled()) {
            plugin.getLogger().warning("First-join RTP target server is missing or disabled: " + cfg.server());
            return false;
        }
        String world = cfg.world().isBlank() ? server.defaultWorld() : cfg.world();
        if (!server.isWorldEnabled(world)) {
            plugin.getLogger().warning("First-join RTP target world is missing or disabled: "
                    + cfg.server() + ":" + world);
            return false;
        }
        return true;
    }
}
