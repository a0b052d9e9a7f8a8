package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.spigotmc.event.player.PlayerSpawnLocationEvent;
import org.yaml.snakeyaml.Yaml;

/** Stand-in for the server API; also its plugin manager, messenger and scheduler. */
public final class Server {
    private final File folder;
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    final Map<UUID, Player> offline = new ConcurrentHashMap<>();
    private final List<Map.Entry<Method, Listener>> handlers = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService serverThread = Executors.newSingleThreadScheduledExecutor();
    private JavaPlugin plugin;

    public Server(File folder) {
        this.folder = folder;
        Bukkit.server = this;
    }

    public File getFolder() {
        return folder;
    }

    public void addWorld(String name, Material surface) {
        worlds.add(new World(name, new File(folder, name), surface));
    }

    public List<World> getWorlds() {
        return worlds;
    }

    public World getWorld(String name) {
        return worlds.stream().filter(world -> world.getName().equals(name)).findFirst().orElse(null);
    }

    public Player getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    /**
     * The server object itself serves as plugin manager and messenger, where Bukkit hands out
     * separate objects.
     */
    public Server getPluginManager() {
        return this;
    }

    public Server getMessenger() {
        return this;
    }

    public void registerEvents(Listener listener, JavaPlugin owner) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.add(Map.entry(method, listener));
            }
        }
        handlers.sort(Comparator.comparing(handler -> handler.getKey().getAnnotation(EventHandler.class).priority()));
    }

    public void callEvent(Object event) throws ReflectiveOperationException {
        for (Map.Entry<Method, Listener> handler : handlers) {
            if (handler.getKey().getParameterTypes()[0].isInstance(event)) {
                handler.getKey().invoke(handler.getValue(), event);
            }
        }
    }

    /**
     * Registers nothing, while Bukkit throws when a plugin sends on a channel it has not
     * registered.
     */
    public void registerOutgoingPluginChannel(JavaPlugin owner, String channel) {
    }

    /**
     * Tasks run on one single-thread executor, with n ticks turned into n × 50 ms; unlike Bukkit,
     * runTask starts at once instead of on the next tick, and no task handle is returned.
     */
    public void runTask(JavaPlugin owner, Runnable task) {
        runTaskLater(owner, task, 0);
    }

    public void runTaskLater(JavaPlugin owner, Runnable task, long ticks) {
        serverThread.schedule(task, ticks * 50, TimeUnit.MILLISECONDS);
    }

    public void runTaskAsynchronously(JavaPlugin owner, Runnable task) {
        CompletableFuture.runAsync(task);
    }

    public JavaPlugin load() throws ReflectiveOperationException {
        Map<?, ?> yml = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
        plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getConstructor().newInstance();
        plugin.onEnable();
        return plugin;
    }

    public Player join(String name, UUID uuid, boolean playedBefore) throws Exception {
        Player player = new Player(name, uuid, playedBefore);
        offline.put(uuid, player);
        AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent(name, uuid, new StringBuffer());
        callEvent(login);
        if (!login.kickMessage().isEmpty()) {
            System.out.println(name + " was refused: " + login.kickMessage());
            return null;
        }
        return serverThread.submit(() -> {
            PlayerSpawnLocationEvent spawn = new PlayerSpawnLocationEvent(player,
                    new AtomicReference<>(new Location(worlds.get(0), 0, 65, 0)));
            callEvent(spawn);
            player.teleport(spawn.getSpawnLocation());
            players.put(uuid, player);
            callEvent(new PlayerJoinEvent(player));
            return player;
        }).get();
    }

    public void stop() {
        plugin.onDisable();
        serverThread.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File(args[0]));
        for (int i = 1; i < args.length; i++) {
            server.addWorld(args[i].split("=")[0], Material.valueOf(args[i].split("=")[1]));
        }
        server.load();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            String[] words = line.split(" ");
            if (words[0].equals("join")) {
                server.join(words[1], UUID.fromString(words[2]), words.length > 3);
            }
        }
        server.stop();
    }
}
