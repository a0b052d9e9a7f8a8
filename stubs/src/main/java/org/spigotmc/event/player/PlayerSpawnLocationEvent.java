/*
 * Holds a spawn location; unlike Spigot's event, extends no event class.
 */
package org.spigotmc.event.player;

import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** Stand-in for the server API. */
public record PlayerSpawnLocationEvent(Player player, AtomicReference<Location> spawnLocation) {
    public Player getPlayer() {
        return player;
    }

    public Location getSpawnLocation() {
        return spawnLocation.get();
    }

    public void setSpawnLocation(Location location) {
        spawnLocation.set(location);
    }
}
