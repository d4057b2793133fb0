/*
 * Logs warnings for item and entity blacklist entries that would not resolve, repeating
 * ConfigManager's name normalization. It changes neither the config nor the caches, and it needs
 * ConfigManager to have loaded first.
 */
package br.com.bravotia.p_limpeza.config;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Validação leve de listas da config para alertar cedo sobre valores legados
 * (ex.: "BEDROCK:0" ou "SNIFER").
 */
public final class ConfigValidator {

    private ConfigValidator() {}

    public static void validate(JavaPlugin plugin, ConfigManager cfg) {
        // items-blacklist: remove sufixos ":<data>" antes do match; se ainda assim falhar, avisa
        for (String token : cfg.getItemsBlacklist()) {
            // The original entry is kept for the warning text, since token is rewritten below.
            String raw = token;
            if (token == null || token.isBlank()) continue;

            int i = token.lastIndexOf(':');
            if (i > 0) {
                String tail = token.substring(i + 1);
                // An all-digit tail is stripped, e.g. "BEDROCK:0" is checked as "BEDROCK".
                if (tail.matches("\\d+")) token = token.substring(0, i);
            }
            Material m = Material.matchMaterial(token);
            if (m == null) {
                // If still unmatched, the part before the first colon is dropped and the match is
                // retried.
                int c = token.indexOf(':');
                if (c > 0) m = Material.matchMaterial(token.substring(c + 1));
            }
            if (m == null) {
                plugin.getLogger().warning("[P_limpeza] items-blacklist: material inválido '" + raw
                        + "'. Ex.: use 'BEDROCK' (e não 'BEDROCK:0').");
            }
        }

        // entities-blacklist: casos comuns de digitação (SNIFER -> SNIFFER)
        for (String e : cfg.getEntitiesBlacklist()) {
            if (e == null || e.isBlank()) continue;
            String up = e.trim().toUpperCase(Locale.ROOT);
            if (up.equals("SNIFER")) {
                plugin.getLogger().warning("[P_limpeza] entities-blacklist: 'SNIFER' detectado. Você quis dizer 'SNIFFER'?");
                // After the warning, the corrected name SNIFFER is what valueOf checks.
                up = "SNIFFER";
            }
            try {
                EntityType.valueOf(up);
            } catch (IllegalArgumentException ex) {
                plugin.getLogger().warning("[P_limpeza] entities-blacklist: entidade inválida '" + e + "'.");
            }
        }
    }
}
