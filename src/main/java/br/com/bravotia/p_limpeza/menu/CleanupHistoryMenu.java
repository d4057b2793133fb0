/*
 * Builds a read-only six-row chest view of one cleanup history entry. The constructor creates the
 * inventory with itself as holder and fills it at once, so everything is in place before open is
 * called. A summary paper sits in slot 4, and removed materials fill slots 9 to 44 in map
 * iteration order. A barrier in slot 22 marks an entry with nothing to show.
 */
package br.com.bravotia.p_limpeza.menu;

import br.com.bravotia.p_limpeza.config.ConfigManager;
import br.com.bravotia.p_limpeza.database.DatabaseManager;
import br.com.bravotia.p_limpeza.utils.MessageUtils;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class CleanupHistoryMenu implements InventoryHolder {
    private final Inventory inventory;

    public CleanupHistoryMenu(ConfigManager configManager, DatabaseManager.CleanupHistoryEntry entry, int displayIndex) {
        String title = MessageUtils.colorize("&eDetalhes da Limpeza &8[#" + displayIndex + "]");
        // Passing this as holder lets click listeners recognise the view by holder type; 54 slots
        // is six rows, the largest chest size.
        this.inventory = Bukkit.createInventory(this, 54, title);
        loadItems(configManager, entry);
    }

    private void loadItems(ConfigManager configManager, DatabaseManager.CleanupHistoryEntry entry) {
        inventory.setItem(4, createItem("PAPER", "&eResumo da Limpeza", java.util.List.of(
                "&7Itens removidos: " + entry.itemsRemoved(),
                "&7Entidades removidas: " + entry.entitiesRemoved(),
                "",
                "&cEste menu é apenas para visualização."
        )));

        // Slots 9 through 44 are the four middle rows, so at most 36 materials are shown and any
        // further ones are dropped by the break below.
        int slot = 9;
        for (Map.Entry<Material, Integer> removedItem : entry.removedItems().entrySet()) {
            if (slot >= 45) {
                break;
            }
            Material material = removedItem.getKey();
            // A skipped entry does not advance slot, so no gaps appear between the materials that
            // are shown.
            if (material == null || material == Material.AIR) {
                continue;
            }
            // The stack size is kept within 1 to 64 while the lore shows the unclamped count: 200
            // removed gives a stack of 64 labelled 200, and 0 gives a stack of 1 labelled 1.
            int count = Math.max(1, removedItem.getValue());
            ItemStack item = new ItemStack(material, Math.min(count, 64));
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(MessageUtils.colorize("&7" + material.name()));
                meta.setLore(java.util.List.of(
                        MessageUtils.colorize("&7Quantidade: &a" + count),
                        MessageUtils.colorize("&cNão removível")
                ));
                item.setItemMeta(meta);
            }
            inventory.setItem(slot++, item);
        }

        // Slot still at 9 means nothing was placed, either because the map was empty or because
        // every key was null or AIR.
        if (slot == 9) {
            inventory.setItem(22, createItem("BARRIER", "&cNenhum item registrado", java.util.List.of(
                    "&7Não há itens detalhados nesse histórico."
            )));
        }
    }

    private ItemStack createItem(String materialName, String name, java.util.List<String> lore) {
        Material material = Material.matchMaterial(materialName);
        if (material == null) {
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

    public void open(Player player) {
        player.openInventory(inventory);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
