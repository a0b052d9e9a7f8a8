package org.bukkit.command;

/** Stand-in for the server API. */
public interface CommandSender {
    void sendMessage(String message);
}
