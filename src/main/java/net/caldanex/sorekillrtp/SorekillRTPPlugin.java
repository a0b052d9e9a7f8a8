/*
 * Plugin entry point that, on enable, writes the default config if none exists, loads it into
 * PluginConfig, connects to Redis when configured, and wires the RTP service and first-join
 * listener into the server. A failed Redis connection is only logged and leaves redis null, so
 * callers must check redis() for null; isRedisEnabled still reports the config flag, not whether a
 * connection exists. When connected, messages on the compute channel are handed to
 * RtpService.handleCompute.
 */
package net.caldanex.sorekillrtp;

import net.caldanex.sorekillrtp.config.PluginConfig;
import net.caldanex.sorekillrtp.listener.FirstJoinRtpListener;
import net.caldanex.sorekillrtp.redis.RedisManager;
import net.caldanex.sorekillrtp.rtp.RtpService;
import net.caldanex.sorekillrtp.util.Messages;

import org.bukkit.plugin.java.JavaPlugin;

public final class SorekillRTPPlugin extends JavaPlugin {
    private PluginConfig cfg;
    private Messages messages;
    private RedisManager redis;
    private RtpService rtp;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        cfg = PluginConfig.load(getConfig());
        messages = new Messages(getConfig());
        if (cfg.redis().enabled()) {
            try {
                redis = new RedisManager(cfg.redis());
            } catch (Exception ex) {
                getLogger().warning("Could not connect to Redis: " + ex.getMessage());
            }
        }
        rtp = new RtpService(this);
        // Registered before any RTP can run, because RtpService sends BungeeCord Connect messages
        // on this channel.
        getServer().getMessenger().registerOutgoingPluginChannel(this, "BungeeCord");
        getServer().getPluginManager().registerEvents(new FirstJoinRtpListener(this), this);
        getServer().getPluginManager().registerEvents(rtp, this);
        if (redis != null) {
            redis.subscribe(redis.keys().computeChannel(), rtp::handleCompute);
        }
    }

    @Override
    public void onDisable() {
        if (redis != null) {
            redis.close();
        }
    }

    public PluginConfig cfg() {
        return cfg;
    }

    public boolean isRedisEnabled() {
        return cfg.redis().enabled();
    }

    public RedisManager redis() {
        return redis;
    }

    public RtpService rtp() {
        return rtp;
    }

    public Messages messages() {
        return messages;
    }
}
