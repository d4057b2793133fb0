/*
 * Listens for inventory clicks and drags and makes both plugin menus read-only, recognising them
 * by the holder of the top inventory. A click on a tagged history item in the main menu reads the
 * cleanup id from the item's persistent data and looks the entry up in the cache. On a cache miss
 * it loads the entry on an async task, then switches back to the main thread to open the detail
 * menu. openHistoryMenu works out the same countdown number the main menu shows.
 */
package br.com.bravotia.p_limpeza.menu;

import br.com.bravotia.p_limpeza.P_limpeza;
import br.com.bravotia.p_limpeza.config.ConfigManager;
import br.com.bravotia.p_limpeza.database.DatabaseManager;

import java.util.Optional;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class MenuManager implements Listener {
    /**
     * Same namespace and key as the one MainMenu writes, otherwise no click would find an id.
     */
    private static final NamespacedKey CLEANUP_ID_KEY = new NamespacedKey("p_limpeza", "cleanup_id");

    private final P_limpeza plugin;
    private final MainMenu mainMenu;
    private final ConfigManager configManager;
    private final DatabaseManager databaseManager;

    public MenuManager(P_limpeza plugin, MainMenu mainMenu, ConfigManager configManager, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.mainMenu = mainMenu;
        this.configManager = configManager;
        this.databaseManager = databaseManager;
    }

    public void openMainMenu(Player player) {
        mainMenu.open(player);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        Inventory topInventory = event.getView().getTopInventory();
        boolean isMainMenu = topInventory.getHolder() instanceof MainMenu;
        boolean isHistoryMenu = topInventory.getHolder() instanceof CleanupHistoryMenu;
        if (!isMainMenu && !isHistoryMenu) {
            return;
        }
        // Cancelling before the other checks also blocks clicks in the player's own inventory
        // while a menu is open, such as shift-clicks that would move items into it.
        event.setCancelled(true);
        // A null clicked inventory means the click landed outside the window.
        if (event.getClickedInventory() == null) {
            return;
        }
        // The detail menu has no clickable actions, so once the click is cancelled nothing more
        // happens.
        if (isHistoryMenu) {
            return;
        }
        if (event.getClickedInventory() != topInventory) {
            return;
        }
        ItemStack currentItem = event.getCurrentItem();
        if (currentItem == null) {
            return;
        }
        ItemMeta meta = currentItem.getItemMeta();
        if (meta == null) {
            return;
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        Long cleanupId = pdc.get(CLEANUP_ID_KEY, PersistentDataType.LONG);
        if (cleanupId == null) {
            return;
        }
        Player player = (Player) event.getWhoClicked();
        Optional<DatabaseManager.CleanupHistoryEntry> cachedEntry = databaseManager.getCachedHistoryEntry(cleanupId);
        if (cachedEntry.isPresent()) {
            openHistoryMenu(player, cachedEntry.get());
            return;
        }
        // The database load runs off the main thread, and opening the inventory is scheduled back
        // onto it because Bukkit inventory calls belong there; a null result opens nothing.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            DatabaseManager.CleanupHistoryEntry loadedEntry = databaseManager.loadCleanupEntry(cleanupId);
            if (loadedEntry == null) {
                return;
            }
            plugin.getServer().getScheduler().runTask(plugin, () -> openHistoryMenu(player, loadedEntry));
        });
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        Inventory topInventory = event.getView().getTopInventory();
        if (topInventory.getHolder() instanceof MainMenu || topInventory.getHolder() instanceof CleanupHistoryMenu) {
            event.setCancelled(true);
        }
    }

    private void openHistoryMenu(Player player, DatabaseManager.CleanupHistoryEntry entry) {
        java.util.List<DatabaseManager.CleanupHistoryEntry> history = databaseManager.getCachedHistory();
        // An entry missing from the cache keeps number 1; otherwise, with 5 cached entries, the
        // one at position 1 is numbered 4.
        int displayIndex = 1;
        for (int i = 0; i < history.size(); i++) {
            if (history.get(i).id() == entry.id()) {
                displayIndex = history.size() - i;
                break;
            }
        }
        new CleanupHistoryMenu(configManager, entry, displayIndex).open(player);
    }
}
