package br.com.bravotia.p_limpeza.hooks;

import br.com.bravotia.p_limpeza.P_limpeza;

import io.lumine.mythic.bukkit.MythicBukkit;

import org.bukkit.entity.Entity;

/**
 * Asks MythicMobs whether an entity is one of its mobs. MythicMobs classes are touched only while
 * the plugin is enabled, so this class loads on servers without MythicMobs.
 */
public class MythicMobsHook {
    private final P_limpeza plugin;

    public MythicMobsHook(P_limpeza plugin) {
        this.plugin = plugin;
        if (isEnabled()) {
            plugin.getLogger().info("[P_Limpeza] MythicMobs detectado: mobs do MythicMobs protegidos da limpeza.");
        }
    }

    public boolean isEnabled() {
        return plugin.getServer().getPluginManager().isPluginEnabled("MythicMobs");
    }

    public boolean isMythicMob(Entity entity) {
        return isEnabled() && MythicBukkit.inst().getAPIHelper().isMythicMob(entity);
    }
}
