package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/** Stand-in for the server API. */
public record Block(World world, int x, int y, int z, Material type) {
    public boolean isLiquid() {
        return type == Material.WATER || type == Material.LAVA;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }
}
