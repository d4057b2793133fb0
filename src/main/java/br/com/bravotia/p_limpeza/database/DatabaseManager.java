/*
 * Stores a record of each cleanup run in a SQL database (SQLite, or a MySQL/MariaDB pool via
 * Hikari) and keeps the newest few runs in an in-memory cache for fast reads. initialize picks the
 * connection provider, creates both tables, checks for the per-material count column and fills the
 * cache, in that order, because later steps depend on earlier ones. saveCleanupRecord trims the
 * oldest run, inserts the new run and its material counts, then pushes the entry onto the cache.
 * Cache readers take historyLock, so refreshes from the async scheduler and reads from other
 * threads do not see a half-built deque. The cache holds entries newest first.
 */
package br.com.bravotia.p_limpeza.database;

import br.com.bravotia.p_limpeza.P_limpeza;
import br.com.bravotia.p_limpeza.config.ConfigManager;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Material;

public class DatabaseManager {

    /**
     * Caps three things together: the cache size, the row count trimHistoryIfNeeded keeps in
     * cleanup_history, and the LIMIT used when the cache is refilled.
     */
    private static final int HISTORY_LIMIT = 3;

    private final P_limpeza plugin;
    private final ConfigManager configManager;
    /**
     * Guards every read and write of historyCache, since refreshHistoryCacheSync may run on a
     * scheduler thread while commands read the cache.
     */
    private final Object historyLock = new Object();

    /**
     * Only one of the two handlers is set by initialize, and isSQLite and isMySQLFamily tell the
     * dialect by which one is non-null.
     */
    private SQLiteHandler sqliteHandler;
    private HikariHandler hikariHandler;

    /**
     * Volatile because ensureCountColumn writes it during initialize, while inserts and loads,
     * possibly on async threads, read it to choose their SQL.
     */
    private volatile boolean hasCountColumn;
    /**
     * Kept newest first: pushHistoryCache adds at the front, and the refresh query orders by
     * timestamp DESC.
     */
    private final Deque<CleanupHistoryEntry> historyCache = new ArrayDeque<>();

    public DatabaseManager(P_limpeza plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
    }

    /**
     * Any exception is logged rather than thrown, so a failed start can leave both handlers null.
     * Every later openConnection call then throws SQLException, which each caller logs.
     */
    public void initialize() {
        String storageType = configManager.getStorageType();

        try {
            // Matching is case-insensitive, so "mysql" and "Hikari" both select the pooled
            // handler. Unknown values fall back to SQLite.
            switch (storageType.toUpperCase()) {
                case "SQLITE" -> sqliteHandler = new SQLiteHandler(plugin);
                case "MYSQL", "MARIADB", "HIKARI" -> {
                    hikariHandler = new HikariHandler(configManager);
                    hikariHandler.initialize();
                }
                default -> {
                    plugin.getLogger().warning("Tipo de armazenamento inválido: " + storageType + ". Usando SQLite como padrão.");
                    sqliteHandler = new SQLiteHandler(plugin);
                }
            }

            // createTables must run before ensureCountColumn, which inspects cleanup_items.
            // ensureCountColumn must run before the refresh, because loadRemovedItems picks its
            // query from hasCountColumn.
            createTables();
            ensureCountColumn();
            refreshHistoryCacheSync();

            // Tests the configured string, so an invalid type that fell back to SQLite does not
            // print this notice.
            if ("SQLITE".equalsIgnoreCase(storageType)) {
                plugin.getLogger().warning("[P_Limpeza] SQLite continua suportado, mas MySQL/MariaDB com Hikari é mais indicado para servidor grande.");
            }
        } catch (Exception e) {
            plugin.getLogger().severe("Erro ao inicializar o banco de dados (" + storageType + "): " + e.getMessage());
        }
    }

    /**
     * Refills the cache from the database after a reload, either on a Bukkit async task or on the
     * calling thread, as the config chooses.
     */
    public void onConfigReloaded() {
        if (configManager.isAsyncHistoryCacheEnabled()) {
            refreshHistoryCacheAsync();
        } else {
            refreshHistoryCacheSync();
        }
    }

    /**
     * Hikari is checked first. Each caller closes the returned connection through
     * try-with-resources, returning it to the pool or closing the SQLite connection.
     */
    private Connection openConnection() throws SQLException {
        if (hikariHandler != null) {
            return hikariHandler.getConnection();
        }
        if (sqliteHandler != null) {
            return sqliteHandler.connect();
        }
        throw new SQLException("Nenhum provedor de conexão foi inicializado.");
    }

    private boolean isSQLite() {
        return sqliteHandler != null;
    }

