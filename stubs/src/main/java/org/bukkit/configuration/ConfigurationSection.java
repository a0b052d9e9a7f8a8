package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** Stand-in for the server API. */
@SuppressWarnings("unchecked")
public record ConfigurationSection(Map<String, Object> values) {
    private Object get(String path) {
        Object value = values;
        for (String part : path.split("\\.")) {
            value = value instanceof Map<?, ?> map ? map.get(part) : null;
        }
        return value;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : String.valueOf(value);
    }

    /**
     * A missing key throws here; Bukkit's getInt gives 0.
     */
    public int getInt(String path) {
        return (Integer) get(path);
    }

    public boolean getBoolean(String path) {
        return Boolean.TRUE.equals(get(path));
    }

    /**
     * Missing gives null here; Bukkit gives an empty list.
     */
    public List<String> getStringList(String path) {
        return (List<String>) get(path);
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return new ConfigurationSection((Map<String, Object>) get(path));
    }

    public Set<String> getKeys(boolean deep) {
        return values.keySet();
    }
}
