package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

/** Stand-in for the server API. */
public abstract class JavaPlugin {
    private final Server server = Bukkit.getServer();
    private final String name = String.valueOf(new Yaml().<Map<?, ?>>load(
            JavaPlugin.class.getResourceAsStream("/plugin.yml")).get("name"));
    private final Path configFile = server.getFolder().toPath().resolve("plugins/" + name + "/config.yml");
    private ConfigurationSection config;

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        // A plain JDK logger by name, without Bukkit's plugin-prefixed output.
        return Logger.getLogger(name);
    }

    public void saveDefaultConfig() {
        try {
            Files.createDirectories(configFile.getParent());
            if (Files.notExists(configFile)) {
                Files.copy(getClass().getResourceAsStream("/config.yml"), configFile);
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public synchronized ConfigurationSection getConfig() {
        try {
            // Throws if the file is missing and adds no jar defaults; Bukkit gives an empty config
            // with defaults.
            config = config != null ? config : new ConfigurationSection(new Yaml().load(Files.readString(configFile)));
            return config;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
