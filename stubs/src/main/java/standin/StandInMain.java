// The example of stubs/: runs the Paper stand-in as a server in a working folder with the plug-in jar it is given,
// ticking 20 times a second and reading console lines. It is not Paper.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Formatter;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Usage: StandInMain plugin.jar [working folder, default run]. Besides console commands (such as "lixeiro forcar"),
 * it reads: stop; summon TYPE x y z; drop MATERIAL amount x y z; join name; as name command line; click name slot.
 * What a joined player receives is printed.
 */
public final class StandInMain {
    private static final Map<Player, int[]> seen = new HashMap<>();
    private static final Map<Player, InventoryView> views = new HashMap<>();

    private StandInMain() {
    }

    public static void main(String[] args) throws Exception {
        // Resetting the log manager removes the default handlers, so each record is printed once,
        // by the handler below, on standard output.
        LogManager.getLogManager().reset();
        StreamHandler handler = new StreamHandler(System.out, new Formatter() {
            @Override
            public String format(LogRecord record) {
                String thrown = record.getThrown() == null ? "" : " " + record.getThrown();
                return "[" + record.getLevel() + "] [" + record.getLoggerName() + "] " + record.getMessage() + thrown + System.lineSeparator();
            }
        }) {
            // StreamHandler buffers, so each record is flushed at once; without this, log lines
            // could lag behind the println output or never appear.
            @Override
            public synchronized void publish(LogRecord record) {
                super.publish(record);
                flush();
            }
        };
        Logger.getLogger("").addHandler(handler);

        File folder = new File(args.length > 1 ? args[1] : "run");
        folder.mkdirs();
        Server server = new Server(folder);
        server.loadPlugin(new File(args[0]));
        server.getLogger().info("Pronto. Comandos: stop, summon, drop, join, as, click, ou um comando do console.");

        // A separate thread reads standard input into a queue, so a blocking readLine never stalls
        // the tick loop. When input ends or fails, "stop" is queued so the server still shuts
        // down.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add("stop");
        });
        // Daemon, so a reader still blocked on input does not keep the JVM alive after main
        // returns.
        reader.setDaemon(true);
        reader.start();

        // Each pass handles every queued line, runs one server tick, prints what players received,
        // then sleeps for the rest of 50 ms. Example: 12 ms of work gives a 38 ms sleep; 70 ms
        // gives 0, and late ticks are never made up.
        while (true) {
            long start = System.currentTimeMillis();
            for (String line; (line = lines.poll()) != null; ) {
                if (line.isBlank()) continue;
                // Pending output is printed before shutdown, and the return leaves any lines
                // queued after "stop" unhandled.
                if (line.trim().equals("stop")) {
                    printReceived(server);
                    server.shutdown();
                    return;
                }
                // A bad line, such as an unknown enum name, a non-number or too few words, only
                // logs a warning and the loop goes on.
                try {
                    handle(server, line.trim());
                } catch (Exception e) {
                    server.getLogger().warning("Linha inválida '" + line + "': " + e);
                }
            }
            server.tick();
            printReceived(server);
            Thread.sleep(Math.max(0, 50 - (System.currentTimeMillis() - start)));
        }
    }

    private static void handle(Server server, String line) {
        // The line is already trimmed, so parts[0] is the first word and runs of spaces count as
        // one separator.
        String[] parts = line.split(" +");
        World world = server.getWorlds().get(0);
        switch (parts[0]) {
            // Names are upper-cased for valueOf, so "zombie" works. For summon the coordinates
            // start at parts[2]; for drop parts[2] is the amount, so they start at parts[3].
            case "summon" -> world.spawnEntity(location(world, parts, 2), EntityType.valueOf(parts[1].toUpperCase()));
            case "drop" -> world.dropItem(location(world, parts, 3), new ItemStack(Material.valueOf(parts[1].toUpperCase()), Integer.parseInt(parts[2])));
            // Each joined player starts with zeroed counters for chat, action bar and title, so
            // everything they receive is printed once.
            case "join" -> seen.put(server.addPlayer(parts[1], true), new int[3]);
            // The split limit of 3 keeps the rest of the line intact: "as Ana lixeiro forcar" runs
            // "lixeiro forcar" as Ana.
            case "as" -> server.dispatchCommand(player(parts[1]), line.split(" +", 3)[2]);
            case "click" -> player(parts[1]).click(Integer.parseInt(parts[2]));
            default -> server.dispatchCommand(server.getConsoleSender(), line);
        }
    }

    private static Location location(World world, String[] parts, int from) {
        return new Location(world, Double.parseDouble(parts[from]), Double.parseDouble(parts[from + 1]), Double.parseDouble(parts[from + 2]));
    }

    /**
     * Only players added with "join" are found. An unknown name throws NoSuchElementException,
     * which main reports as an invalid line.
     */
    private static Player player(String name) {
        return seen.keySet().stream().filter(player -> player.getName().equals(name)).findFirst().orElseThrow();
    }

    private static void printReceived(Server server) {
        for (Map.Entry<Player, int[]> entry : seen.entrySet()) {
            Player player = entry.getKey();
            int[] counts = entry.getValue();
            counts[0] = print(player, "chat", player.messages(), counts[0]);
            counts[1] = print(player, "action bar", player.actionBars(), counts[1]);
            counts[2] = print(player, "title", player.titles(), counts[2]);
            InventoryView view = player.getOpenInventory();
            // put returns the previously stored view, so a menu is printed the first time a view
            // appears and whenever the open view is a different object. A null view leaves the old
            // entry in place.
            if (view != null && views.put(player, view) != view) {
                Inventory inventory = view.getTopInventory();
                System.out.println("<" + player.getName() + " menu> " + view.getTitle() + " (" + inventory.getSize() + ")");
                for (int slot = 0; slot < inventory.getSize(); slot++) {
                    ItemStack item = inventory.getItem(slot);
                    if (item == null) continue;
                    // Items without meta print an empty name and no lore.
                    String name = item.getItemMeta() == null ? "" : item.getItemMeta().getDisplayName();
                    List<String> lore = item.getItemMeta() == null ? null : item.getItemMeta().getLore();
                    System.out.println("  " + slot + ": " + item.getType() + " x" + item.getAmount() + " " + name + (lore == null ? "" : " " + lore));
                }
            }
        }
    }

    /**
     * Prints the messages from index from onward and returns the new size, to be stored as the
     * next start. Example: from 2 with 5 messages prints 2, 3 and 4 and returns 5. Newlines become
     * " | " so each message stays on one line.
     */
    private static int print(Player player, String kind, List<String> received, int from) {
        for (int i = from; i < received.size(); i++) {
            System.out.println("<" + player.getName() + " " + kind + "> " + received.get(i).replace("\n", " | "));
        }
        return received.size();
    }
}
