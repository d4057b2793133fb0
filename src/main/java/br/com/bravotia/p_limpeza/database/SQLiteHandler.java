package br.com.bravotia.p_limpeza.database;

import br.com.bravotia.p_limpeza.P_limpeza;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens connections to the SQLite file in the plugin's data folder. Each call returns a new
 * connection, which the caller closes.
 */
public class SQLiteHandler {
    private final P_limpeza plugin;

    public SQLiteHandler(P_limpeza plugin) {
        this.plugin = plugin;
    }

    public Connection connect() throws SQLException {
        File dataFolder = plugin.getDataFolder();
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }
        File databaseFile = new File(dataFolder, "database.db");
        return DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getAbsolutePath());
    }
}
