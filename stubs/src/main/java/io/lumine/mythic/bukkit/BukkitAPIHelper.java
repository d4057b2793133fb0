// Stand-in for the MythicMobs plug-in's API (not the real one): only the call P_limpeza's MythicMobsHook makes.
package io.lumine.mythic.bukkit;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Entity;

public class BukkitAPIHelper {
    private final Set<UUID> activeMobs = ConcurrentHashMap.newKeySet();

    /**
     * Stand-in only: makes the entity one of MythicMobs' active mobs, as spawning a mythic mob would.
     */
    public void addMythicMob(Entity entity) {
        activeMobs.add(entity.getUniqueId());
    }

    /**
     * Answers from the active mobs this helper holds, not from any key on the entity.
     */
    public boolean isMythicMob(Entity entity) {
        return activeMobs.contains(entity.getUniqueId());
    }
}
