package br.com.bravotia.p_limpeza.database;

import br.com.bravotia.p_limpeza.config.ConfigManager;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Hikari pool for the MySQL/MariaDB storage types; MySQL Connector/J serves all of them.
 */
public class HikariHandler {
    private final ConfigManager configManager;
    private HikariDataSource dataSource;

    public HikariHandler(ConfigManager configManager) {
        this.configManager = configManager;
    }

    public void initialize() {
        HikariConfig hikariConfig = new HikariConfig();
        hikariConfig.setJdbcUrl("jdbc:mysql://" + configManager.getDatabaseHost() + ":" + configManager.getDatabasePort() + "/" + configManager.getDatabaseName());
        hikariConfig.setUsername(configManager.getDatabaseUsername());
        hikariConfig.setPassword(configManager.getDatabasePassword());
        hikariConfig.setDriverClassName("com.mysql.cj.jdbc.Driver");
        dataSource = new HikariDataSource(hikariConfig);
    }

    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    /**
     * The pool stays null when initialize failed, so there is nothing to close then.
     */
    public void close() {
        if (dataSource != null) {
            dataSource.close();
        }
    }
}
