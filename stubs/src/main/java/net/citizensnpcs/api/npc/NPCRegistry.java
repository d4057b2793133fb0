// Stand-in for the Citizens plug-in's API (not the real one): only the call P_limpeza's CitizensHook makes.
package net.citizensnpcs.api.npc;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Entity;

public class NPCRegistry {
    private final Set<UUID> npcs = ConcurrentHashMap.newKeySet();

    /**
     * Stand-in only: makes the entity one of Citizens' NPCs, as creating and spawning an NPC would.
     */
    public void addNPC(Entity entity) {
        npcs.add(entity.getUniqueId());
    }

    /**
     * Answers from the NPCs this registry holds, not from any marker on the entity.
     */
    public boolean isNPC(Entity entity) {
        return npcs.contains(entity.getUniqueId());
    }
}
