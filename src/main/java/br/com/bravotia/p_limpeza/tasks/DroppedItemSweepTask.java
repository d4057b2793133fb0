/*
 * Runs as a repeating Bukkit task that hands the dropped-item manager one timestamp and one batch
 * limit per run. It re-reads the config toggles on every run, so changes take effect without
 * rescheduling.
 */
package br.com.bravotia.p_limpeza.tasks;

import br.com.bravotia.p_limpeza.config.ConfigManager;
import br.com.bravotia.p_limpeza.drop.DroppedItemManager;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;

public class DroppedItemSweepTask extends BukkitRunnable {
    private final Plugin plugin;
    private final DroppedItemManager manager;
    private final ConfigManager config;

    public DroppedItemSweepTask(Plugin plugin, DroppedItemManager manager, ConfigManager config) {
        this.plugin = plugin;
        this.manager = manager;
        this.config = config;
    }

    @Override
    public void run() {
        if (!config.isDropCleanupEnabled()) {
            return;
        }

        // The timestamp is taken once, so the expiry pass and the hologram pass judge time from
        // the same instant.
        long now = System.currentTimeMillis();
        // The same batch size caps both manager passes that use it.
        int batchSize = config.getDropCleanupBatchSize();
        manager.processExpiredItems(now, batchSize);
        if (config.isDropHologramEnabled()) {
            manager.updateTrackedHolograms(now, batchSize);
        }
        if (config.isActiveChunkSweepEnabled()) {
            manager.forceLoadSomeExpiredChunks(config.getActiveChunkSweepMaxChunksPerTick());
        }
    }
}
