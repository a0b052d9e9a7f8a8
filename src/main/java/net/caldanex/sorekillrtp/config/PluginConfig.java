/*
 * Immutable snapshot of config.yml, built once by load: Redis settings, the RTP radius range and
 * attempt count, per-server RTP settings and first-join RTP settings. Server names are stored
 * lower-cased so getServer matches in any case, while isWorldEnabled matches world names exactly.
 */
package net.caldanex.sorekillrtp.config;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.bukkit.configuration.ConfigurationSection;

public record PluginConfig(String serverName, RedisConfig redis, RtpConfig rtp, FirstJoinRtpConfig firstJoinRtp) {

    public record RedisConfig(boolean enabled, String host, int port, String keyPrefix) {}

    public record RtpConfig(int minRadius, int maxRadius, int maxAttempts, Map<String, ServerRtp> servers) {
        public Optional<ServerRtp> getServer(String name) {
            // Lower-cases the lookup name the same way load lower-cases keys, so "Survival" and
            // "survival" find the same entry; an unknown name gives an empty Optional.
            return Optional.ofNullable(servers.get(name.toLowerCase(Locale.ROOT)));
        }
    }

    public record ServerRtp(boolean enabled, String defaultWorld, List<String> worlds) {
        public boolean isWorldEnabled(String world) {
            return worlds.contains(world);
        }
    }

    public record FirstJoinRtpConfig(boolean enabled, String server, String world, boolean skipExistingPlayers,
                                     boolean seedExistingPlayerData, int delayTicks) {}

    public static PluginConfig load(ConfigurationSection c) {
        Map<String, ServerRtp> servers = new HashMap<>();
        // load needs an rtp.servers section; when it is absent, s is null and the loop throws.
        ConfigurationSection s = c.getConfigurationSection("rtp.servers");
        for (String name : s.getKeys(false)) {
            // Two server keys that differ only in case end up as one entry, and the one iterated
            // last wins.
            servers.put(name.toLowerCase(Locale.ROOT), new ServerRtp(s.getBoolean(name + ".enabled"),
                    s.getString(name + ".default-world"), s.getStringList(name + ".worlds")));
        }
        return new PluginConfig(c.getString("server-name"),
                new RedisConfig(c.getBoolean("redis.enabled"), c.getString("redis.host"), c.getInt("redis.port"),
                        c.getString("redis.key-prefix")),
                new RtpConfig(c.getInt("rtp.min-radius"), c.getInt("rtp.max-radius"), c.getInt("rtp.max-attempts"),
                        servers),
                new FirstJoinRtpConfig(c.getBoolean("first-join-rtp.enabled"), c.getString("first-join-rtp.server"),
                        c.getString("first-join-rtp.world"), c.getBoolean("first-join-rtp.skip-existing-players"),
                        c.getBoolean("first-join-rtp.seed-existing-player-data"),
                        c.getInt("first-join-rtp.delay-ticks")));
    }
}
