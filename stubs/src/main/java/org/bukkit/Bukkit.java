package org.bukkit;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;

/** Stand-in for the server API. */
public final class Bukkit {
    static Server server;

    public static Server getServer() {
        return server;
    }

    public static Server getScheduler() {
        return server;
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    public static World getWorld(String name) {
        return server.getWorld(name);
    }

    public static Player getPlayer(UUID uuid) {
        return server.getPlayer(uuid);
    }

    /**
     * Null for a UUID never joined, unlike Bukkit, which never returns null.
     */
    public static Player getOfflinePlayer(UUID uuid) {
        return server.offline.get(uuid);
    }
}
