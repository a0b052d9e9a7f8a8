package org.bukkit.potion;

/** Stand-in for the server API. */
public record PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) {}
