/*
 * Exercises DatabaseManager's cleanup history on SQLite and MariaDB by running real cleanups
 * through TestHost. Each test shuts the server down and loads a new host on the same folder, then
 * compares the reloaded cache with the raw tables read over JDBC. cleanup() feeds in the drops and
 * zombies, and history() formats the cached records through reflection on the plugin's
 * databaseManager field. query() runs SQL on a connection and then closes it.
 */
package br.com.bravotia.p_limpeza.database;

import br.com.bravotia.p_limpeza.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorageTest {

    @Test
    void sqliteKeepsTheNewestThreeAcrossARestart(@TempDir Path root) throws Exception {
        TestHost host = new TestHost(root);
        host.load();
        // The first record holds 1 item and 0 entities; the second holds 2 items and 1 zombie.
        cleanup(host, Map.of(Material.STONE, 1), 0);
        cleanup(host, Map.of(Material.DIRT, 2), 1);
        host.server.shutdown();

        // A new host on the same root stands for a restart, so the history below must be read back
        // from the database file.
        host = new TestHost(root);
        host.load();
        assertEquals(List.of("2/1{DIRT=2}", "1/0{STONE=1}"), history(host));
        cleanup(host, Map.of(Material.STONE, 3), 0);
        cleanup(host, Map.of(Material.STONE, 4), 0);
        host.server.shutdown();

        // After four cleanups only the records of 2, 3 and 4 items remain, so the oldest was
        // pruned to keep three. The second query counts item rows whose record is gone and must
        // give 0, so pruning removes a record's items too. Both results are concatenated in order.
        assertEquals(List.of("2", "3", "4", "0"), query(sqlite(host),
                "SELECT items_removed FROM cleanup_history ORDER BY id",
                "SELECT COUNT(*) FROM cleanup_items WHERE cleanup_id NOT IN (SELECT id FROM cleanup_history)"));
    }

    @Test
    void oldItemsTableGetsCountAndUnknownTypeFallsBackToSqlite(@TempDir Path root) throws Exception {
        // POSTGRES is not a known storage type, so the plugin is expected to fall back to the
        // SQLite file prepared below.
        TestHost host = new TestHost(root).set("config.yml", Map.of("database.storage-type", "POSTGRES"));
        // The older layout, with no count column and one row per stack, is written before load so
        // the plugin meets it at startup.
        query(sqlite(host),
                "CREATE TABLE cleanup_history (id INTEGER PRIMARY KEY AUTOINCREMENT, \"timestamp\" INTEGER NOT NULL,"
                        + " items_removed INTEGER NOT NULL, entities_removed INTEGER NOT NULL)",
                "CREATE TABLE cleanup_items (id INTEGER PRIMARY KEY AUTOINCREMENT, cleanup_id INTEGER NOT NULL, material TEXT NOT NULL)",
                "INSERT INTO cleanup_history (\"timestamp\", items_removed, entities_removed) VALUES (1, 2, 0)",
                "INSERT INTO cleanup_items (cleanup_id, material) VALUES (1, 'STONE'), (1, 'STONE')");
        host.load();

        // The two STONE rows of record 1 are read back as one entry with a count of 2.
        assertEquals(List.of("2/0{STONE=2}"), history(host));
        cleanup(host, Map.of(Material.DIRT, 5), 0);
        // The table now has a count column, and the new DIRT row stores its 5 there.
        assertEquals(List.of("5"), query(sqlite(host), "SELECT \"count\" FROM cleanup_items WHERE material = 'DIRT'"));
    }

    @Test
    void mariadbSavesAndReadsBackTotalsAndCounts(@TempDir Path root) throws Exception {
        // Needs a MariaDB server on localhost with this database and user; both tables are dropped
        // so the plugin creates them afresh.
        query(mariadb(), "DROP TABLE IF EXISTS cleanup_items", "DROP TABLE IF EXISTS cleanup_history");
        TestHost host = new TestHost(root).set("config.yml", Map.of("database.storage-type", "MARIADB",
                "database.data.host", "localhost", "database.data.port", 3306, "database.data.database", "p_limpeza_test",
                "database.data.username", "p_limpeza", "database.data.password", "p_limpeza"));
        host.load();
        cleanup(host, Map.of(Material.STONE, 3, Material.DIRT, 2), 1);
        host.server.shutdown();

        host = new TestHost(root);
        host.load();
        assertEquals(List.of("5/1{STONE=3, DIRT=2}"), history(host));
        // One record of 5 items, then the counts ordered by material: DIRT 2, STONE 3.
        assertEquals(List.of("5", "2", "3"), query(mariadb(), "SELECT items_removed FROM cleanup_history",
                "SELECT `count` FROM cleanup_items ORDER BY material"));
        host.server.shutdown();
    }

    /** Drops the stacks and spawns the zombies, forces a cleanup and waits until its record is the newest. */
    private static void cleanup(TestHost host, Map<Material, Integer> stacks, int zombies) throws Exception {
        World world = host.server.getWorlds().get(0);
        stacks.forEach((material, amount) -> world.dropItem(new Location(world, 5, 64, 5), new ItemStack(material, amount)));
        for (int i = 0; i < zombies; i++) {
            world.spawnEntity(new Location(world, 6, 64, 6), EntityType.ZOMBIE);
        }
        host.forceCleanup();
        // Records are ordered by their millisecond timestamp.
        Thread.sleep(5);
    }

    /** Newest first, as "items/entities{material=count}". */
    private static List<String> history(TestHost host) {
        try {
            DatabaseManager databaseManager = TestHost.field(host.plugin, "databaseManager");
            return databaseManager.getCachedHistory().stream()
                    .map(entry -> entry.itemsRemoved() + "/" + entry.entitiesRemoved() + entry.removedItems())
                    .toList();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Connection sqlite(TestHost host) throws Exception {
        // The folder may not exist yet when this runs before load, and the driver needs it to
        // create database.db.
        host.dataFolder().mkdirs();
        return DriverManager.getConnection("jdbc:sqlite:" + host.dataFolder().toPath().resolve("database.db"));
    }

    private static Connection mariadb() throws Exception {
        return DriverManager.getConnection("jdbc:mysql://localhost:3306/p_limpeza_test", "p_limpeza", "p_limpeza");
    }

    /** Runs each statement on the connection, then closes it; the first column of every row read is returned. */
    private static List<String> query(Connection connection, String... statements) throws Exception {
        List<String> rows = new ArrayList<>();
        // The connection named in the resource list is closed together with the statement, even
        // when a statement fails.
        try (connection; Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                // execute returns true only for statements that produce a result set, so DDL and
                // inserts add no rows.
                if (statement.execute(sql)) {
                    try (ResultSet resultSet = statement.getResultSet()) {
                        while (resultSet.next()) rows.add(resultSet.getString(1));
                    }
                }
            }
        }
        return rows;
    }
}
