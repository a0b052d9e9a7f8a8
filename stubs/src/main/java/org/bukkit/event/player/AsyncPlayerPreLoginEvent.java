package org.bukkit.event.player;

import java.util.UUID;

/** Stand-in for the server API: a login is refused once a kick message is written. */
public record AsyncPlayerPreLoginEvent(String name, UUID uuid, StringBuffer kickMessage) {
    public enum Result {
        KICK_OTHER
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    /**
     * Ignores the result and appends the message; Bukkit replaces it.
     */
    public void disallow(Result result, String message) {
        kickMessage.append(message);
    }
}
