/*
 * Plays the sound named at a config path at the player's own position with volume and pitch 1; a
 * missing or blank entry plays nothing.
 */
package net.caldanex.sorekillrtp.util;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class SoundUtil {
    private SoundUtil() {
    }

    public static void playConfigured(JavaPlugin plugin, Player player, String path) {
        String sound = plugin.getConfig().getString(path, "");
        if (!sound.isBlank()) {
            player.playSound(player.getLocation(), sound, 1.0F, 1.0F);
        }
    }
}
