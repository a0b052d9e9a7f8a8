package org.bukkit;

/** Stand-in for the server API. */
public enum Material {
    /**
     * Only three of Bukkit's many materials.
     */
    GRASS_BLOCK, WATER, LAVA
}
