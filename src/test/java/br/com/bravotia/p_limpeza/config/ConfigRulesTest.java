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
        List<String> log = TestHost.capture();
        ConfigManager config = host.load().getConfigManager();

        // ConfigValidator warns about the entries ConfigManager drops, not the ones it accepts.
        for (String entry : List.of("plugin:DIRT", "minecraft:stone", " zombie ", "snifer", "PAPER:x")) {
            assertEquals(entry.equals("PAPER:x"), log.stream().anyMatch(line -> line.contains("'" + entry + "'")), entry);
        }
        assertEquals(Set.of("lobby"), config.getCachedIgnoredWorlds());
        assertEquals(Set.of(Material.BEDROCK, Material.STONE, Material.DIRT), config.getCachedIgnoredMaterials());
        assertEquals(Set.of(EntityType.ZOMBIE, EntityType.SNIFFER), config.getCachedIgnoredEntities());
        assertEquals(Set.of(new NamespacedKey("my", "key_name"), new NamespacedKey("a", "b_c")), config.getCachedEntityNbtKeys());
    }

    @Test
    void webhookUrlsAndFloors(@TempDir Path root) throws Exception {
        TestHost host = new TestHost(root).set("config.yml", Map.of(
                "discord.webhook.url", "http://a, ,http://b,",
                "general.time", 0,
                "cleanup.max-ms-per-tick", 0,
                "cleanup.delay-between-batches-ticks", 0,
                "drop-cleanup.seconds", 0,
                "drop-cleanup.batch-size", 1,
                "drop-cleanup.owner-only-seconds", -3,
                "active-chunk-sweep.max-chunks-per-tick", 0,
                "discord.embed.top-items-limit", 0));
        ConfigManager config = host.load().getConfigManager();

        assertEquals(List.of("http://a", "http://b"), config.getDiscordWebhookUrls());
        assertEquals(List.of(5, 1L, 1L, 1, 10, 0, 1, 1), List.of(config.getCleanupTime(), config.getCleanupMaxMsPerTick(),
                config.getCleanupDelayBetweenBatchesTicks(), config.getDropCleanupSeconds(), config.getDropCleanupBatchSize(),
                config.getDropOwnerOnlySeconds(), config.getActiveChunkSweepMaxChunksPerTick(),
                config.getDiscordEmbedTopItemsLimit()));

        host.set("config.yml", Map.of("discord.webhook.urls", List.of("http://c")));
        host.server.dispatchCommand(host.server.getConsoleSender(), "lixeiro reload");
        assertEquals(List.of("http://c"), config.getDiscordWebhookUrls());
    }
}
