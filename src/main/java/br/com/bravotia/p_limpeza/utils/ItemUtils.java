/*
 * Decides whether a dropped item is spared by checking its stack against three config rules in
 * order: ignored materials, the renamed rule, then blacklisted persistent-data keys on the item
 * meta. A null item or null stack is never spared.
 */
package br.com.bravotia.p_limpeza.utils;

import br.com.bravotia.p_limpeza.config.ConfigManager;

import java.util.Set;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

public final class ItemUtils {

    private ItemUtils() {
    }

    public static boolean isBlacklisted(Item item, ConfigManager configManager) {
        if (item == null) {
            return false;
        }

        ItemStack stack = item.getItemStack();
        if (stack == null) {
            return false;
        }

        Material type = stack.getType();
        if (configManager.getCachedIgnoredMaterials().contains(type)) {
            return true;
        }

        // Only whether a display name exists is tested, not its text.
        if (configManager.isBlacklistRenamed()) {
            ItemMeta meta = stack.getItemMeta();
            if (meta != null && meta.hasDisplayName()) {
                return true;
            }
        }

        // The key check reads the meta's container, not the Item entity's. A key counts by
        // presence alone, whatever its value type.
        Set<NamespacedKey> blacklistedKeys = configManager.getCachedItemNbtKeys();
        if (blacklistedKeys.isEmpty()) {
            return false;
        }

        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return false;
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        Set<NamespacedKey> presentKeys = pdc.getKeys();
        for (NamespacedKey key : blacklistedKeys) {
            if (presentKeys.contains(key)) {
                return true;
            }
        }
        return false;
    }
}
