/*
 * Sends '&'-coded text to one player or to every online player as chat, an action bar or a title.
 * Chat text goes through legacy color translation. Action bars and titles are built as Adventure
 * components first, and fall back to the legacy Bukkit title call if that throws. Null text
 * becomes an empty string, and null or offline players are skipped.
 */
package br.com.bravotia.p_limpeza.utils;

import java.time.Duration;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class MessageUtils {

    /**
     * Parses '&' codes into components. Example: "&aDone" becomes green "Done".
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    private MessageUtils() {
    }

    public static String colorize(String message) {
        return ChatColor.translateAlternateColorCodes('&', message == null ? "" : message);
    }

    private static Component toComponent(String legacyAmpersand) {
        return LEGACY.deserialize(legacyAmpersand == null ? "" : legacyAmpersand);
    }

    public static void sendChatMessage(String message) {
        Bukkit.getOnlinePlayers().forEach(p -> sendChatMessage(p, message));
    }

    public static void sendChatMessage(Player player, String message) {
        if (player != null) {
            player.sendMessage(colorize(message));
        }
    }

    public static void sendActionbar(String message) {
        Bukkit.getOnlinePlayers().forEach(p -> sendActionbar(p, message));
    }

    /**
     * Any Throwable triggers the fallback. It shows the text as a subtitle under an empty title,
     * using 0 ticks in, 40 ticks (two seconds) stay and 10 ticks out.
     */
    public static void sendActionbar(Player player, String message) {
        if (player == null || !player.isOnline()) return;

        try {
            player.sendActionBar(toComponent(message));
        } catch (Throwable t) {
            player.sendTitle("", colorize(message), 0, 40, 10);
        }
    }

    public static void sendTitle(String title, String subtitle) {
        Bukkit.getOnlinePlayers().forEach(p -> sendTitle(p, title, subtitle));
    }

    /**
     * The main path uses 200 ms fade-in, 3 s stay and 500 ms fade-out. The fallback uses 10, 70
     * and 20 ticks, which at 20 ticks per second is 0.5 s, 3.5 s and 1 s.
     */
    public static void sendTitle(Player player, String title, String subtitle) {
        if (player == null || !player.isOnline()) return;

        try {
            Title.Times times = Title.Times.times(
                    Duration.ofMillis(200),
                    Duration.ofSeconds(3),
                    Duration.ofMillis(500)
            );
            player.showTitle(Title.title(toComponent(title), toComponent(subtitle), times));
        } catch (Throwable t) {
            player.sendTitle(colorize(title), colorize(subtitle), 10, 70, 20);
        }
    }
}
