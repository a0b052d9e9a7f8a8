package org.bukkit.potion;

/** Stand-in for the server API. */
public enum PotionEffectType {
    /**
     * Only BLINDNESS, while Bukkit has many effect types.
     */
    BLINDNESS
}
