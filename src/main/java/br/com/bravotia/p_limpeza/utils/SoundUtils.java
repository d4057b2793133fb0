/*
 * Plays a named sound, on the master category, at one player's location or at each online
 * player's. The name is tried first as a Sound enum constant, then as a raw sound key if the enum
 * lookup fails.
 */
package br.com.bravotia.p_limpeza.utils;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class SoundUtils {
    private final JavaPlugin plugin;

    public SoundUtils(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void playSound(String soundName, float volume, float pitch, int whenSeconds) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            playSound(p, soundName, volume, pitch, whenSeconds);
        }
    }

    public void playSound(Player player, String soundName, float volume, float pitch, int whenSeconds) {
        if (player == null || !player.isOnline()) return;
        try {
            // Example: "entity.player.levelup" becomes ENTITY_PLAYER_LEVELUP before the enum
            // lookup.
            Sound s = Sound.valueOf(toEnumName(soundName));
            player.playSound(player.getLocation(), s, SoundCategory.MASTER, volume, pitch);
        } catch (IllegalArgumentException e) {
            // Only an unknown enum name reaches this raw-key call. A failure here is logged as a
            // warning instead of being thrown.
            try {
                player.playSound(player.getLocation(), soundName, SoundCategory.MASTER, volume, pitch);
            } catch (Throwable t) {
                plugin.getLogger().warning("[P_limpeza] Som inválido: " + soundName + " (" + t.getMessage() + ")");
            }
        }
    }

    /**
     * Dots become underscores and letters become upper case. A null or blank name gives a fixed
     * default constant.
     */
    private String toEnumName(String name) {
        if (name == null || name.isBlank()) return "BLOCK_NOTE_BLOCK_PLING";
        if (name.contains(".")) return name.replace('.', '_').toUpperCase();
        return name.toUpperCase();
    }
}
