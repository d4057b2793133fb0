/*
 * Drives the history menu opened by "lixeiro historico": a 27-slot main view with one entry per
 * saved cleanup, and a detail view per record. Every click and drag in these views is cancelled,
 * so nothing can be taken out. clean() drops stacks and forces a cleanup, and removed() reads a
 * detail view's item slots into one string. dragCancelled() fires a drag through the plugin
 * manager and reports whether a listener cancelled it.
 */
package br.com.bravotia.p_limpeza.menu;

import br.com.bravotia.p_limpeza.TestHost;
import br.com.bravotia.p_limpeza.database.DatabaseManager;
import br.com.bravotia.p_limpeza.utils.MessageUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MenuTest {

    @Test
    void mainMenuListsTheCleanupsAndOpensTheirDetailWithEveryClickAndDragCancelled(@TempDir Path root) throws Exception {
        TestHost host = new TestHost(root);
        host.load();
        Player player = host.server.addPlayer("Ana", false);
        World world = host.server.getWorlds().get(0);
        // Only the first cleanup catches the zombie, so record 1 holds 5 items and 1 entity, and
        // record 2 holds 5 items and no entities.
        world.spawnEntity(new Location(world, 3, 64, 3), EntityType.ZOMBIE);
        clean(host, new ItemStack(Material.DIRT, 5));
        clean(host, new ItemStack(Material.STONE, 3), new ItemStack(Material.DIRT, 2));

        host.server.dispatchCommand(player, "lixeiro historico");
        InventoryView view = player.getOpenInventory();
        Inventory menu = view.getTopInventory();
        assertEquals(27, menu.getSize());
        assertEquals(MessageUtils.colorize("&8Lixeiro"), view.getTitle());
        // Slot 11 shows the newest record, #2; slot 13 shows the older one with the zombie.
        assertEquals(MessageUtils.colorize("&eHistórico de Limpeza &8[2]"), menu.getItem(11).getItemMeta().getDisplayName());
        assertEquals(MessageUtils.colorize("&7Itens removidos: &f5"), menu.getItem(11).getItemMeta().getLore().get(1));
        assertEquals(MessageUtils.colorize("&7Entidades removidas: &f1"), menu.getItem(13).getItemMeta().getLore().get(2));
        assertEquals(Material.BARRIER, menu.getItem(15).getType());
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, menu.getItem(0).getType());
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, menu.getItem(26).getType());
        assertTrue(dragCancelled(view));
        // Clicking the barrier here leaves the same view open.
        assertTrue(player.click(15).isCancelled());
        assertSame(view, player.getOpenInventory());

        // Clicking a record opens its detail in place of the main view.
        assertTrue(player.click(11).isCancelled());
        InventoryView detail = player.getOpenInventory();
        assertEquals(MessageUtils.colorize("&eDetalhes da Limpeza &8[#2]"), detail.getTitle());
        assertEquals(List.of(MessageUtils.colorize("&7Itens removidos: 5"), MessageUtils.colorize("&7Entidades removidas: 0")),
                detail.getTopInventory().getItem(4).getItemMeta().getLore().subList(0, 2));
        // Read as material and count pairs up to the first empty slot, which adds "null".
        assertEquals("STONE 3 DIRT 2 null", removed(detail.getTopInventory()));
        assertTrue(player.click(9).isCancelled());
        assertTrue(dragCancelled(detail));
    }

    @Test
    void aRecordNoLongerCachedIsReadFromTheDatabase(@TempDir Path root) throws Exception {
        TestHost host = new TestHost(root);
        DatabaseManager db = TestHost.field(host.load(), "databaseManager");
        Player player = host.server.addPlayer("Ana", false);
        clean(host, new ItemStack(Material.DIRT, 5));
        clean(host, new ItemStack(Material.STONE, 3));
        host.server.dispatchCommand(player, "lixeiro historico");
        // Index 1 is the older of the two records, since the cache is ordered newest first.
        long oldest = db.getCachedHistory().get(1).id();

        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + host.dataFolder() + "/database.db");
             PreparedStatement insert = connection.prepareStatement(
                     "INSERT INTO cleanup_history (\"timestamp\", items_removed, entities_removed) VALUES (?, 0, 0)")) {
            for (int i = 1; i <= 2; i++) {
                // Timestamps ahead of now make the inserted rows the newest; with four records the
                // oldest drops out of the cached history once reload refreshes it, as the wait
                // below confirms.
                insert.setLong(1, System.currentTimeMillis() + i * 1000L);
                insert.executeUpdate();
            }
        }
        host.server.dispatchCommand(host.server.getConsoleSender(), "lixeiro reload");
        host.tickUntil(() -> db.getCachedHistoryEntry(oldest).isEmpty());

        // The menu opened before the reload still shows that record in slot 13, so the click must
        // fetch it from the database.
        assertTrue(player.click(13).isCancelled());
        // The detail view opens only after that read finishes, so the host is ticked until it
        // does.
        host.tickUntil(() -> player.getOpenInventory().getTitle().contains("Detalhes"));
        assertEquals(MessageUtils.colorize("&eDetalhes da Limpeza &8[#1]"), player.getOpenInventory().getTitle());
        assertEquals("DIRT 5 null", removed(player.getOpenInventory().getTopInventory()));
    }

    /** Forces a cleanup of these drops and waits until its record is saved. */
    private static void clean(TestHost host, ItemStack... drops) throws Exception {
        World world = host.server.getWorlds().get(0);
        for (ItemStack drop : drops) {
            world.dropItem(new Location(world, 5, 64, 5), drop);
        }
        host.forceCleanup();
    }

    /** Material and lore count of the detail slots from 9 on, up to the first empty one. */
    private static String removed(Inventory detail) {
        StringBuilder text = new StringBuilder();
        // There is no upper bound; the loop ends only at the first empty slot.
        for (int slot = 9; ; slot++) {
            ItemStack item = detail.getItem(slot);
            if (item == null) return text.append("null").toString();
            // Stripping the coloured prefix leaves just the amount, for example "3".
            String amount = item.getItemMeta().getLore().get(0).replace(MessageUtils.colorize("&7Quantidade: &a"), "");
            text.append(item.getType()).append(' ').append(amount).append(' ');
        }
    }

    private static boolean dragCancelled(InventoryView view) {
        InventoryDragEvent event = new InventoryDragEvent(view);
        Bukkit.getPluginManager().callEvent(event);
        return event.isCancelled();
    }
}