    private boolean isMySQLFamily() {
        return hikariHandler != null;
    }

    /**
     * Quotes identifiers such as timestamp and count in each dialect's style, e.g.
     * quoteColumn("count") gives `count` for MySQL and "count" for SQLite.
     */
    private String quoteColumn(String column) {
        // Needed because timestamp and count are written as quoted identifiers in every statement
        // that touches those columns.
        return isMySQLFamily() ? "`" + column + "`" : "\"" + column + "\"";
    }
    /**
     * Builds dialect-specific DDL. For example, the id column becomes INTEGER PRIMARY KEY
     * AUTOINCREMENT on SQLite and INT PRIMARY KEY AUTO_INCREMENT otherwise, with VARCHAR(64) for
     * material names outside SQLite.
     */
    private void createTables() throws SQLException {
        String idCol = isSQLite()
                ? "INTEGER PRIMARY KEY AUTOINCREMENT"
                : "INT PRIMARY KEY AUTO_INCREMENT";
        String tsType = isSQLite() ? "INTEGER" : "BIGINT";
        String intType = isSQLite() ? "INTEGER" : "INT";
        String materialType = isSQLite() ? "TEXT" : "VARCHAR(64)";

        String sqlHistory = "CREATE TABLE IF NOT EXISTS cleanup_history (" +
                "id " + idCol + "," +
                quoteColumn("timestamp") + " " + tsType + " NOT NULL," +
                "items_removed " + intType + " NOT NULL," +
                "entities_removed " + intType + " NOT NULL" +
                ")";

        String sqlItems = "CREATE TABLE IF NOT EXISTS cleanup_items (" +
                "id " + idCol + "," +
                "cleanup_id " + intType + " NOT NULL," +
                "material " + materialType + " NOT NULL," +
                quoteColumn("count") + " " + intType + " NOT NULL DEFAULT 1," +
                "FOREIGN KEY (cleanup_id) REFERENCES cleanup_history(id)" +
                ")";

        try (Connection connection = openConnection();
             PreparedStatement historyStatement = connection.prepareStatement(sqlHistory);
             PreparedStatement itemsStatement = connection.prepareStatement(sqlItems)) {
            // cleanup_history is created first because cleanup_items declares a foreign key to it.
            historyStatement.executeUpdate();
            itemsStatement.executeUpdate();
        }
    }

    /**
     * A table created by createTables already has count. The ALTER path covers a cleanup_items
     * table that exists without it, since CREATE TABLE IF NOT EXISTS leaves such a table
     * unchanged.
     */
    private void ensureCountColumn() throws SQLException {
        try (Connection connection = openConnection()) {
            hasCountColumn = hasColumn(connection, "cleanup_items", "count");
            if (hasCountColumn) {
                return;
            }

            String alter = "ALTER TABLE cleanup_items ADD COLUMN " + quoteColumn("count") + " " +
                    (isSQLite() ? "INTEGER" : "INT") + " NOT NULL DEFAULT 1";

            try (PreparedStatement statement = connection.prepareStatement(alter)) {
                statement.executeUpdate();
                hasCountColumn = true;
                plugin.getLogger().info("[P_Limpeza] Coluna 'count' adicionada em cleanup_items.");
            } catch (SQLException ignored) {
                hasCountColumn = hasColumn(connection, "cleanup_items", "count");
            }
        }
    }

    private boolean hasColumn(Connection connection, String table, String column) throws SQLException {
        if (isSQLite()) {
            try (PreparedStatement statement = connection.prepareStatement("PRAGMA table_info(" + table + ")");
                 ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    String name = resultSet.getString("name");
                    if (name != null && name.equalsIgnoreCase(column)) {
                        return true;
                    }
                }
            }
            return false;
        }

        if (isMySQLFamily()) {
            String schema = currentSchema(connection);
            String sql = "SELECT COUNT(*) FROM information_schema.COLUMNS WHERE TABLE_NAME = ? AND COLUMN_NAME = ?";
            // Without a schema filter, a same-named table in another database on the server could
            // make the count positive.
            if (schema != null && !schema.isBlank()) {
                sql += " AND TABLE_SCHEMA = ?";
            }

            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, table);
                statement.setString(2, column);
                if (schema != null && !schema.isBlank()) {
                    statement.setString(3, schema);
                }

