/*
 * Enforces per-chunk entity limits at the moment an entity crosses a chunk border. On each move
 * event it asks EntityLimiter whether the entity may enter the destination chunk. When the limiter
 * refuses, it removes the entity and has both chunks rebuilt.
 */
package br.com.bravotia.p_limpeza.cleanup;

import br.com.bravotia.p_limpeza.config.ConfigManager;
import br.com.bravotia.p_limpeza.utils.EntityUtils;

import io.papermc.paper.event.entity.EntityMoveEvent;

import org.bukkit.Chunk;
import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * Aplica limites de entidades por chunk no momento em que uma entidade entra em outra chunk.
 */
public class ChunkEntryLimiter implements Listener {
    private final ConfigManager config;
    private final EntityLimiter entityLimiter;

    public ChunkEntryLimiter(ConfigManager config, EntityLimiter entityLimiter) {
        this.config = config;
        this.entityLimiter = entityLimiter;
    }

    /**
     * HIGHEST priority with ignoreCancelled lets other listeners cancel a move first; cancelled
     * moves never reach this check.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onEntityMove(EntityMoveEvent event) {
        // Cheap checks come first: a disabled limiter, a missing destination, an entity type with
        // no configured limit, or an exempt entity all return before any chunk is looked up.
        if (!config.isChunkLimiterEnabled() || event.getTo() == null) return;
        Entity entity = event.getEntity();
        if (entityLimiter.getLimit(entity.getType()) == null) return;
        if (EntityUtils.isLimiterExempt(entity, config)) return;

        Chunk from = event.getFrom().getChunk();
        Chunk to = event.getTo().getChunk();
        // Moves inside one chunk are skipped; both the world and the chunk coordinates must match
        // for a move to count as staying put.
        if (from.getWorld().equals(to.getWorld()) && from.getX() == to.getX() && from.getZ() == to.getZ()) return;

        if (!entityLimiter.tryEnterChunk(entity, from, to)) {
            entity.remove();
            // After the removal, both the source and the destination chunk are passed to
            // rebuildChunk.
            entityLimiter.rebuildChunk(from);
            entityLimiter.rebuildChunk(to);
        }
    }
}
