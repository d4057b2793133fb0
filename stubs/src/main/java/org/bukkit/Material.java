// Stand-in for the Paper 1.21 API (stubs/): a plain in-memory replacement, not Paper; only what P_limpeza, its tests and the example call.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, STONE, DIRT, COBBLESTONE, BEDROCK, BARRIER, PAPER, DIAMOND, NETHERITE_INGOT, OAK_LOG, ROTTEN_FLESH,
    GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE;

    /**
     * Accepts an optional "minecraft:" namespace and any case; whitespace becomes '_' and other non-word characters
     * are dropped. Null when nothing matches.
     */
    public static Material matchMaterial(String name) {
        String filtered = name.startsWith("minecraft:") ? name.substring("minecraft:".length()) : name;
        filtered = filtered.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        try {
            return valueOf(filtered);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
