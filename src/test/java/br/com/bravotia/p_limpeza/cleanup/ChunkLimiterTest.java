/*
 * Exercises a per-chunk limit of two zombies: refused spawns, teleports and moves into a full
 * chunk, the exemption of entities carrying NPC metadata, places freed by despawns, and a one-off
 * trim of chunks that already overflow. Chunks are counted along row z = 0, and the counts include
 * the exempt zombie.
 */
package br.com.bravotia.p_limpeza.cleanup;

import br.com.bravotia.p_limpeza.P_limpeza;
import br.com.bravotia.p_limpeza.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.papermc.paper.event.entity.EntityMoveEvent;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.metadata.MetadataValue;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChunkLimiterTest {

    @Test
    void spawnsTeleportsAndMovesIntoAFullChunkAreRefusedButNotForExemptEntities(@TempDir Path root) throws Exception {
        TestHost host = new TestHost(root).set("config.yml", Map.of(
                "chunk-limiter.enabled", true, "chunk-limiter.whitelist", List.of("ZOMBIE:2")));
        P_limpeza plugin = host.load();
        World world = host.server.getWorlds().get(0);
        zombies(world, 0, 2);
        Entity third = world.spawnEntity(new Location(world, 9, 64, 9), EntityType.ZOMBIE);
        assertFalse(third.isValid());
        assertEquals(2, count(world, 0));

        // This zombie is spawned in chunk 2 and marked NPC, so it may enter the full chunk 0
        // because marked entities are not counted.
        Entity npc = world.spawnEntity(new Location(world, 40, 64, 1), EntityType.ZOMBIE);
        npc.setMetadata("NPC", new MetadataValue(plugin, true));
        assertTrue(npc.teleport(new Location(world, 10, 64, 10)));
        Entity walker = zombies(world, 1, 1);
        // Chunk 0 already holds two unmarked zombies, so this teleport is refused.
        assertFalse(walker.teleport(new Location(world, 11, 64, 11)));

        zombies(world, 1, 1);
        // The move ends at x 15, inside chunk 0. The refused mover is removed rather than left
        // where it was.
        host.server.getPluginManager().callEvent(new EntityMoveEvent(walker, walker.getLocation(), new Location(world, 15, 64, 1)));
        assertFalse(walker.isValid());
        assertTrue(npc.isValid());
        assertEquals(3, count(world, 0));

        // Zombies that despawn without dying free their place for teleports and spawns.
        despawnOne(world, 0);
        // After one despawn, chunk 0 holds a single unmarked zombie, so a teleport from chunk 1
        // fits. A second despawn then makes room for a fresh spawn.
        assertTrue(zombies(world, 1, 1).teleport(new Location(world, 12, 64, 12)));
        despawnOne(world, 0);
        assertTrue(zombies(world, 0, 1).isValid());
        assertEquals(3, count(world, 0));
    }

    @Test
    void overflowAroundAPlayerIsTrimmedBackToTheLimitSkippingExemptEntities(@TempDir Path root) throws Exception {
        // Only the whitelist is set here, so the chunks fill past the limit at load. The limiter
        // is switched on later by reload.
        TestHost host = new TestHost(root).set("config.yml", Map.of("chunk-limiter.whitelist", List.of("ZOMBIE:2")));
        P_limpeza plugin = host.load();
        World world = host.server.getWorlds().get(0);
        host.server.addPlayer("Ana", false);
        zombies(world, 0, 1).setMetadata("NPC", new MetadataValue(plugin, true));
        zombies(world, 0, 3);
        zombies(world, 1, 3);
        zombies(world, 2, 3);
        host.reload(Map.of("chunk-limiter.enabled", true));
        // Chunk 1 already holds three zombies, so this spawn is refused. The two despawns then
        // bring chunk 1 down to one.
        assertFalse(zombies(world, 1, 1).isValid());
        despawnOne(world, 1);
        despawnOne(world, 1);

        // The trim task is built from the private limiter and run once on the test thread. Chunk 0
        // drops from four zombies to three and keeps its NPC, while chunk 2 is left at three.
        new OverflowTrimTask(plugin.getConfigManager(), TestHost.field(plugin, "entityLimiter")).run();
        assertEquals(3, count(world, 0));
        assertTrue(Arrays.stream(world.getChunkAt(0, 0).getEntities()).anyMatch(zombie -> zombie.hasMetadata("NPC")));
        assertEquals(1, count(world, 1));
        assertEquals(3, count(world, 2));
    }

    /** Spawns zombies in chunk (x, 0); returns the last one. */
    private static Entity zombies(World world, int chunkX, int amount) {
        Entity zombie = null;
        for (int i = 0; i < amount; i++) {
            // Zombie i stands at block x = chunkX * 16 + i; for chunkX 1 and amount 3 that is x
            // 16, 17 and 18.
            zombie = world.spawnEntity(new Location(world, chunkX * 16 + i, 64, 1), EntityType.ZOMBIE);
        }
        return zombie;
    }

    /** Removes one unmarked zombie of chunk (x, 0) without a death, as a natural despawn does. */
    private static void despawnOne(World world, int chunkX) {
        // Throws if the chunk has no unmarked entity.
        Arrays.stream(world.getChunkAt(chunkX, 0).getEntities()).filter(entity -> !entity.hasMetadata("NPC")).findFirst().orElseThrow().remove();
    }

    private static long count(World world, int chunkX) {
        return Arrays.stream(world.getChunkAt(chunkX, 0).getEntities()).filter(entity -> entity.getType() == EntityType.ZOMBIE).count();
    }
}
