/*
 * Builds the configurable main history menu from the menu configuration and the cached cleanup
 * history, then opens it for a player. open fills the configured history slots in order and tags
 * each history item with its entry id in persistent data, so a click handler can find the entry
 * later. Decoration items are laid over the result afterwards. Both kinds of item go through
 * createItem, which resolves material names leniently through matchMaterialSafe and substitutes a
 * barrier for anything unknown or AIR.
 */
package br.com.bravotia.p_limpeza.menu;

import br.com.bravotia.p_limpeza.config.ConfigManager;
import br.com.bravotia.p_limpeza.database.DatabaseManager;
import br.com.bravotia.p_limpeza.utils.MessageUtils;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class MainMenu implements InventoryHolder {
    /**
     * Must equal the key used when clicks are read back, or no tagged item would yield an id.
     */
    private static final NamespacedKey CLEANUP_ID_KEY = new NamespacedKey("p_limpeza", "cleanup_id");

    private final ConfigManager configManager;
    private final DatabaseManager databaseManager;
    /**
     * Overwritten on every open call, so it holds the inventory built most recently, for whichever
     * player that was.
     */
    private Inventory lastInventory;

    public MainMenu(ConfigManager configManager, DatabaseManager databaseManager) {
        this.configManager = configManager;
        this.databaseManager = databaseManager;
    }

    public void open(Player player) {
        Inventory inventory = createInventory();
        lastInventory = inventory;
        java.util.List<DatabaseManager.CleanupHistoryEntry> historyEntries = databaseManager.getCachedHistory();
        java.util.List<Integer> slots = configManager.getMenuConfig().getIntegerList("main.history-slots");
        // Numbering counts down: with 3 cached entries, position 0 is shown as 3, position 1 as 2
        // and position 2 as 1.
        int displayIndexStart = historyEntries.size();
        for (int i = 0; i < slots.size(); i++) {
            int slot = slots.get(i);
            // A slot outside 0 to size minus 1 is skipped, so a bad config value loses only that
            // position.
            if (slot < 0 || slot >= inventory.getSize()) {
                continue;
            }
            // When there are more configured slots than entries, each leftover slot shows a
            // placeholder barrier.
            if (i >= historyEntries.size()) {
                inventory.setItem(slot, createItem("BARRIER", "&cNenhum Registro", java.util.List.of("&7Nenhum histórico disponível.")));
                continue;
            }
            DatabaseManager.CleanupHistoryEntry entry = historyEntries.get(i);
            int displayIndex = displayIndexStart - i;
            String name = configManager.getMenuConfig().getString("main.items.historic.name", "&eHistórico de Limpeza &8[{index}]")
                    .replace("{index}", String.valueOf(displayIndex));
            java.util.List<String> configLore = configManager.getMenuConfig().getStringList("main.items.historic.lore");
            // Configured lore is used only when the list is non-empty, with its placeholders
            // filled for this entry; otherwise the built-in lines apply.
            java.util.List<String> lore = configLore != null && !configLore.isEmpty()
                    ? configLore.stream()
                    .map(line -> line
                            .replace("{index}", String.valueOf(displayIndex))
                            .replace("{items_removed}", String.valueOf(entry.itemsRemoved()))
                            .replace("{entities_removed}", String.valueOf(entry.entitiesRemoved())))
                    .collect(java.util.stream.Collectors.toList())
                    : java.util.List.of(
                    "&7Itens removidos: " + entry.itemsRemoved(),
                    "&7Entidades removidas: " + entry.entitiesRemoved(),
                    "",
                    "&aClique para ver detalhes."
            );
            ItemStack historyItem = createItem(configManager.getMenuConfig().getString("main.items.historic.material", "PAPER"),
                    name,
                    lore);
            ItemMeta meta = historyItem.getItemMeta();
            if (meta != null) {
                // This stored entry id is what a later click resolves back to the history entry.
                meta.getPersistentDataContainer().set(CLEANUP_ID_KEY, PersistentDataType.LONG, entry.id());
                historyItem.setItemMeta(meta);
            }
            inventory.setItem(slot, historyItem);
        }
        // Decorations are placed after the history items, so a decoration slot that overlaps a
        // history slot replaces it.
        org.bukkit.configuration.ConfigurationSection decorationSection = configManager.getMenuConfig().getConfigurationSection("main.decoration-items");
        if (decorationSection != null) {
            for (String key : decorationSection.getKeys(false)) {
                // The AIR default turns into a barrier in createItem, so a decoration without a
                // material still shows up.
                String material = decorationSection.getString(key + ".material", "AIR");
                String name = decorationSection.getString(key + ".name", "");
                java.util.List<String> lore = decorationSection.getStringList(key + ".lore");
                java.util.List<Integer> decorationSlots = decorationSection.getIntegerList(key + ".slots");
                ItemStack decoration = createItem(material, name, lore);
                for (int slot : decorationSlots) {
                    if (slot >= 0 && slot < inventory.getSize()) {
                        inventory.setItem(slot, decoration);
                    }
                }
            }
        }
        player.openInventory(inventory);
    }

    private Inventory createInventory() {
        // Bukkit accepts only chest sizes that are multiples of 9 up to 54, so the configured size
        // has to follow that rule.
        int size = configManager.getMenuConfig().getInt("main.size", 27);
        String title = MessageUtils.colorize(configManager.getMenuConfig().getString("main.name", "&8Lixeiro"));
        return Bukkit.createInventory(this, size, title);
    }

    private ItemStack createItem(String materialName, String name, java.util.List<String> lore) {
        Material material = matchMaterialSafe(materialName);
        if (material == null || material == Material.AIR) {
            material = Material.BARRIER;
        }
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(MessageUtils.colorize(name));
            if (lore != null && !lore.isEmpty()) {
                meta.setLore(lore.stream().map(MessageUtils::colorize).collect(java.util.stream.Collectors.toList()));
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    private Material matchMaterialSafe(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        String normalized = name;
        // Drop a purely numeric data suffix such as "WOOL:14"
        int colon = normalized.indexOf(':');
        // A leading colon is ignored, and only a fully numeric tail is cut, so WOOL:14 becomes
        // WOOL while a namespaced name keeps its prefix.
        if (colon > 0) {
            String tail = normalized.substring(colon + 1);
            boolean numeric = true;
            for (int i = 0; i < tail.length(); i++) {
                if (!Character.isDigit(tail.charAt(i))) {
                    numeric = false;
                    break;
                }
            }
            if (numeric) {
                normalized = normalized.substring(0, colon);
            }
        }
        Material material = Material.matchMaterial(normalized);
        if (material != null) {
            return material;
        }
        // If the name still fails to match and had a colon, the part after the colon is tried
        // alone, so FOO:STONE resolves to STONE.
        if (colon > 0) {
            return Material.matchMaterial(name.substring(colon + 1));
        }
        return null;
    }

    @Override
    public Inventory getInventory() {
        // Before any open call there is no stored inventory, so a fresh one is built to satisfy
        // the interface.
        return lastInventory == null ? createInventory() : lastInventory;
    }
}
