/*
 * Runs the plugin's main command and its tab completion. With no arguments a player hears a sound,
 * gets a chat line with the time until the next cleanup and the last removal counts, and sees the
 * main menu; the console gets its own message. "forcar" forces a cleanup, "reload" reloads the
 * configuration and then tells the plugin, and "historico" opens the same main menu, each behind
 * its own permission on top of p_limpeza.use. Replies come from the messages configuration with &
 * color codes translated.
 */
package br.com.bravotia.p_limpeza.commands;

import br.com.bravotia.p_limpeza.P_limpeza;
import br.com.bravotia.p_limpeza.cleanup.CleanupTask;
import br.com.bravotia.p_limpeza.config.ConfigManager;
import br.com.bravotia.p_limpeza.menu.MenuManager;
import br.com.bravotia.p_limpeza.utils.MessageUtils;
import br.com.bravotia.p_limpeza.utils.SoundUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class LixeiroCommand implements CommandExecutor, TabCompleter {

    private final P_limpeza plugin;
    private final ConfigManager configManager;
    private final CleanupTask cleanupTask;
    private final SoundUtils soundUtils;
    private final MenuManager menuManager;

    public LixeiroCommand(P_limpeza plugin,
                          ConfigManager configManager,
                          CleanupTask cleanupTask,
                          MenuManager menuManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.cleanupTask = cleanupTask;
        // Each command instance builds its own SoundUtils from the plugin.
        this.soundUtils = new SoundUtils(plugin);
        this.menuManager = menuManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Verifica permissão geral
        if (!sender.hasPermission("p_limpeza.use")) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&',
                configManager.getMessagesConfig().getString("chat.permission")));
            // Every branch returns true, so Bukkit never shows the plugin.yml usage text.
            return true;
        }

        // The player branch plays the sound, sends the summary and opens the menu, in that order.
        if (args.length == 0) {
            if (sender instanceof Player player) {
                // Toca o som usando SoundUtils
                soundUtils.playSound(
                    player,
                    configManager.getSoundCommand(),
                    configManager.getSoundVolume("command"),
                    configManager.getSoundPitch("command"),
                    0
                );

                // Envia mensagem de chat com informações atualizadas
                String nextMessage = configManager.getMessagesConfig().getString("chat.next")
                        .replace("{time}", formatTime(cleanupTask.getTimeLeft()))
                        .replace("{items_total}", String.valueOf(cleanupTask.getLastItemsRemoved()))
                        .replace("{entities_total}", String.valueOf(cleanupTask.getLastEntitiesRemoved()))
                        .replace("<nl>", "\n");
                // Example: 125 seconds left turns {time} into "2m 5s", and each <nl> becomes a
                // line break.
                MessageUtils.sendChatMessage(player, nextMessage);

                // Abre o menu do jogador
                menuManager.openMainMenu(player);
            } else {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&',
                    configManager.getMessagesConfig().getString("chat.console")));
            }
            return true;
        }

        // Subcommands match without case, so "FORCAR" also works.
        if (args[0].equalsIgnoreCase("forcar")) {
            if (!sender.hasPermission("p_limpeza.admin.force")) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&',
                    configManager.getMessagesConfig().getString("chat.permission")));
                return true;
            }

            cleanupTask.forceCleanup();
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&',
                configManager.getMessagesConfig().getString("chat.force")));
            return true;
        }

        if (args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("p_limpeza.admin.reload")) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&',
                    configManager.getMessagesConfig().getString("chat.permission")));
                return true;
            }

            // The configuration is reloaded before onConfigReloaded so that components rebuilt
            // there read the new values.
            configManager.reloadConfig();
            plugin.onConfigReloaded();
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&',
                configManager.getMessagesConfig().getString("chat.reload")));
            return true;
        }

        // Unlike the bare command, this opens the menu with no sound or chat summary.
        if (args[0].equalsIgnoreCase("historico")) {
            if (!sender.hasPermission("p_limpeza.use.history")) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&',
                    configManager.getMessagesConfig().getString("chat.permission")));
                return true;
            }
            if (sender instanceof Player player) {
                menuManager.openMainMenu(player);
                return true;
            }
            // Mensagem para console
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&',
                configManager.getMessagesConfig().getString("chat.console")));
            return true;
        }

        // Unknown subcommands get the syntax message, with {command} set to the label or alias
        // actually typed.
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&',
            configManager.getMessagesConfig().getString("chat.syntax")
                .replace("{command}", label)
                .replace("{syntax}", "[forcar|reload|historico]")));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        // Only the first argument is completed, by case-insensitive prefix: "re" gives "reload",
        // and an empty argument gives all three; later arguments get an empty list.
        if (args.length == 1) {
            completions.add("forcar");
            completions.add("reload");
            completions.add("historico");
            return completions.stream()
                .filter(option -> option.toLowerCase().startsWith(args[0].toLowerCase()))
                .collect(Collectors.toList());
        }

        return completions;
    }

    /**
     * Splits seconds into minutes and remainder, e.g. 125 → "2m 5s" and 59 → "0m 59s".
     */
    private String formatTime(int seconds) {
        int minutes = seconds / 60;
        int secs = seconds % 60;
        return String.format("%dm %ds", minutes, secs);
    }
}
