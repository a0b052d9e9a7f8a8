package org.bukkit;

/** Stand-in for the server API. */
public final class Chunk {
    /**
     * Always returns true without loading anything.
     */
    public boolean load() {
        return true;
    }
}
