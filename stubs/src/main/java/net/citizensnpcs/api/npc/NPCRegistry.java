// Stand-in for the Citizens plug-in's API (not the real one): only the call P_limpeza's CitizensHook makes.
package net.citizensnpcs.api.npc;

import org.bukkit.entity.Entity;

public interface NPCRegistry {
    /**
     * Citizens marks the entities of its NPCs with the metadata "NPC".
     */
    boolean isNPC(Entity entity);
}
