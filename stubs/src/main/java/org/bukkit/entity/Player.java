package org.bukkit.entity;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Stand-in for the server API. */
public final class Player implements CommandSender {
    private final String name;
    private final UUID uuid;
    private final boolean playedBefore;
    private volatile Location location;
    private volatile boolean invulnerable;

    public Player(String name, UUID uuid, boolean playedBefore) {
        this.name = name;
        this.uuid = uuid;
        this.playedBefore = playedBefore;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    public boolean isOnline() {
        return Bukkit.getPlayer(uuid) == this;
    }

    /**
     * Returns the stored Location itself, where Bukkit returns a fresh copy.
     */
    public Location getLocation() {
        return location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    /**
     * Always succeeds, only storing and printing the spot; Bukkit's teleport can return false.
     */
    public boolean teleport(Location to) {
        location = to;
        System.out.println(name + " is now at " + to.x() + " " + to.y() + " " + to.z());
        return true;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean flag) {
        invulnerable = flag;
    }

    /**
     * Applies nothing, and removePotionEffect below removes nothing.
     */
    public boolean addPotionEffect(PotionEffect effect) {
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
    }

    @Override
    public void sendMessage(String message) {
        System.out.println("[to " + name + "] " + message);
    }

    public void playSound(Location at, String sound, float volume, float pitch) {
        System.out.println("[sound for " + name + "] " + sound);
    }

    /** The proxy's side: prints the channel and the message's two UTF strings. */
    public void sendPluginMessage(JavaPlugin plugin, String channel, byte[] message) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(message));
        try {
            System.out.println("[" + channel + " from " + name + "] " + in.readUTF() + " " + in.readUTF());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
