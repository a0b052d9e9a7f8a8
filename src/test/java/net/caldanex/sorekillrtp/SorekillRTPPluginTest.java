/*
 * End-to-end tests that copy the real config.yml into a temporary plugin folder, point it at an
 * in-process mock Redis, start the plugin on the stub server, and join players. They then check
 * where players end up, what Redis holds and what was printed. System.out is redirected so printed
 * messages can be asserted, and asynchronous steps are polled with await.
 */
package net.caldanex.sorekillrtp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.github.fppt.jedismock.RedisServer;
import com.google.gson.Gson;

import net.caldanex.sorekillrtp.redis.model.ComputeRequest;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spigotmc.event.player.PlayerSpawnLocationEvent;

class SorekillRTPPluginTest {
    private static final String TELEPORTED = "You were teleported to a random spot in world.";
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final RedisServer redis = RedisServer.newRedisServer();
    @TempDir
    Path dir;
    private Server server;
    private SorekillRTPPlugin plugin;

    private void start(Material surface, String... replace) throws Exception {
        System.setOut(new PrintStream(out, true));
        redis.start();
        // Works only while the config's Redis port is the literal 6379, which is rewritten to the
        // mock server's port.
        String config = Files.readString(Path.of("src/main/resources/config.yml"))
                .replace("6379", String.valueOf(redis.getBindPort()));
        // replace holds pairs of plain search and replacement texts, applied in order; a search
        // text the file lacks silently changes nothing.
        for (int i = 0; i < replace.length; i += 2) {
            config = config.replace(replace[i], replace[i + 1]);
        }
        Files.createDirectories(dir.resolve("plugins/SorekillRTP"));
        Files.writeString(dir.resolve("plugins/SorekillRTP/config.yml"), config);
        server = new Server(dir.toFile());
        server.addWorld("world", surface);
        plugin = (SorekillRTPPlugin) server.load();
    }

    @AfterEach
    void stop() throws Exception {
        server.stop();
        redis.stop();
    }

    private Location spawn() {
        return new Location(server.getWorld("world"), 0, 65, 0);
    }

    private String claim(UUID uuid) {
        return plugin.redis().sync().get(plugin.redis().keys().firstJoin(uuid));
    }

    private boolean printed(String text) {
        return out.toString().contains(text);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 50 ms intervals, about 5 seconds, then asserts once more so a
        // success that comes late still passes.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    public static final class SpawnMover implements Listener {
        private volatile Location precomputed;

        @EventHandler
        public void onSpawn(PlayerSpawnLocationEvent event) {
            precomputed = event.getSpawnLocation();
            event.setSpawnLocation(precomputed.add(5, 0, 5));
        }
    }

    @Test
    void newPlayerIsTeleportedOnceSeededPlayerStaysAndMovedPlayerIsFixed() throws Exception {
        UUID seeded = UUID.randomUUID();
        UUID uuid = UUID.randomUUID();
        Files.createDirectories(dir.resolve("world/playerdata"));
        Files.createFile(dir.resolve("world/playerdata/" + seeded + ".dat"));
        start(Material.GRASS_BLOCK);
        Location spot = server.join("Steve", uuid, false).getLocation();
        // The 199..2001 bounds leave a block of slack for rounding x and z to whole blocks; y 65
        // is the stub surface height 64 plus one.
        double radius = Math.hypot(spot.x(), spot.z());
        assertTrue(radius > 199 && radius < 2001 && spot.y() == 65 && printed(TELEPORTED));
        assertTrue(claim(uuid).startsWith("rtp:"));
        // Played-before joins stay at spawn: Steve's second visit, the seeded UUID whose
        // playerdata file existed before start, and an unknown veteran.
        assertEquals(spawn(), server.join("Steve", uuid, true).getLocation());
        assertEquals(spawn(), server.join("Old", seeded, true).getLocation());
        assertEquals(spawn(), server.join("Vet", UUID.randomUUID(), true).getLocation());
        assertEquals("existing:playerdata", claim(seeded));

        SpawnMover mover = new SpawnMover();
        server.registerEvents(mover, plugin);
        Player player = server.join("Eve", UUID.randomUUID(), false);
        await(() -> player.getLocation().equals(mover.precomputed));
        assertFalse(player.isInvulnerable());
    }

    @Test
    void noSafeLocationRefusesLoginAndReleasesClaim() throws Exception {
        // A water surface makes every attempt liquid, so no spot is found, the login is refused
        // (join returns null) and the claim is gone.
        start(Material.WATER);
        UUID uuid = UUID.randomUUID();
        assertNull(server.join("Bob", uuid, false));
        assertNull(claim(uuid));
    }

    @Test
    void withoutRedisPlayersJoinWhereTheyAre() throws Exception {
        // Flips the "enabled: true" directly followed by a host line, that is redis.enabled, to
        // false.
        start(Material.GRASS_BLOCK, "enabled: true\n  host", "enabled: false\n  host");
        assertEquals(spawn(), server.join("Ann", UUID.randomUUID(), false).getLocation());
    }

    @Test
    void lobbySendsNewPlayerToTargetAndOnlyMarksExistingOnes() throws Exception {
        // Renaming this server to lobby makes "survival" a remote server, so a newcomer is
        // published on the compute channel and sent a Connect.
        start(Material.GRASS_BLOCK, "server-name: survival", "server-name: lobby");
        CompletableFuture<String> published = new CompletableFuture<>();
        plugin.redis().subscribe(plugin.redis().keys().computeChannel(), published::complete);
        UUID veteran = UUID.randomUUID();
        UUID uuid = UUID.randomUUID();
        server.join("Vet", veteran, true);
        server.join("Ann", uuid, false);
        // The request id and timestamp are generated at send time, so they are copied from the
        // received request before comparing.
        ComputeRequest request = new Gson().fromJson(published.get(5, TimeUnit.SECONDS), ComputeRequest.class);
        assertEquals(new ComputeRequest(request.requestId(), uuid, "survival", "world", request.createdAtMs()), request);
        await(() -> printed("[BungeeCord from Ann] Connect survival"));
        assertTrue(claim(veteran).startsWith("existing:") && !printed("from Vet"));
    }

    @Test
    void publishedRequestTeleportsArrivingPlayer() throws Exception {
        start(Material.GRASS_BLOCK);
        UUID uuid = UUID.randomUUID();
        plugin.redis().sync().setIfAbsent(plugin.redis().keys().firstJoin(uuid), "rtp:1");
        // The sleeps give the subscriber thread time to start before publishing, since a message
        // published with no subscriber is lost, and give the search time to store the spot before
        // Ann joins.
        Thread.sleep(300);
        plugin.redis().sync().publish(plugin.redis().keys().computeChannel(),
                new Gson().toJson(new ComputeRequest("1", uuid, "survival", "world", 1L)));
        Thread.sleep(300);
        Player player = server.join("Ann", uuid, false);
        // Ann was offline when the request was handled, so her spot must come from arrivals in
        // onJoin.
        await(() -> !player.getLocation().equals(spawn()) && printed(TELEPORTED));
    }
}
