/*
 * Sends texts from config: it looks up messages.<key>, falls back to the key itself when that is
 * missing, replaces each {name} placeholder, and sends the result. With world=world, "Now in
 * {world}" becomes "Now in world".
 */
package net.caldanex.sorekillrtp.util;

import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;

public final class Messages {
    private final ConfigurationSection config;

    public Messages(ConfigurationSection config) {
        this.config = config;
    }

    public void send(CommandSender sender, String key) {
        send(sender, key, Map.of());
    }

    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        String text = config.getString("messages." + key, key);
        for (Map.Entry<String, String> placeholder : placeholders.entrySet()) {
            text = text.replace("{" + placeholder.getKey() + "}", placeholder.getValue());
        }
        sender.sendMessage(text);
    }
}
