/*
 * Runs a five-second countdown and checks that chat, action bar, title and sound each fire only at
 * their own seconds. It also checks that the sweep spares the blacklisted world and players and
 * reports totals. A second case checks that one-chunk batches still reach every chunk of two
 * worlds.
 */
package br.com.bravotia.p_limpeza.cleanup;

import br.com.bravotia.p_limpeza.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CleanupTaskTest {

    @Test
    void countdownWarnsThenSweepsAndReportsTheTotals(@TempDir Path root) throws Exception {
        // Each timer entry is "seconds,text". At zero the placeholders take the sweep's totals,
        // and <nl> breaks a title into two lines.
        TestHost host = new TestHost(root).set("config.yml", Map.of(
                "general.time", 5,
                "general.world-blacklist", List.of("Lobby"),
                "message-timer.chat", List.of("3,&eChat {time}", "0,&aFim {total} {items_total} {entities_total}"),
                "message-timer.actionbar", List.of("2,&eBarra {time}", "0,&aBarra {total}"),
                "message-timer.title", List.of("1,&eTitulo<nl>&7{time}s", "0,&aFeito<nl>&7{items_total}/{entities_total}"),
                "sounds.timer-sounds", List.of("2,BLOCK_NOTE_BLOCK_HAT")));
        host.load();
        Player player = host.server.addPlayer("Steve", false);
        World world = host.server.getWorlds().get(0);
        World lobby = host.server.createWorld("Lobby");
        Location here = new Location(world, 5, 64, 5);
        List<Entity> swept = List.of(world.dropItem(here, new ItemStack(Material.STONE, 64)),
                world.dropItem(new Location(world, 40, 64, 5), new ItemStack(Material.DIRT, 3)),
                world.spawnEntity(here, EntityType.ZOMBIE), world.spawnEntity(new Location(world, -20, 64, 30), EntityType.COW));
        Location there = new Location(lobby, 5, 64, 5);
        List<Entity> kept = List.of(lobby.dropItem(there, new ItemStack(Material.STONE)), lobby.spawnEntity(there, EntityType.ZOMBIE));

        // Forty ticks bring the five-second countdown down to three, the only chat second before
        // zero.
        host.ticks(40);
        assertEquals(List.of("§eChat 3"), player.messages());
        assertTrue(player.actionBars().isEmpty());
        host.ticks(20);
        assertEquals(List.of("§eBarra 2"), player.actionBars());
        assertEquals(List.of("BLOCK_NOTE_BLOCK_HAT"), player.sounds());
        assertTrue(player.titles().isEmpty());
        host.ticks(20);
        assertEquals(List.of("§eTitulo\n§71s"), player.titles());
        host.ticks(20);
        // At zero the countdown has ended, but nothing is gone yet; the removal comes on later
        // ticks.
        assertTrue(swept.stream().allMatch(Entity::isValid));

        host.tickUntil(() -> player.messages().size() == 2);
        // Totals count stack sizes, not entities. 64 stone plus 3 dirt give 67 items, the zombie
        // and the cow give 2 entities, and the total is 69; the Lobby drops are not counted.
        assertEquals("§aFim 69 67 2", player.messages().get(1));
        assertEquals("§aBarra 69", player.actionBars().get(1));
        assertEquals("§aFeito\n§767/2", player.titles().get(1));
        assertTrue(swept.stream().noneMatch(Entity::isValid));
        assertTrue(kept.stream().allMatch(Entity::isValid));
        assertTrue(player.isValid());
        // The countdown starts over at five, so two more seconds bring the next "Chat 3".
        host.ticks(40);
        assertEquals("§eChat 3", player.messages().get(2));
    }

    @Test
    void smallBatchesWalkEveryChunkOfEveryWorld(@TempDir Path root) throws Exception {
        TestHost host = new TestHost(root).set("config.yml", Map.of(
                "general.time", 5, "cleanup.batch-size", 1, "cleanup.max-ms-per-tick", 1000));
        host.load();
        List<Entity> mobs = new ArrayList<>();
        // Each world gets 31 pigs over chunks 0 to 3 of row z = 0 (8, 8, 8 and 7 pigs) plus 31
        // empty loaded chunks in row z = 3. That makes 62 pigs in all.
        for (World world : List.of(host.server.getWorlds().get(0), host.server.createWorld("nether"))) {
            for (int i = 0; i < 31; i++) {
                mobs.add(world.spawnEntity(new Location(world, (i % 4) * 16 + 1, 64, 1), EntityType.PIG));
                world.getChunkAt(i, 3);
            }
        }

        // A hundred ticks end the countdown. By tick 101, 25 pigs are gone (62 − 37), another 25
        // go on the next tick, and the last 12 on the one after.
        host.ticks(101);
        assertEquals(37, mobs.stream().filter(Entity::isValid).count());
        host.ticks(1);
        assertEquals(12, mobs.stream().filter(Entity::isValid).count());
        host.ticks(1);
        assertTrue(mobs.stream().noneMatch(Entity::isValid));
    }
}
