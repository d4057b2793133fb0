/*
 * A repeating BukkitRunnable that collects the loaded chunks in the 3×3 square around each online
 * player and has EntityLimiter trim entities above the configured limits in them; it does nothing
 * while the chunk limiter is off.
 */
package br.com.bravotia.p_limpeza.cleanup;

import br.com.bravotia.p_limpeza.config.ConfigManager;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class OverflowTrimTask extends BukkitRunnable {

    private final ConfigManager config;
    private final EntityLimiter entityLimiter;

    public OverflowTrimTask(ConfigManager config, EntityLimiter entityLimiter) {
        this.config        = config;
        this.entityLimiter = entityLimiter;
    }

    @Override
    public void run() {
        if (!config.isChunkLimiterEnabled()) return;

        Set<Chunk> chunksToCheck = new HashSet<>();

        for (Player player : Bukkit.getOnlinePlayers()) {
            Chunk playerChunk = player.getLocation().getChunk();
            World world = playerChunk.getWorld();

            // Example: a player in chunk (4, -2) adds chunks with x from 3 to 5 and z from -3 to
            // -1, up to nine chunks.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Only loaded chunks are added, so getChunkAt is never asked for a chunk that
                    // would have to be loaded.
                    if (world.isChunkLoaded(playerChunk.getX() + dx, playerChunk.getZ() + dz)) {
                        chunksToCheck.add(world.getChunkAt(playerChunk.getX() + dx, playerChunk.getZ() + dz));
                    }
                }
            }
        }

        for (Chunk chunk : chunksToCheck) {
            // The trim method repeats this check, so chunks with no overflow cost one count of their
            // entities.
            if (!entityLimiter.getOverflowTypes(chunk).isEmpty()) {
                entityLimiter.trimOverflowInChunk(chunk);
            }
        }
    }
}
