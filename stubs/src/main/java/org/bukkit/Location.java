package org.bukkit;

/** Stand-in for the server API. */
public record Location(World world, double x, double y, double z) {
    public World getWorld() {
        return world;
    }

    /**
     * Returns a new Location; Bukkit's add changes this one.
     */
    public Location add(double dx, double dy, double dz) {
        return new Location(world, x + dx, y + dy, z + dz);
    }

    public double distanceSquared(Location o) {
        return (x - o.x) * (x - o.x) + (y - o.y) * (y - o.y) + (z - o.z) * (z - o.z);
    }

    public Chunk getChunk() {
        return new Chunk();
    }
}
