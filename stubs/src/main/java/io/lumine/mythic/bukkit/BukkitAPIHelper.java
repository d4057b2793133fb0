// Stand-in for the MythicMobs plug-in's API (not the real one): only the call P_limpeza's MythicMobsHook makes.
package io.lumine.mythic.bukkit;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataType;

public class BukkitAPIHelper {
    /**
     * MythicMobs keeps each mob's type under this key.
     */
    private static final NamespacedKey MYTHIC_TYPE_KEY = new NamespacedKey("mythicmobs", "mythic_type");

    public boolean isMythicMob(Entity entity) {
        return entity.getPersistentDataContainer().has(MYTHIC_TYPE_KEY, PersistentDataType.STRING);
    }
}
