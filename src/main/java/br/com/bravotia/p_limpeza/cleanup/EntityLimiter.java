/*
 * Caps how many entities of each configured type one chunk may hold, keeping per-chunk counts in
 * memory. Whitelist entries of the form "TYPE:limit" are parsed into cachedLimits, and spawn and
 * teleport events check the cached count of the target chunk, cancelling the event when the limit
 * is reached. Counts are built by scanning a chunk's entities the first time it is needed, and
 * scanned again whenever a cached count reaches its limit, because the cache only follows the
 * deaths and moves it sees. Deaths lower the counts and chunk unloads drop them, while
 * getOverflowTypes and trimOverflowInChunk find and remove entities above the limit.
 */
package br.com.bravotia.p_limpeza.cleanup;

import br.com.bravotia.p_limpeza.P_limpeza;
import br.com.bravotia.p_limpeza.config.ConfigManager;
import br.com.bravotia.p_limpeza.utils.EntityUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Chunk;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

public class EntityLimiter implements Listener {

    private final P_limpeza plugin;
    private final ConfigManager configManager;
    /**
     * Maps each limited type to its per-chunk maximum; only positive limits are stored, and
     * shouldTrack uses membership here to decide what is counted at all.
     */
    private final Map<EntityType, Integer> cachedLimits = new EnumMap<>(EntityType.class);

    /** chunk index → { entityType → count } */
    private final Map<ChunkKey, EnumMap<EntityType, Integer>> chunkEntityCounts = new HashMap<>();

    public EntityLimiter(P_limpeza plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        rebuildLimitsFromConfig();
    }

    // ── Config ──────────────────────────────────────────────────

    public final synchronized void rebuildLimitsFromConfig() {
        // Entry "zombie:20" becomes ZOMBIE → 20; entries without exactly two parts are skipped
        // silently, and an unknown type or a non-number raises IllegalArgumentException
        // (NumberFormatException is a subclass), which logs a warning.
        cachedLimits.clear();
        for (String raw : configManager.getChunkLimiterWhitelist()) {
            String[] parts = raw.split(":");
            if (parts.length != 2) continue;
            try {
                EntityType type = EntityType.valueOf(parts[0].trim().toUpperCase(Locale.ROOT));
                int limit = Integer.parseInt(parts[1].trim());
                // A limit of zero or below leaves the type out, so it is neither counted nor
                // capped.
                if (limit > 0) cachedLimits.put(type, limit);
            } catch (IllegalArgumentException ex) {
                plugin.getLogger().warning("Tipo/limite inválido na whitelist do chunk-limiter: " + raw);
            }
        }
        // Stored counts covered only the old tracked types, so they are dropped and rebuilt
        // lazily.
        chunkEntityCounts.clear();
    }

    public synchronized void rebuildLoadedChunkCache() {
        // No rescan happens here; getOrIndexChunk recounts each chunk when it is next used.
        chunkEntityCounts.clear();
    }

    public synchronized void invalidateChunkCache() {
        chunkEntityCounts.clear();
    }

    public synchronized Map<EntityType, Integer> getCachedLimits() {
        // Read-only view over the live map, so it shows later rebuilds too.
        return Collections.unmodifiableMap(cachedLimits);
    }

    public synchronized Integer getLimit(EntityType entityType) {
        return cachedLimits.get(entityType);
    }

    public synchronized Map<EntityType, Integer> getChunkCounts(Chunk chunk) {
        EnumMap<EntityType, Integer> counts = getOrIndexChunk(chunk);
        // Returns a copy, so callers never see later changes to the cached counts.
        return counts.isEmpty() ? Map.of() : Collections.unmodifiableMap(new EnumMap<>(counts));
    }

    // ── Public API ──────────────────────────────────────────────

    public synchronized void handleExternalRemoval(Entity entity) {
        // Untracked or exempt entities were never counted, so there is nothing to subtract; the
        // count comes off the chunk the entity stands in now.
        if (!shouldTrack(entity)) return;
        decrementCount(entity.getLocation().getChunk(), entity.getType());
    }

