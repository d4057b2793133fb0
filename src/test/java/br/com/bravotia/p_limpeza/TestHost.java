package br.com.bravotia.p_limpeza;

import br.com.bravotia.p_limpeza.database.DatabaseManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Test side of the stand-in host: a server in a temporary folder that loads P_limpeza from plugin.yml (the built
 * target/classes), with the data folder's files edited before enable, ticks and waits for async work.
 */
public final class TestHost {
    private static final List<Server> RUNNING = new CopyOnWriteArrayList<>();

    public final Path root;
    public final Server server;
    public P_limpeza plugin;

    public TestHost(Path root) {
        this.root = root;
        this.server = new Server(root.toFile());
        RUNNING.add(server);
    }

    public File dataFolder() {
        return root.resolve("plugins/P_limpeza").toFile();
    }

    /** Starts from the plug-in's own default file, then sets each dotted path. */
    public TestHost set(String file, Map<String, Object> values) throws IOException {
        File target = new File(dataFolder(), file);
        if (!target.exists()) {
            target.getParentFile().mkdirs();
            Files.copy(Path.of("target/classes", file), target.toPath());
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(target);
        values.forEach(yaml::set);
        yaml.save(target);
        return this;
    }

    /** Sets config.yml's paths, then runs /lixeiro reload from the console. */
    public void reload(Map<String, Object> config) throws IOException {
        set("config.yml", config);
        server.dispatchCommand(server.getConsoleSender(), "lixeiro reload");
    }

    /** An empty plug-in under that name, as Citizens, MythicMobs or P_addonguardiao would be installed. */
    public void install(String name) throws Exception {
        Path folder = Files.createDirectories(root.resolve("other-plugins/" + name));
        Files.writeString(folder.resolve("plugin.yml"), "name: " + name + "\nversion: 1.0\nmain: org.bukkit.plugin.java.JavaPlugin\n");
        server.loadPlugin(folder.toFile());
    }

    public P_limpeza load() throws Exception {
        plugin = (P_limpeza) server.loadPlugin(new File("target/classes"));
        return plugin;
    }

    public void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
    }

    /** Ticks until the condition holds, for work that passes through async tasks; fails after 10 s. */
    public void tickUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("condition not reached in 10 s");
            server.tick();
            Thread.sleep(5);
        }
    }

    /** Forces a cleanup from the console and ticks until its record is the newest one saved. */
    public void forceCleanup() throws Exception {
        DatabaseManager databaseManager = field(plugin, "databaseManager");
        long before = newestId(databaseManager);
        server.dispatchCommand(server.getConsoleSender(), "lixeiro forcar");
        tickUntil(() -> newestId(databaseManager) != before);
    }

    private static long newestId(DatabaseManager databaseManager) {
        List<DatabaseManager.CleanupHistoryEntry> history = databaseManager.getCachedHistory();
        return history.isEmpty() ? -1 : history.get(0).id();
    }

    /** Collects the messages P_limpeza logs from now on. */
    public static List<String> capture() {
        List<String> lines = new CopyOnWriteArrayList<>();
        Logger.getLogger("P_limpeza").addHandler(new StreamHandler() {
            @Override
            public void publish(LogRecord record) {
                lines.add(record.getMessage());
            }
        });
        return lines;
    }

    /** A private field of the plug-in's objects, for the few checks no command or event shows. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /** After each test (auto-detected through META-INF/services), its servers stop before the folder is deleted. */
    public static final class Shutdown implements AfterEachCallback {
        @Override
        public void afterEach(ExtensionContext context) throws InterruptedException {
            for (Server server : RUNNING) {
                server.shutdown();
            }
            RUNNING.clear();
        }
    }
}
