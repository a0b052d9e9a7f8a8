package org.bukkit;

import java.io.File;

import org.bukkit.block.Block;

/** Stand-in for the server API. */
public record World(String name, File folder, Material surface) {
    public String getName() {
        return name;
    }

    public File getWorldFolder() {
        return folder;
    }

    /**
     * Always y 64, made of surface.
     */
    public Block getHighestBlockAt(int x, int z) {
        return new Block(this, x, 64, z, surface);
    }
}