    /**
     * Returns false when the target chunk is full. Example: limit 10 and a cached 10 in the target
     * triggers a rescan; if it finds 8, one count moves from the source to the target and true is
     * returned.
     */
    public synchronized boolean tryEnterChunk(Entity entity, Chunk from, Chunk to) {
        if (!shouldTrack(entity)) return true;

        Integer limit = cachedLimits.get(entity.getType());
        if (limit == null) return true;

        ChunkKey fromKey = new ChunkKey(from);
        ChunkKey toKey   = new ChunkKey(to);
        // Moving inside one chunk changes no count.
        if (fromKey.equals(toKey)) return true;

        int targetCount = getCountsForLimit(to, entity.getType(), limit).getOrDefault(entity.getType(), 0);
        if (targetCount >= limit) return false;

        decrementCount(from, entity.getType());
        incrementCount(to, entity.getType());
        return true;
    }

    // ── Event handlers ──────────────────────────────────────────

    /**
     * Handles all entity spawns (natural, spawner, spawn egg, command, etc.).
     * CreatureSpawnEvent extends EntitySpawnEvent, so a single listener covers everything.
     * setCancelled(true) works in all cases.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onEntitySpawn(EntitySpawnEvent event) {
        if (!configManager.isChunkLimiterEnabled()) return;

        Entity entity = event.getEntity();
        if (!shouldTrack(entity)) return;

        Integer limit = cachedLimits.get(entity.getType());
        if (limit == null) return;

        Chunk chunk = entity.getLocation().getChunk();
        // The map returned is the one stored in chunkEntityCounts, so the put below updates the
        // cache directly.
        EnumMap<EntityType, Integer> counts = getCountsForLimit(chunk, entity.getType(), limit);
        int existing = counts.getOrDefault(entity.getType(), 0);

        // Example: limit 5 with 4 counted lets the spawn through and stores 5; the next spawn sees
        // 5, rescans, and is cancelled if 5 entities are still there.
        if (existing >= limit) {
            event.setCancelled(true);
            return;
        }
        counts.put(entity.getType(), existing + 1);
    }

    /**
     * Handles teleport movement of entities between chunks.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.HIGHEST)
    public void onEntityTeleport(EntityTeleportEvent event) {
        if (!configManager.isChunkLimiterEnabled()) return;

        Entity entity = event.getEntity();
        if (!shouldTrack(entity)) return;

        Chunk from = event.getFrom().getChunk();
        // With no destination the entity is treated as staying in its chunk, so the check below
        // returns early.
        Chunk to   = event.getTo() != null ? event.getTo().getChunk() : from;
        if (sameChunk(from, to)) return;

        if (!tryEnterChunk(entity, from, to)) {
            event.setCancelled(true);
        }
    }

    /**
     * Runs at MONITOR without ignoreCancelled and subtracts one from the chunk the entity died in.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityDeath(EntityDeathEvent event) {
        handleExternalRemoval(event.getEntity());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public synchronized void onChunkLoad(ChunkLoadEvent event) {
        if (!configManager.isChunkLimiterEnabled()) return;
        // Counting on load means the first spawn in the chunk finds counts ready.
        indexChunk(event.getChunk());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public synchronized void onChunkUnload(ChunkUnloadEvent event) {
        // Removed whether or not the limiter is enabled.
        chunkEntityCounts.remove(new ChunkKey(event.getChunk()));
    }

    // ── Query helpers ───────────────────────────────────────────

    public synchronized List<EntityType> getOverflowTypes(Chunk chunk) {
        // Counted afresh, so this also refreshes the stored counts for the chunk.
        if (!configManager.isChunkLimiterEnabled() || cachedLimits.isEmpty()) return List.of();
        // Counted afresh, since mobs that despawned or walked out were never subtracted.
        EnumMap<EntityType, Integer> counts = indexChunk(chunk);
        if (counts.isEmpty()) return List.of();

        List<EntityType> overflow = new ArrayList<>();
        for (Map.Entry<EntityType, Integer> entry : counts.entrySet()) {
            Integer limit = cachedLimits.get(entry.getKey());
            // Strictly greater: a chunk exactly at its limit is not overflowing. With limit 10, 12
            // counted zombies put ZOMBIE in the list.
            if (limit != null && entry.getValue() > limit) {
                overflow.add(entry.getKey());
            }
        }
        return overflow;
    }

    public synchronized void rebuildChunk(Chunk chunk) {
        if (!configManager.isChunkLimiterEnabled()) return;
        indexChunk(chunk);
    }

    public synchronized void trimOverflowInChunk(Chunk chunk) {
        List<EntityType> overflowTypes = getOverflowTypes(chunk);
        if (overflowTypes.isEmpty()) return;

        Entity[] entities = chunk.getEntities();
        Map<EntityType, Integer> removed = new EnumMap<>(EntityType.class);

        for (EntityType type : overflowTypes) {
            // Reads the counts that getOverflowTypes has just stored.
            int current = getOrIndexChunk(chunk).getOrDefault(type, 0);
            // The MAX_VALUE default makes overflow non-positive for a type without a limit, so it
            // is skipped.
            int limit   = cachedLimits.getOrDefault(type, Integer.MAX_VALUE);
            int overflow = current - limit;
            if (overflow <= 0) continue;

            // Removes the first matching entities in the chunk's array order; exempt ones are
            // passed over, so fewer than the overflow may go. Example: 12 zombies, limit 10
            // removes the first two that are not exempt.
            for (Entity entity : entities) {
                if (overflow <= 0) break;
                if (entity.getType() != type) continue;
                if (EntityUtils.isLimiterExempt(entity, configManager)) continue;
                entity.remove();
                removed.merge(type, 1, Integer::sum);
                overflow--;
            }
        }

        // Recounts after removal so the cache matches the chunk again.
        if (!removed.isEmpty()) indexChunk(chunk);
    }

    // ── Internal helpers ────────────────────────────────────────

    private boolean shouldTrack(Entity entity) {
        // The same test guards indexing and every event path, so counts only ever include limited,
        // non-exempt entities.
        return entity != null
                && cachedLimits.containsKey(entity.getType())
                && !EntityUtils.isLimiterExempt(entity, configManager);
    }

    private boolean sameChunk(Chunk a, Chunk b) {
        return a.getWorld().equals(b.getWorld()) && a.getX() == b.getX() && a.getZ() == b.getZ();
    }

    private EnumMap<EntityType, Integer> getOrIndexChunk(Chunk chunk) {
        ChunkKey key = new ChunkKey(chunk);
        EnumMap<EntityType, Integer> existing = chunkEntityCounts.get(key);
        if (existing != null) return existing;
        return indexChunk(chunk);
    }

    /**
     * A cached count that is already at the limit is taken again from the chunk, since mobs that
     * despawned were never subtracted.
     */
    private EnumMap<EntityType, Integer> getCountsForLimit(Chunk chunk, EntityType type, int limit) {
        EnumMap<EntityType, Integer> counts = getOrIndexChunk(chunk);
        // Cached counts below the limit are trusted; only at or above the limit is the chunk
        // scanned again.
        return counts.getOrDefault(type, 0) >= limit ? indexChunk(chunk) : counts;
    }

