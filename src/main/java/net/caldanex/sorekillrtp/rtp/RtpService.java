/*
 * Performs random teleports either on this server or on another one. For another server, startRtp
 * publishes a ComputeRequest on Redis and asks the BungeeCord proxy to connect the player there.
 * On the target server, handleCompute finds a spot and teleports the player if already online, or
 * stores the spot in arrivals for onJoin to use. On the local path the finder's result is applied
 * directly, and a failed first-join attempt deletes the first-join claim.
 */
package net.caldanex.sorekillrtp.rtp;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;

import net.caldanex.sorekillrtp.SorekillRTPPlugin;
import net.caldanex.sorekillrtp.redis.model.ComputeRequest;
import net.caldanex.sorekillrtp.util.SoundUtil;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class RtpService implements Listener {
    private static final Gson GSON = new Gson();
    private final SorekillRTPPlugin plugin;
    private final SafeLocationFinder finder;
    /**
     * Spots found before their player arrived, keyed by UUID; onJoin removes each one as it uses
     * it, so a spot is used at most once.
     */
    private final Map<UUID, Location> arrivals = new ConcurrentHashMap<>();

    public RtpService(SorekillRTPPlugin plugin) {
        this.plugin = plugin;
        this.finder = new SafeLocationFinder(plugin);
    }

    public SafeLocationFinder finder() {
        return finder;
    }

    public void startRtp(CommandSender sender, Player target, String server, String world, boolean firstJoin,
                         boolean blind) {
        // Any name other than this server's, compared ignoring case, takes the remote path through
        // Redis and the proxy.
        if (!server.equalsIgnoreCase(plugin.cfg().serverName())) {
            ComputeRequest request = new ComputeRequest(UUID.randomUUID().toString(), target.getUniqueId(), server,
                    world, System.currentTimeMillis());
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                plugin.redis().sync().publish(plugin.redis().keys().computeChannel(), GSON.toJson(request));
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                try (DataOutputStream out = new DataOutputStream(message)) {
                    // BungeeCord's Connect subchannel: the UTF string "Connect" followed by the
                    // target server name.
                    out.writeUTF("Connect");
                    out.writeUTF(server);
                } catch (IOException impossible) {
                }
                target.sendPluginMessage(plugin, "BungeeCord", message.toByteArray());
            });
            return;
        }
        if (blind) {
            // Blindness for 600 ticks (30 s at 20 ticks per second) at amplifier 1, hidden
            // particles; removed as soon as the search completes.
            target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 600, 1, false, false));
        }
        finder.findSafeAsync(world).thenAccept(location -> {
            if (blind) {
                target.removePotionEffect(PotionEffectType.BLINDNESS);
            }
            // A failed first-join RTP releases the claim so the player may retry.
            if (!teleport(sender, target, location) && firstJoin) {
                UUID uuid = target.getUniqueId();
                Bukkit.getScheduler().runTaskAsynchronously(plugin,
                        () -> plugin.redis().sync().del(plugin.redis().keys().firstJoin(uuid)));
            }
        });
    }

    public void handleCompute(String payload) {
        ComputeRequest request = GSON.fromJson(payload, ComputeRequest.class);
        // Every server on the channel receives every request; only the one whose name matches acts
        // on it.
        if (!request.targetServer().equalsIgnoreCase(plugin.cfg().serverName())) {
            return;
        }
        // This runs on the Redis subscriber thread, so the search is started from a scheduler task
        // rather than here.
        Bukkit.getScheduler().runTask(plugin, () -> finder.findSafeAsync(request.world()).thenAccept(location -> {
            Player player = Bukkit.getPlayer(request.playerUuid());
            if (player != null) {
                teleport(player, player, location);
            } else if (location != null) {
                arrivals.put(request.playerUuid(), location);
            }
        }));
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Location location = arrivals.remove(event.getPlayer().getUniqueId());
        if (location != null) {
            teleport(event.getPlayer(), event.getPlayer(), location);
        }
    }

    private boolean teleport(CommandSender sender, Player target, Location location) {
        // Success sends success.teleported with {world} filled in; a null location or a refused
        // teleport sends the no-safe-location error and plays the configured failure sound to the
        // target.
        if (location != null && target.teleport(location)) {
            plugin.messages().send(sender, "success.teleported", Map.of("world", location.getWorld().getName()));
            return true;
        }
        plugin.messages().send(sender, "errors.no-safe-location");
        SoundUtil.playConfigured(plugin, target, "sounds.teleport_unsuccessful");
        return false;
    }
}
