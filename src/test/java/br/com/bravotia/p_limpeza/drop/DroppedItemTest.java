/*
 * Covers the timer the plugin puts on dropped items: an expiry stamp in each item's persistent
 * data, a countdown hologram and an owner-only pickup window. It also covers removal of overdue
 * items when their chunk loads, or when the active sweep reaches an unloaded chunk. configured()
 * sets one-second timers before load, and drop() spawns the stack and then fires
 * PlayerDropItemEvent as a player throw would. key() builds the plugin-namespaced keys that the
 * tests read and overwrite to move an item's deadline.
 */
package br.com.bravotia.p_limpeza.drop;

import br.com.bravotia.p_limpeza.P_limpeza;
import br.com.bravotia.p_limpeza.TestHost;
import br.com.bravotia.p_limpeza.utils.MessageUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DroppedItemTest {

    @Test
    void aDroppedItemIsTimedShownAndRemovedByTheFirstSweepAfterItsExpiry(@TempDir Path root) throws Exception {
        TestHost host = configured(root, "drop-cleanup.hologram.enabled", true);
        P_limpeza plugin = host.load();
        Player player = host.server.addPlayer("Ana", false);
        long before = System.currentTimeMillis();
        Item item = drop(player, Material.DIRT, 5);
        Item bedrock = drop(player, Material.BEDROCK, 6);
        long expiry = item.getPersistentDataContainer().get(key(plugin, "drop_expire_at"), PersistentDataType.LONG);
        // With drop-cleanup.seconds at 1 the stamp lies 1000 ms after the drop, between the time
        // taken before it plus 1000 and now plus 1000.
        assertTrue(expiry >= before + 1000 && expiry <= System.currentTimeMillis() + 1000);
        // With only the settings above, BEDROCK gets no stamp, and it outlives the sweep at the
        // end.
        assertNull(bedrock.getPersistentDataContainer().get(key(plugin, "drop_expire_at"), PersistentDataType.LONG));
        // The hologram is the only armor stand in the item's chunk.
        Entity[] stands = Arrays.stream(item.getLocation().getChunk().getEntities()).filter(ArmorStand.class::isInstance).toArray(Entity[]::new);
        assertEquals(1, stands.length);
        // It hovers 0.9 above the item, which was dropped at y 64.
        assertEquals(64.9, stands[0].getLocation().getY(), 1e-9);

        host.ticks(20);
        assertTrue(item.isValid());
        assertEquals(MessageUtils.colorize("&e1s"), stands[0].getCustomName());
        // Expiry follows the wall clock, not ticks, so this sleeps 50 ms past the stamp before the
        // next sweep.
        Thread.sleep(expiry - System.currentTimeMillis() + 50);
        host.ticks(20);
        assertFalse(item.isValid());
        assertFalse(stands[0].isValid());
        assertTrue(bedrock.isValid());
    }

    @Test
    void duringOwnerOnlySecondsOnlyTheOwnerMayPickTheItemUp(@TempDir Path root) throws Exception {
        // For 60 seconds after the drop, only the owner may pick the item up.
        TestHost host = configured(root, "drop-cleanup.owner-only-seconds", 60);
        P_limpeza plugin = host.load();
        Player owner = host.server.addPlayer("Ana", false);
        Player other = host.server.addPlayer("Bia", false);
        Item item = drop(owner, Material.DIRT, 1);

        assertTrue(pickup(other, item).isCancelled());
        assertFalse(pickup(owner, item).isCancelled());
        // Moving the stored deadline into the past opens pickup to everyone, so the window is read
        // from the item at each pickup.
        item.getPersistentDataContainer().set(key(plugin, "drop_owner_only_until"), PersistentDataType.LONG, System.currentTimeMillis() - 1);
        assertFalse(pickup(other, item).isCancelled());
    }

    @Test
    void chunksThatLoadRemoveOverdueItemsAndTheActiveSweepLoadsChunksToRemoveThem(@TempDir Path root) throws Exception {
        TestHost host = configured(root, "active-chunk-sweep.enabled", true).set("config.yml", Map.of(
                "general.items-nbt-tag-blacklist", List.of("loja:item"), "drop-cleanup.respect-items-blacklist", false));
        World world = host.server.getWorlds().get(0);
        // Dropped before the plug-in loaded, so it carries no expiry.
        Item untimed = world.dropItem(new Location(world, 51, 64, 50), new ItemStack(Material.DIRT));
        P_limpeza plugin = host.load();
        Item extended = world.dropItem(new Location(world, 1, 64, 1), new ItemStack(Material.STONE));
        // A deadline a minute ahead replaces the one-second timer, so this item must outlive the
        // sweep.
        extended.getPersistentDataContainer().set(key(plugin, "drop_expire_at"), PersistentDataType.LONG, System.currentTimeMillis() + 60000);
        ItemStack stack = new ItemStack(Material.DIAMOND);
        ItemMeta meta = stack.getItemMeta();
        meta.getPersistentDataContainer().set(new NamespacedKey("loja", "item"), PersistentDataType.STRING, "x");
        stack.setItemMeta(meta);
        Item keyed = world.dropItem(new Location(world, 52, 64, 50), stack);
        Item overdue = world.dropItem(new Location(world, 50, 64, 50), new ItemStack(Material.DIRT));
        Item far = world.dropItem(new Location(world, 90, 64, 90), new ItemStack(Material.STONE));
        world.unloadChunk(3, 3);
        world.unloadChunk(5, 5);
        // The stamp is set while chunk (3, 3) is unloaded, so only the load below can notice it.
        overdue.getPersistentDataContainer().set(key(plugin, "drop_expire_at"), PersistentDataType.LONG, System.currentTimeMillis() - 1000);

        // Loading the chunk removes the overdue item at once and gives the untimed one a fresh
        // expiry.
        world.getChunkAt(3, 3);
        assertFalse(overdue.isValid());
        assertTrue(untimed.isValid());
        assertTrue(untimed.getPersistentDataContainer().has(key(plugin, "drop_expire_at"), PersistentDataType.LONG));
        Thread.sleep(1100);
        // Once the untimed item's second has passed, the sweep removes it and also reaches the far
        // item in the still unloaded chunk (5, 5).
        host.ticks(21);
        assertFalse(untimed.isValid() || far.isValid());
        // The keyed item differs from the far one only by its blacklisted NBT key, which spares it
        // even with respect-items-blacklist off.
        assertTrue(extended.isValid() && keyed.isValid());
    }

    /** Timed drops of one second, and one more setting; the plug-in is not loaded yet. */
    private static TestHost configured(Path root, String path, Object value) throws Exception {
        Map<String, Object> config = new HashMap<>(Map.of("drop-cleanup.enabled", true, "drop-cleanup.seconds", 1));
        config.put(path, value);
        return new TestHost(root).set("config.yml", config);
    }

    /** A stack thrown by the player: the item spawns, then the drop event is fired. */
    private static Item drop(Player player, Material material, int amount) {
        Item item = player.getWorld().dropItem(new Location(player.getWorld(), 3.5, 64, 3.5), new ItemStack(material, amount));
        Bukkit.getPluginManager().callEvent(new PlayerDropItemEvent(player, item));
        return item;
    }

    private static EntityPickupItemEvent pickup(Player player, Item item) {
        EntityPickupItemEvent event = new EntityPickupItemEvent(player, item);
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    private static NamespacedKey key(P_limpeza plugin, String name) {
        return new NamespacedKey(plugin, name);
    }
}