                try (ResultSet resultSet = statement.executeQuery()) {
                    return resultSet.next() && resultSet.getInt(1) > 0;
                }
            }
        }

        DatabaseMetaData metadata = connection.getMetaData();
        try (ResultSet resultSet = metadata.getColumns(connection.getCatalog(), null, table, column)) {
            return resultSet.next();
        }
    }

    /**
     * Prefers the connection's current catalog and falls back to the configured database name. It
     * returns null when both are blank, so hasColumn then omits the TABLE_SCHEMA filter.
     */
    private String currentSchema(Connection connection) {
        try {
            String catalog = connection.getCatalog();
            if (catalog != null && !catalog.isBlank()) {
                return catalog;
            }
        } catch (SQLException ignored) {
        }

        String configured = configManager.getDatabaseName();
        return configured == null || configured.isBlank() ? null : configured;
    }

    /**
     * Returns null when the insert yields no id or any SQL step fails, and the cache is then left
     * unchanged. The statements run on one connection with no explicit transaction, so a failure
     * after the history insert can leave a history row that has no item rows.
     */
    public CleanupHistoryEntry saveCleanupRecord(int itemsRemoved, int entitiesRemoved, Map<Material, Integer> counts) {
        Map<Material, Integer> sanitizedCounts = sanitizeCounts(counts);
        long timestamp = System.currentTimeMillis();

        try (Connection connection = openConnection()) {
            // Trimming happens before the insert, so with a limit of 3 and 3 stored runs, one is
            // deleted and the new one brings the total back to 3.
            trimHistoryIfNeeded(connection);

            long cleanupId = insertCleanupHistory(connection, timestamp, itemsRemoved, entitiesRemoved);
            if (cleanupId <= 0) {
                return null;
            }

            insertRemovedItems(connection, cleanupId, sanitizedCounts);

            CleanupHistoryEntry entry = new CleanupHistoryEntry(
                    cleanupId,
                    timestamp,
                    itemsRemoved,
                    entitiesRemoved,
                    sanitizedCounts
            );

            pushHistoryCache(entry);
            return entry;
        } catch (SQLException e) {
            plugin.getLogger().severe("Erro ao registrar limpeza no banco: " + e.getMessage());
            return null;
        }
    }

    // Removes the oldest cleanup (and its items) once the history limit is reached.
    private void trimHistoryIfNeeded(Connection connection) throws SQLException {
        // Stays 0 if COUNT(*) returns no row, which skips trimming.
        int total = 0;
        try (PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM cleanup_history");
             ResultSet resultSet = statement.executeQuery()) {
            if (resultSet.next()) {
                total = resultSet.getInt(1);
            }
        }

        // Removes at most one run per call. A table holding 5 rows, for example, keeps growing by
        // zero net rows per save rather than shrinking to 3 at once.
        if (total < HISTORY_LIMIT) {
            return;
        }

        long oldestId = -1L;
        try (PreparedStatement statement = connection.prepareStatement("SELECT id FROM cleanup_history ORDER BY " + quoteColumn("timestamp") + " ASC LIMIT 1");
             ResultSet resultSet = statement.executeQuery()) {
            if (resultSet.next()) {
                oldestId = resultSet.getLong("id");
            }
        }

        if (oldestId <= 0L) {
            return;
        }

        // Items are deleted before their parent row so the foreign key from cleanup_items is never
        // left pointing at a missing id.
        try (PreparedStatement deleteItems = connection.prepareStatement("DELETE FROM cleanup_items WHERE cleanup_id = ?");
             PreparedStatement deleteHistory = connection.prepareStatement("DELETE FROM cleanup_history WHERE id = ?")) {
            deleteItems.setLong(1, oldestId);
            deleteItems.executeUpdate();
            deleteHistory.setLong(1, oldestId);
            deleteHistory.executeUpdate();
        }
    }

    /**
     * Returns the generated id, or -1 when none can be read, which makes saveCleanupRecord return
     * null.
     */
    private long insertCleanupHistory(Connection connection, long timestamp, int itemsRemoved, int entitiesRemoved) throws SQLException {
        String sql = "INSERT INTO cleanup_history (" + quoteColumn("timestamp") + ", items_removed, entities_removed) VALUES (?, ?, ?)";

        try (PreparedStatement statement = connection.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS)) {
            statement.setLong(1, timestamp);
            statement.setInt(2, itemsRemoved);
            statement.setInt(3, entitiesRemoved);
            statement.executeUpdate();

            try (ResultSet generatedKeys = statement.getGeneratedKeys()) {
                if (generatedKeys != null && generatedKeys.next()) {
                    return generatedKeys.getLong(1);
                }
            }
        }

        // On SQLite, if the driver gives no generated keys, last_insert_rowid() on the same
        // connection still returns the id just inserted.
        if (isSQLite()) {
            try (PreparedStatement statement = connection.prepareStatement("SELECT last_insert_rowid()");
                 ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    return resultSet.getLong(1);
                }
            }
        }

        return -1L;
    }

    private void insertRemovedItems(Connection connection, long cleanupId, Map<Material, Integer> counts) throws SQLException {
        // An empty map writes no item rows, so the entry later loads with no materials.
        if (counts.isEmpty() || cleanupId <= 0L) {
            return;
        }

        // With the count column, each material is one row. For example, {DIRT: 5, STONE: 2}
        // becomes two batched rows.
        if (hasCountColumn) {
            String sql = "INSERT INTO cleanup_items (cleanup_id, material, " + quoteColumn("count") + ") VALUES (?, ?, ?)";
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (Map.Entry<Material, Integer> entry : counts.entrySet()) {
                    statement.setLong(1, cleanupId);
                    statement.setString(2, entry.getKey().name());
                    statement.setInt(3, entry.getValue());
                    statement.addBatch();
                }
                statement.executeBatch();
            }
            return;
        }

        // Without a count column, each removed unit is stored as its own row.
        String sql = "INSERT INTO cleanup_items (cleanup_id, material) VALUES (?, ?)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (Map.Entry<Material, Integer> entry : counts.entrySet()) {
                // {DIRT: 5} here batches five DIRT rows, and loadRemovedItems later counts them
                // back to 5.
                for (int i = 0; i < entry.getValue(); i++) {
                    statement.setLong(1, cleanupId);
                    statement.setString(2, entry.getKey().name());
                    statement.addBatch();
                }
            }
            statement.executeBatch();
        }
    }

    /**
     * Returns an immutable snapshot, so callers can iterate without holding the lock.
     */
    public List<CleanupHistoryEntry> getCachedHistory() {
        synchronized (historyLock) {
            return List.copyOf(historyCache);
        }
    }

    public Optional<CleanupHistoryEntry> getCachedHistoryEntry(long cleanupId) {
        synchronized (historyLock) {
            return historyCache.stream().filter(entry -> entry.id() == cleanupId).findFirst();
        }
    }

    /**
     * Reads straight from the database, unlike the cache getters, and so can find runs the cache
     * no longer holds. It returns null if the id is absent or the query fails.
     */
    public CleanupHistoryEntry loadCleanupEntry(long cleanupId) {
        try (Connection connection = openConnection()) {
            return loadCleanupEntry(connection, cleanupId);
        } catch (SQLException e) {
            plugin.getLogger().warning("Erro ao carregar limpeza " + cleanupId + ": " + e.getMessage());
            return null;
        }
    }

    private CleanupHistoryEntry loadCleanupEntry(Connection connection, long cleanupId) throws SQLException {
        String sql = "SELECT id, " + quoteColumn("timestamp") + ", items_removed, entities_removed FROM cleanup_history WHERE id = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, cleanupId);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return null;
                }

                long id = resultSet.getLong("id");
                // Column 2 is read by index because the timestamp column is selected in quoted
                // form.
                long timestamp = resultSet.getLong(2);
                int itemsRemoved = resultSet.getInt("items_removed");
                int entitiesRemoved = resultSet.getInt("entities_removed");
                Map<Material, Integer> removedItems = loadRemovedItems(connection, id);
                return new CleanupHistoryEntry(id, timestamp, itemsRemoved, entitiesRemoved, removedItems);
            }
        }
    }

    /**
     * Totals rows per material. With the count column, rows DIRT 3 and DIRT 2 sum to 5. Otherwise
     * the rows themselves are counted.
     */
    private Map<Material, Integer> loadRemovedItems(Connection connection, long cleanupId) throws SQLException {
        Map<Material, Integer> items = new EnumMap<>(Material.class);
        String query = hasCountColumn
                ? "SELECT material, SUM(" + quoteColumn("count") + ") AS total FROM cleanup_items WHERE cleanup_id = ? GROUP BY material"
                : "SELECT material, COUNT(*) AS total FROM cleanup_items WHERE cleanup_id = ? GROUP BY material";

        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setLong(1, cleanupId);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    String materialName = resultSet.getString("material");
                    // A total below 1 is raised to 1, matching the floor sanitizeCounts applies on
                    // save.
                    int count = Math.max(1, resultSet.getInt("total"));
                    try {
                        // Names that are not constants of Material are logged and skipped, so the
                        // returned map may hold fewer materials than the table.
                        Material material = Material.valueOf(materialName);
                        items.put(material, count);
                    } catch (IllegalArgumentException ignored) {
                        plugin.getLogger().warning("Material inválido no banco de dados: " + materialName);
                    }
                }
            }
        }

        return items;
    }

    /**
     * Runs the synchronous refresh off the main server thread, and the lock keeps readers
     * consistent while it runs.
     */
    public void refreshHistoryCacheAsync() {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::refreshHistoryCacheSync);
    }

    /**
     * All entries are built outside the lock and swapped in at once. On an SQL error the existing
     * cache is kept as it was.
     */
    public void refreshHistoryCacheSync() {
        try (Connection connection = openConnection()) {
            String sql = "SELECT id, " + quoteColumn("timestamp") + ", items_removed, entities_removed " +
                    "FROM cleanup_history ORDER BY " + quoteColumn("timestamp") + " DESC LIMIT " + HISTORY_LIMIT;

            List<CleanupHistoryEntry> loadedEntries = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement(sql);
                 ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    long id = resultSet.getLong("id");
                    long timestamp = resultSet.getLong(2);
                    int itemsRemoved = resultSet.getInt("items_removed");
                    int entitiesRemoved = resultSet.getInt("entities_removed");
                    Map<Material, Integer> removedItems = loadRemovedItems(connection, id);
                    loadedEntries.add(new CleanupHistoryEntry(id, timestamp, itemsRemoved, entitiesRemoved, removedItems));
                }
            }

            synchronized (historyLock) {
                historyCache.clear();
                historyCache.addAll(loadedEntries);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Erro ao atualizar cache do histórico: " + e.getMessage());
        }
    }

    /**
     * Removes any entry with the same id first, so a repeated id is never cached twice. It then
     * trims from the oldest end, for example dropping the fourth entry when the limit is 3.
     */
    private void pushHistoryCache(CleanupHistoryEntry entry) {
        synchronized (historyLock) {
            historyCache.removeIf(existing -> existing.id() == entry.id());
            historyCache.addFirst(entry);
            while (historyCache.size() > HISTORY_LIMIT) {
                historyCache.removeLast();
            }
        }
    }

    /**
     * Drops null keys and raises each count to at least 1. For example, {STONE: 0, DIRT: 5}
     * becomes {STONE: 1, DIRT: 5}. Null or empty input gives an empty immutable map.
     */
    private Map<Material, Integer> sanitizeCounts(Map<Material, Integer> counts) {
        if (counts == null || counts.isEmpty()) {
            return Map.of();
        }

        Map<Material, Integer> sanitized = new EnumMap<>(Material.class);
        for (Map.Entry<Material, Integer> entry : counts.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            sanitized.put(entry.getKey(), Math.max(1, entry.getValue()));
        }

        return Collections.unmodifiableMap(sanitized);
    }

    /**
     * Builds its lines from the cache only, newest first, so at most HISTORY_LIMIT lines are
     * returned.
     */
    public List<String> getCleanupHistory() {
        List<String> history = new ArrayList<>();
        for (CleanupHistoryEntry entry : getCachedHistory()) {
            history.add(String.format("ID: %d, Items: %d, Entities: %d", entry.id(), entry.itemsRemoved(), entry.entitiesRemoved()));
        }
        return history;
    }

    /**
     * A cached entry yields its unmodifiable map. An id missing from the cache yields a new empty
     * HashMap, even if the database still has that run.
     */
    public Map<Material, Integer> getRemovedItems(long cleanupId) {
        return getCachedHistoryEntry(cleanupId)
                .map(CleanupHistoryEntry::removedItems)
                .orElseGet(HashMap::new);
    }

    /**
     * Consults only the cache, so an uncached id reads as zero items and zero entities.
     */
    public String getCleanupDetails(long cleanupId) {
        return getCachedHistoryEntry(cleanupId)
                .map(entry -> String.format("Items: %d, Entities: %d", entry.itemsRemoved(), entry.entitiesRemoved()))
                .orElse("Items: 0, Entities: 0");
    }

    /**
     * Only the pooled handler needs closing. SQLite connections are opened and closed for each
     * operation.
     */
    public void close() {
        if (hikariHandler != null) {
            hikariHandler.close();
        }
    }

    public record CleanupHistoryEntry(long id, long timestamp, int itemsRemoved, int entitiesRemoved, Map<Material, Integer> removedItems) {
        /**
         * Copies removedItems into an EnumMap and wraps it unmodifiable, so later changes to the
         * caller's map do not reach the entry. A null map becomes empty, and iteration follows
         * Material declaration order.
         */
        public CleanupHistoryEntry {
            EnumMap<Material, Integer> copy = new EnumMap<>(Material.class);
            if (removedItems != null) {
                copy.putAll(removedItems);
            }
            removedItems = Collections.unmodifiableMap(copy);
        }
    }
}
