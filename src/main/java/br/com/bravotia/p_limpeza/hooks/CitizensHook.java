package br.com.bravotia.p_limpeza.hooks;

import br.com.bravotia.p_limpeza.P_limpeza;

import net.citizensnpcs.api.CitizensAPI;

import org.bukkit.entity.Entity;

/**
 * Asks Citizens whether an entity is one of its NPCs. Citizens classes are touched only while the
 * plugin is enabled, so this class loads on servers without Citizens.
 */
public class CitizensHook {
    private final P_limpeza plugin;

    public CitizensHook(P_limpeza plugin) {
        this.plugin = plugin;
        if (isEnabled()) {
            plugin.getLogger().info("[P_Limpeza] Citizens detectado: NPCs protegidos da limpeza.");
        }
    }

    public boolean isEnabled() {
        return plugin.getServer().getPluginManager().isPluginEnabled("Citizens");
    }

    public boolean isCitizensNPC(Entity entity) {
        return isEnabled() && CitizensAPI.getNPCRegistry().isNPC(entity);
    }
}
