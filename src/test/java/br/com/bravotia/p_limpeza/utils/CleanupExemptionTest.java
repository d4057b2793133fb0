/*
 * Checks which items and entities a forced cleanup spares. The rules covered are config blacklists
 * by material, type, NBT key and metadata, renamed items and named mobs, named armor stands, and
 * other plugins' marker metadata and keys. It also covers the Citizens, MythicMobs and
 * P_addonguardiao hooks with their fallbacks. start() keeps the host and world in fields that
 * drop(), spawn() and mark() use, so it must run before any of them; all three helpers place
 * things at (3, 64, 3) in the first world.
 */
package br.com.bravotia.p_limpeza.utils;

import br.com.bravotia.p_limpeza.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lumine.mythic.bukkit.MythicBukkit;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.citizensnpcs.api.CitizensAPI;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CleanupExemptionTest {
    private TestHost host;
    private World world;

    @Test
    void listedRenamedAndMarkedThingsAreSpared(@TempDir Path root) throws Exception {
        start(root, Map.of(
                "general.blacklist-renamed", true,
                "general.blacklist-auramobs", true,
                "general.items-blacklist", List.of("BEDROCK:0"),
                "general.items-nbt-tag-blacklist", List.of("loja:item"),
                "general.entities-nbt-tag-blacklist", List.of("loja:mob"),
                "general.metadata-blacklist", List.of("Evento"),
                "general.entities-blacklist", List.of("SNIFER")), List.of());
        Item stone = drop(Material.STONE);
        Item renamed = drop(Material.STONE);
        ItemStack stack = renamed.getItemStack();
        ItemMeta meta = stack.getItemMeta();
        meta.setDisplayName("Espada");
        stack.setItemMeta(meta);
        Item tagged = drop(Material.DIAMOND);
        stack = tagged.getItemStack();
        meta = stack.getItemMeta();
        meta.getPersistentDataContainer().set(new NamespacedKey("loja", "item"), PersistentDataType.STRING, "x");
        stack.setItemMeta(meta);
        Entity zombie = spawn(EntityType.ZOMBIE);
        Entity named = spawn(EntityType.ZOMBIE);
        named.setCustomName("Bob");
        Entity keyed = spawn(EntityType.ZOMBIE);
        keyed.getPersistentDataContainer().set(new NamespacedKey("loja", "mob"), PersistentDataType.STRING, "x");
        Entity topMarked = spawn(EntityType.ZOMBIE);
        // This key spares the zombie without any config entry.
        topMarked.getPersistentDataContainer().set(new NamespacedKey("peconomy", "topnpc_hologram"), PersistentDataType.BYTE, (byte) 1);

        // Each entry is spared by a different rule; the last three are marked by metadata keys
        // alone.
        List<Entity> spared = List.of(drop(Material.BEDROCK), renamed, tagged, named, keyed, topMarked,
                spawn(EntityType.SNIFFER), mark(spawn(EntityType.ZOMBIE), "Evento"),
                mark(spawn(EntityType.ZOMBIE), "PEconomyTopHologram"), mark(spawn(EntityType.ZOMBIE), "AuraMobs"));
        host.forceCleanup();
        assertFalse(stone.isValid());
        assertFalse(zombie.isValid());
        // Collects the types of any spared entity that was removed, so a failure names what went
        // missing.
        assertEquals(List.of(), spared.stream().filter(entity -> !entity.isValid()).map(Entity::getType).toList());
    }

    @Test
    void namedArmorStandsAndDisabledKindsAreSpared(@TempDir Path root) throws Exception {
        // Under the defaults, named armor stands are spared, while a custom name on a zombie and
        // an AuraMobs mark spare nothing.
        start(root, Map.of(), List.of());
        Entity stand = spawn(EntityType.ARMOR_STAND);
        stand.setCustomName("&6Top");
        Entity bare = spawn(EntityType.ARMOR_STAND);
        Entity named = spawn(EntityType.ZOMBIE);
        named.setCustomName("Bob");
        Entity aura = mark(spawn(EntityType.ZOMBIE), "AuraMobs");
        host.forceCleanup();
        assertTrue(stand.isValid());
        assertFalse(bare.isValid() || named.isValid() || aura.isValid());

        Item item = drop(Material.STONE);
        Entity zombie = spawn(EntityType.ZOMBIE);
        // With items off, the stone stays and the zombie goes.
        host.reload(Map.of("general.items", false));
        host.forceCleanup();
        assertTrue(item.isValid());
        assertFalse(zombie.isValid());

        zombie = spawn(EntityType.ZOMBIE);
        // The stone kept by the previous round is removed once items are back on, while the new
        // zombie now stays.
        host.reload(Map.of("general.items", true, "general.entities", false));
        host.forceCleanup();
        assertFalse(item.isValid());
        assertTrue(zombie.isValid());
    }

    @Test
    void hookedPluginsProtectTheirMobsAndFallbacksRemain(@TempDir Path root) throws Exception {
        // Capture starts before any load, and the log is cleared at each pass so only that pass's
        // messages are checked.
        List<String> log = TestHost.capture();
        for (boolean installed : List.of(true, false)) {
            log.clear();
            // Each pass uses its own folder, so the second load starts without the first one's
            // data.
            start(root.resolve(String.valueOf(installed)), Map.of(),
                    installed ? List.of("Citizens", "MythicMobs", "P_addonguardiao") : List.of());
            Entity npc = spawn(EntityType.VILLAGER);
            CitizensAPI.getNPCRegistry().addNPC(npc);
            Entity mythic = spawn(EntityType.VILLAGER);
            MythicBukkit.inst().getAPIHelper().addMythicMob(mythic);
            // The NPC mark and the mythic_type key are fallbacks that spare their villagers in
            // both passes.
            Entity markedNpc = mark(spawn(EntityType.VILLAGER), "NPC");
            Entity markedMythic = spawn(EntityType.VILLAGER);
            markedMythic.getPersistentDataContainer().set(new NamespacedKey("mythicmobs", "mythic_type"), PersistentDataType.STRING, "Rei");
            Entity guardian = spawn(EntityType.VILLAGER);
            guardian.getPersistentDataContainer().set(new NamespacedKey("p_addonguardiao", "guardian"), PersistentDataType.STRING, "x");
            Entity villager = spawn(EntityType.VILLAGER);
            host.forceCleanup();

            for (String found : List.of("Citizens detectado", "MythicMobs detectado", "P_addonguardiao detectado")) {
                assertEquals(installed, log.stream().anyMatch(line -> line.contains(found)), found);
            }
            assertEquals(installed, npc.isValid());
            assertEquals(installed, mythic.isValid());
            assertTrue(markedNpc.isValid() && markedMythic.isValid());
            assertEquals(installed, guardian.isValid());
            // A plain villager is removed in both passes.
            assertFalse(villager.isValid());
        }
    }

    /** The history cache is refreshed in step on reload, so the saved records show when a cleanup has ended. */
    private void start(Path root, Map<String, Object> config, List<String> plugins) throws Exception {
        host = new TestHost(root).set("config.yml", Map.of("database.async-history-cache", false)).set("config.yml", config);
        // Plugins are installed before load so that their hooks are detected at startup.
        for (String name : plugins) host.install(name);
        host.load();
        world = host.server.getWorlds().get(0);
    }

    private Item drop(Material material) {
        return world.dropItem(new Location(world, 3, 64, 3), new ItemStack(material));
    }

    private Entity spawn(EntityType type) {
        return world.spawnEntity(new Location(world, 3, 64, 3), type);
    }

    private Entity mark(Entity entity, String metadata) {
        // Only the metadata key matters to the checks; the value is true.
        entity.setMetadata(metadata, new MetadataValue(host.plugin, true));
        return entity;
    }
}
