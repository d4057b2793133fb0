/*
 * Drives /lixeiro as a player, a player without permission and the console. Replies are checked
 * against the messages.yml and menu.yml in the data folder, so the expectations follow whatever
 * those files hold. Covers the bare command, forcar, reload of all three files with a local
 * webhook receiver, historico, an unknown argument and tab completion.
 */
package br.com.bravotia.p_limpeza.commands;

import br.com.bravotia.p_limpeza.P_limpeza;
import br.com.bravotia.p_limpeza.TestHost;
import br.com.bravotia.p_limpeza.utils.MessageUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LixeiroCommandTest {

    @Test
    void bareCommandGivesPlayerSoundTimeTotalsAndMenuAndConsoleItsMessage(@TempDir Path root) throws Exception {
        TestHost host = new TestHost(root);
        P_limpeza plugin = host.load();
        World world = host.server.getWorlds().get(0);
        Item stone = world.dropItem(new Location(world, 5, 64, 5), new ItemStack(Material.STONE, 3));
        world.spawnEntity(new Location(world, 6, 64, 6), EntityType.ZOMBIE);
        ConsoleCommandSender console = host.server.getConsoleSender();
        // This forced sweep sets the totals that the bare command reports later: three stone and
        // one zombie.
        host.server.dispatchCommand(console, "lixeiro forcar");
        host.tickUntil(() -> !stone.isValid());
        // The countdown restarts at 130 when the sweep ends; five seconds later 125 are left.
        host.ticks(100);
        Player player = host.server.addPlayer("Ana", false);
        Player denied = host.server.addPlayer("Bia", false);
        // Bia has p_limpeza.use denied through an attachment, and that must block the reply, the
        // menu and the sound.
        denied.addAttachment(plugin, "p_limpeza.use", false);

        host.server.dispatchCommand(player, "lixeiro");
        host.server.dispatchCommand(denied, "lixeiro");
        host.server.dispatchCommand(console, "lixeiro");

        String sound = YamlConfiguration.loadConfiguration(new File(host.dataFolder(), "config.yml")).getString("sounds.command.sound");
        assertEquals(List.of(sound), player.sounds());
        // {time} is filled as minutes and seconds, so 125 seconds read "2m 5s". The items and
        // entities come from the last sweep.
        String next = chat(host, "next").replace("{time}", "2m 5s").replace("{items_total}", "3")
                .replace("{entities_total}", "1").replace("<nl>", "\n");
        assertEquals(List.of(next), player.messages());
        assertEquals(menuTitle(host), player.getOpenInventory().getTitle());
        assertEquals(List.of(chat(host, "permission")), denied.messages());
        assertNull(denied.getOpenInventory());
        assertEquals(List.of(), denied.sounds());
        // Only the console's last line is compared, since the console also ran forcar earlier.
        assertEquals(chat(host, "console"), last(console.messages()));
    }

    @Test
    void forcarNeedsItsPermissionAndStartsACleanup(@TempDir Path root) throws Exception {
        TestHost host = new TestHost(root);
        host.load();
        World world = host.server.getWorlds().get(0);
        Item stone = world.dropItem(new Location(world, 5, 64, 5), new ItemStack(Material.STONE, 3));
        Player member = host.server.addPlayer("Ana", false);
        // Caio is added with true and, unlike Ana, may run forcar.
        Player admin = host.server.addPlayer("Caio", true);

        host.server.dispatchCommand(member, "lixeiro forcar");
        // Five ticks give a wrongly started cleanup time to remove the stone.
        host.ticks(5);
        assertEquals(List.of(chat(host, "permission")), member.messages());
        assertEquals(true, stone.isValid());

        host.server.dispatchCommand(admin, "lixeiro forcar");
        assertEquals(List.of(chat(host, "force")), admin.messages());
        host.ticks(5);
        assertEquals(false, stone.isValid());
    }

    @Test
    void reloadNeedsItsPermissionAndReadsTheThreeFilesAgain(@TempDir Path root) throws Exception {
        List<String> posts = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port. The receiver records each request path and
        // answers 204 with no body (length -1).
        HttpServer webhook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        webhook.createContext("/", exchange -> {
            posts.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        webhook.start();
        TestHost host = new TestHost(root);
        host.load();
        World world = host.server.getWorlds().get(0);
        Player player = host.server.addPlayer("Ana", false);
        ConsoleCommandSender console = host.server.getConsoleSender();
        // One second passes first, so the later "1m 5s" shows that reload restarts the countdown
        // at the new 65 seconds rather than keeping the old count.
        host.ticks(20);
        // All three files are edited on disk before the reload that must pick them up.
        host.set("config.yml", Map.of("general.time", 65, "chunk-limiter.enabled", true, "chunk-limiter.whitelist", List.of("ZOMBIE:1"),
                "discord.webhook.enabled", true, "discord.webhook.url", "http://127.0.0.1:" + webhook.getAddress().getPort() + "/novo"));
        host.set("menu.yml", Map.of("main.name", "&1Lixo novo"));
        host.set("messages.yml", Map.of("chat.reload", "&bRecarregado!", "chat.next", "&e{time}"));

        host.server.dispatchCommand(player, "lixeiro reload");
        assertEquals(chat(host, "permission"), last(player.messages()));

        host.server.dispatchCommand(console, "lixeiro reload");
        assertEquals(MessageUtils.colorize("&bRecarregado!"), last(console.messages()));
        host.server.dispatchCommand(player, "lixeiro");
        assertEquals(MessageUtils.colorize("&e1m 5s"), last(player.messages()));
        assertEquals(MessageUtils.colorize("&1Lixo novo"), player.getOpenInventory().getTitle());

        world.spawnEntity(new Location(world, 1, 64, 1), EntityType.ZOMBIE);
        // With the new limit ZOMBIE:1, the first zombie in chunk 0 fits and the second is refused
        // at once.
        assertEquals(false, world.spawnEntity(new Location(world, 2, 64, 1), EntityType.ZOMBIE).isValid());
        host.forceCleanup();
        // The forced cleanup must post exactly once to the new webhook, at path /novo.
        host.tickUntil(() -> posts.equals(List.of("/novo")));
        webhook.stop(0);
    }

    @Test
    void historicoOtherArgumentsAndTabCompletion(@TempDir Path root) throws Exception {
        TestHost host = new TestHost(root);
        P_limpeza plugin = host.load();
        Player player = host.server.addPlayer("Ana", false);
        Player denied = host.server.addPlayer("Bia", false);
        denied.addAttachment(plugin, "p_limpeza.use.history", false);
        ConsoleCommandSender console = host.server.getConsoleSender();

        // historico opens a menu with the same title as the bare command, but it sends no chat
        // message and plays no sound.
        host.server.dispatchCommand(player, "lixeiro historico");
        assertEquals(menuTitle(host), player.getOpenInventory().getTitle());
        assertEquals(List.of(), player.messages());
        assertEquals(List.of(), player.sounds());
        host.server.dispatchCommand(denied, "lixeiro historico");
        assertEquals(List.of(chat(host, "permission")), denied.messages());
        assertNull(denied.getOpenInventory());
        host.server.dispatchCommand(console, "lixeiro historico");
        assertEquals(chat(host, "console"), last(console.messages()));

        host.server.dispatchCommand(player, "lixeiro limpar");
        // An unknown argument such as limpar gets the syntax reply, which lists the three
        // subcommands.
        assertEquals(chat(host, "syntax").replace("{command}", "lixeiro").replace("{syntax}", "[forcar|reload|historico]"),
                last(player.messages()));

        // Completion matches the typed prefix regardless of case and lists all three subcommands
        // in this order for an empty argument. It offers nothing after a full subcommand.
        assertEquals(List.of("reload"), host.server.tabComplete(player, "lixeiro RE"));
        assertEquals(List.of("forcar", "reload", "historico"), host.server.tabComplete(player, "lixeiro "));
        assertEquals(List.of(), host.server.tabComplete(player, "lixeiro forcar "));
    }

    /** The reply as the plug-in's own messages.yml in its data folder writes it. */
    private static String chat(TestHost host, String key) {
        // The file is read from disk again on each call, so the expected text follows any edits
        // made through TestHost.set.
        return MessageUtils.colorize(YamlConfiguration.loadConfiguration(new File(host.dataFolder(), "messages.yml")).getString("chat." + key));
    }

    private static String menuTitle(TestHost host) {
        return MessageUtils.colorize(YamlConfiguration.loadConfiguration(new File(host.dataFolder(), "menu.yml")).getString("main.name"));
    }

    private static String last(List<String> messages) {
        // Throws IndexOutOfBoundsException on an empty list, which fails the test at that point.
        return messages.get(messages.size() - 1);
    }
}
