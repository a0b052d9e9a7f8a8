/*
 * Carries no join message, unlike Bukkit's event.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Stand-in for the server API. */
public record PlayerJoinEvent(Player player) {
    public Player getPlayer() {
        return player;
    }
}
