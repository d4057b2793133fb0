package br.com.bravotia.p_limpeza.hooks;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;

/**
 * P_addonguardiao marks each guardian with the persistent-data key p_addonguardiao:guardian, so
 * no classes of that plugin are needed.
 */
public class GuardianHook {
    private static final NamespacedKey GUARDIAN_KEY = new NamespacedKey("p_addonguardiao", "guardian");

    public boolean isEnabled() {
        return Bukkit.getPluginManager().isPluginEnabled("P_addonguardiao");
    }

    public boolean isGuardian(Entity entity) {
        return entity.getPersistentDataContainer().getKeys().contains(GUARDIAN_KEY);
    }
}