    private EnumMap<EntityType, Integer> indexChunk(Chunk chunk) {
        ChunkKey key = new ChunkKey(chunk);
        EnumMap<EntityType, Integer> counts = new EnumMap<>(EntityType.class);
        // With no limits the chunk still gets an empty map, saving a scan on later access.
        if (!cachedLimits.isEmpty()) {
            for (Entity entity : chunk.getEntities()) {
                if (shouldTrack(entity)) counts.merge(entity.getType(), 1, Integer::sum);
            }
        }
        // Replaces any earlier map for the chunk rather than merging into it.
        chunkEntityCounts.put(key, counts);
        return counts;
    }

    private void incrementCount(Chunk chunk, EntityType type) {
        // A chunk not yet cached is counted first, then raised by one.
        EnumMap<EntityType, Integer> counts = getOrIndexChunk(chunk);
        counts.put(type, counts.getOrDefault(type, 0) + 1);
    }

    private void decrementCount(Chunk chunk, EntityType type) {
        ChunkKey key = new ChunkKey(chunk);
        EnumMap<EntityType, Integer> counts = chunkEntityCounts.get(key);
        // An uncached chunk will be counted fresh on its next access, so there is nothing to
        // lower.
        if (counts == null) return;
        int current = counts.getOrDefault(type, 0);
        // A type whose count reaches zero is removed, so maps hold only positive counts.
        if (current <= 1) counts.remove(type);
        else counts.put(type, current - 1);
    }

    /**
     * Equal by world UID and coordinates, so different Chunk objects for the same chunk share one
     * entry.
     */
    private record ChunkKey(UUID worldId, int x, int z) {
        private ChunkKey(Chunk chunk) {
            this(chunk.getWorld().getUID(), chunk.getX(), chunk.getZ());
        }
    }
}
