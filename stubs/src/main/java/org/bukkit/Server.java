// Stand-in for the Paper 1.21 API (stubs/): a plain in-memory replacement, not Paper; only what P_limpeza, its tests and the example call.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The host: a working folder (plug-ins under plugins/), one world "world" to start with, online players, a console,
 * a plugin manager and a scheduler that advances one tick per call to tick().
 */
public class Server {
    private final File root;
    private final Logger logger = Logger.getLogger("Minecraft");
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    public Server(File root) {
        this.root = root;
        Bukkit.setServer(this);
        createWorld("world");
    }

    public Logger getLogger() {
        return logger;
    }

    public String getBukkitVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public World createWorld(String name) {
        World world = new World(this, name);
        worlds.add(world);
        return world;
    }

    public List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players);
    }

    /** An online player at the spawn of the first world. */
    public Player addPlayer(String name, boolean op) {
        Player player = new Player(name, new Location(worlds.get(0), 0.5, 64, 0.5));
        player.setOp(op);
        player.getLocation().getChunk();
        entities.add(player);
        players.add(player);
        return player;
    }

    /** Only entities whose chunk is loaded are found, as on a real server. */
    public Entity getEntity(UUID uuid) {
        for (Entity entity : entities) {
            if (entity.getUniqueId().equals(uuid)) {
                return isInLoadedChunk(entity) ? entity : null;
            }
        }
        return null;
    }

    List<Entity> entitiesIn(World world) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity.getWorld() == world) found.add(entity);
        }
        return found;
    }

    /** Fires the spawn event; a cancelled spawn leaves nothing in the world. */
    public boolean addEntity(Entity entity, EntitySpawnEvent event) {
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            entity.remove();
            return false;
        }
        entity.getLocation().getChunk();
        entities.add(entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
        players.remove(entity);
    }

    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new Inventory(holder, size, title);
    }

    public Plugin loadPlugin(File file) throws Exception {
        return pluginManager.loadPlugin(file, new File(root, "plugins"));
    }

    /** Runs the command that a plugin.yml declares, with the label as typed. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split(" +");
        PluginCommand command = pluginManager.getCommand(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** Completes the last word of a command line, a trailing space meaning an empty word. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = pluginManager.getCommand(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) return List.of();
        return command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    public void tick() {
        scheduler.tick();
    }

    /** Disables the plug-ins in reverse order of loading, then waits for the async tasks still running. */
    public void shutdown() throws InterruptedException {
        List<Plugin> loaded = new ArrayList<>(Arrays.asList(pluginManager.getPlugins()));
        for (int i = loaded.size() - 1; i >= 0; i--) {
            pluginManager.disablePlugin(loaded.get(i));
        }
        scheduler.shutdown();
    }

    private boolean isInLoadedChunk(Entity entity) {
        Location location = entity.getLocation();
        return location.getWorld().isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }
}
