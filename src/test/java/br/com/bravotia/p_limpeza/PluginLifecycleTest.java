/*
 * Starts the plug-in on a fresh host and checks what enable creates, what a reload with drop
 * holograms adds, and what disable tears down; a second case seeds legacy blacklist entries before
 * enable and checks that they are kept and warned about. The log capture is attached before load,
 * so lines written during enable are caught.
 */
package br.com.bravotia.p_limpeza;

import br.com.bravotia.p_limpeza.cleanup.CleanupTask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginLifecycleTest {

    @Test
    void enableWritesTheFilesRegistersTheCommandAndDisableCancelsTheTasks(@TempDir Path root) throws Exception {
        TestHost host = new TestHost(root);
        List<String> log = TestHost.capture();
        P_limpeza plugin = host.load();

        for (String file : List.of("config.yml", "menu.yml", "messages.yml")) {
            assertTrue(new File(host.dataFolder(), file).isFile(), file);
        }
        assertTrue(new File(host.dataFolder(), "database.db").isFile());
        assertNotNull(plugin.getCommand("lixeiro"));
        assertTrue(log.stream().anyMatch(line -> line.contains("Versão: 1.0.0")));
        assertTrue(log.stream().noneMatch(line -> line.contains("items-blacklist") || line.contains("entities-blacklist")));
        // On Paper: the countdown and the dropped-item sweep.
        assertEquals(2, host.server.getScheduler().getPendingTasks().size());
        // Twenty ticks make one second, so the countdown drops exactly one below its starting
        // value.
        host.ticks(20);
        assertEquals(129, TestHost.<CleanupTask>field(plugin, "cleanupTask").getTimeLeft());

        host.reload(Map.of("drop-cleanup.enabled", true, "drop-cleanup.hologram.enabled", true));
        World world = host.server.getWorlds().get(0);
        // Dropped at block (3, 3), the item lies in chunk (0, 0), which is where its hologram
        // armor stand is looked for.
        world.dropItem(new Location(world, 3, 64, 3), new ItemStack(Material.DIRT));
        List<Entity> holograms = Arrays.stream(world.getChunkAt(0, 0).getEntities()).filter(ArmorStand.class::isInstance).toList();
        assertEquals(1, holograms.size());

        host.server.getPluginManager().disablePlugin(plugin);
        // Disabling must remove the live hologram and leave no scheduled task behind.
        assertFalse(holograms.get(0).isValid());
        assertTrue(host.server.getScheduler().getPendingTasks().isEmpty());
        assertTrue(log.stream().anyMatch(line -> line.contains("Plugin desativado com sucesso!")));
    }

    @Test
    void existingFilesAreKeptAndLegacyEntriesAreWarned(@TempDir Path root) throws Exception {
        // Dotted paths write these lists into the default config.yml before enable; these are the
        // legacy keys whose absence from the log the first test checks.
        TestHost host = new TestHost(root).set("config.yml", Map.of(
                "general.items-blacklist", List.of("BEDROCK:0", "NOPE"),
                "general.entities-blacklist", List.of("SNIFER", "UNICORN")));
        List<String> log = TestHost.capture();
        host.load();

        String config = Files.readString(new File(host.dataFolder(), "config.yml").toPath());
        // The user's own file is not replaced by the default during enable.
        assertTrue(config.contains("BEDROCK:0"));
        // The four seeded entries must yield exactly three log lines that mention "inválid" or
        // SNIFER, so changing the warning wording changes this count.
        assertEquals(3, log.stream().filter(line -> line.contains("inválid") || line.contains("SNIFER")).count());
    }
}
