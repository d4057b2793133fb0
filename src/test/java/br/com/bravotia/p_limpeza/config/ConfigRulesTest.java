/*
 * Checks that blacklist entries in config.yml are trimmed, lower-cased or resolved before
 * ConfigManager caches them as worlds, materials, entity types and NBT keys. It also checks that a
 * warning quoting an entry is logged only when that entry cannot be resolved at all.
 */
package br.com.bravotia.p_limpeza.config;

import br.com.bravotia.p_limpeza.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigRulesTest {

    @Test
    void blacklistEntriesAreNormalised(@TempDir Path root) throws Exception {
        TestHost host = new TestHost(root).set("config.yml", Map.of(
                "general.world-blacklist", List.of(" Lobby "),
                "general.items-blacklist", List.of(" BEDROCK:0 ", "minecraft:stone", "plugin:DIRT", "PAPER:x"),
                "general.entities-blacklist", List.of(" zombie ", "snifer", "UNICORN"),
                "general.entities-nbt-tag-blacklist", List.of("My:Key Name", "a:b:c", "bad:")));
        // Capture starts before load so that messages logged while the config is read are
        // recorded.
        List<String> log = TestHost.capture();
        ConfigManager config = host.load().getConfigManager();

        // ConfigValidator warns about the entries ConfigManager drops, not the ones it accepts.
        for (String entry : List.of("plugin:DIRT", "minecraft:stone", " zombie ", "snifer", "PAPER:x")) {
            // Only "PAPER:x" is expected in quotes; the prefixed, padded and misspelled entries
            // all resolve without a warning.
            assertEquals(entry.equals("PAPER:x"), log.stream().anyMatch(line -> line.contains("'" + entry + "'")), entry);
        }
        assertEquals(Set.of("lobby"), config.getCachedIgnoredWorlds());
        assertEquals(Set.of(Material.BEDROCK, Material.STONE, Material.DIRT), config.getCachedIgnoredMaterials());
        assertEquals(Set.of(EntityType.ZOMBIE, EntityType.SNIFFER), config.getCachedIgnoredEntities());
        // "a:b:c" splits at the first colon and the rest becomes "b_c"; "bad:" has no key part and
        // is dropped.
        assertEquals(Set.of(new NamespacedKey("my", "key_name"), new NamespacedKey("a", "b_c")), config.getCachedEntityNbtKeys());
    }
}
