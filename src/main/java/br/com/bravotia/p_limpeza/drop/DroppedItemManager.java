/*
 * Removes dropped item entities once a per-item expiry time passes, and can show a countdown on an
 * invisible marker armor stand above each one. Expiry lives both in the item's persistent data
 * container and in memory. A min-heap ordered by expiry drives processExpiredItems. A per-chunk
 * minimum expiry, plus a deduplicated queue of chunks whose items expired while unloaded, drives
 * forceLoadSomeExpiredChunks, which rescans those chunks through onChunkLoad. A rotation queue
 * spreads hologram refreshes over repeated calls. The heap is guarded by heapLock, while the two
 * ArrayDeque queues have no lock of their own.
 */
package br.com.bravotia.p_limpeza.drop;

import br.com.bravotia.p_limpeza.config.ConfigManager;
import br.com.bravotia.p_limpeza.utils.ItemUtils;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public class DroppedItemManager {

    /**
     * Record equality over world UUID and chunk coordinates lets equal chunks match as map keys
     * and set members.
     */
    private record ChunkCoord(UUID worldId, int x, int z) { }

    /**
     * The chunk is where the item stood when trackItem last ran, and it is not updated if the item
     * moves later.
     */
    private record TrackedItem(UUID itemId, long expireAt, ChunkCoord chunk) { }

    /**
     * Entries are never removed when an item's expiry changes or tracking ends, so
     * processExpiredItems discards an entry whose expireAt no longer matches the tracked value.
     */
    private record ExpiryEntry(UUID itemId, long expireAt) { }

    private final Plugin plugin;
    private final ConfigManager cfg;

    private final NamespacedKey keyExpireAt;
    private final NamespacedKey keyOwnerUuid;
    private final NamespacedKey keyOwnerOnlyUntil;

    /**
     * Latest tracked state per item UUID, used to tell live heap entries from stale ones.
     */
    private final Map<UUID, TrackedItem> tracked = new ConcurrentHashMap<>();
    /**
     * Maps item UUID to the UUID of its hologram armor stand.
     */
    private final Map<UUID, UUID> holograms = new ConcurrentHashMap<>();
    /**
     * Earliest expiry among tracked items per chunk, lowered by merge with min and recomputed by
     * refreshChunkMin when the item holding the minimum leaves.
     */
    private final Map<ChunkCoord, Long> chunkMinExpire = new ConcurrentHashMap<>();

    private final Queue<ChunkCoord> expiredChunkQueue = new ArrayDeque<>();
    /**
     * Mirrors expiredChunkQueue so queueExpiredChunk adds each chunk at most once until it is
     * polled or cleared.
     */
    private final Set<ChunkCoord> queuedChunks = ConcurrentHashMap.newKeySet();

    private final Queue<UUID> hologramRotation = new ArrayDeque<>();
    /**
     * An id removed from this set may stay in hologramRotation until polled, and
     * updateTrackedHolograms then drops it without counting it.
     */
    private final Set<UUID> hologramSet = ConcurrentHashMap.newKeySet();

    private final PriorityQueue<ExpiryEntry> expiryHeap = new PriorityQueue<>(Comparator.comparingLong(ExpiryEntry::expireAt));
    private final Object heapLock = new Object();

    public DroppedItemManager(Plugin plugin, ConfigManager cfg) {
        this.plugin = plugin;
        this.cfg = cfg;

        // These keys are written to the dropped item entity's data container, so expiry and
        // ownership survive chunk unloads and restarts.
        this.keyExpireAt = new NamespacedKey(plugin, "drop_expire_at");
        this.keyOwnerUuid = new NamespacedKey(plugin, "drop_owner_uuid");
        this.keyOwnerOnlyUntil = new NamespacedKey(plugin, "drop_owner_only_until");
    }

    /**
     * Holograms are only removed here when a feature is off; turning them back on relies on later
     * ticks to spawn them again.
     */
    public void reload() {
        if (!cfg.isDropCleanupEnabled() || !cfg.isDropHologramEnabled()) {
            removeAllHolograms();
        }
    }

    public void shutdown() {
        // Armor stands are removed first, while the holograms map still holds their ids; the
        // items' stored expiry is left on them for onChunkLoad to read later.
        removeAllHolograms();
        tracked.clear();
        chunkMinExpire.clear();
        queuedChunks.clear();
        expiredChunkQueue.clear();
        hologramSet.clear();
        hologramRotation.clear();

        synchronized (heapLock) {
            expiryHeap.clear();
        }
    }

    public NamespacedKey keyExpireAt() {
        return keyExpireAt;
    }

    public NamespacedKey keyOwnerUuid() {
        return keyOwnerUuid;
    }

    public NamespacedKey keyOwnerOnlyUntil() {
        return keyOwnerOnlyUntil;
    }

    /**
     * With a 60 second cleanup time and 10 seconds owner-only at now = 1,000,000, expireAt becomes
     * 1,060,000 and the owner-only limit 1,010,000. Broken stacks are deleted, and blacklisted
     * drops are left untracked.
     */
    public void registerDrop(Item item, Player owner) {
        if (!cfg.isDropCleanupEnabled() || item == null) return;

        if (isBrokenStack(item)) {
            cleanupAfterExternalRemoval(item);
            item.remove();
            return;
        }

        if (cfg.isDropRespectItemsBlacklist() && ItemUtils.isBlacklisted(item, cfg)) {
            return;
        }

        if (hasRespectedBlacklistedKey(item)) {
            return;
        }

        long now = System.currentTimeMillis();
        long expireAt = now + getDefaultExpireMillis();

        setExpireAt(item, expireAt);

        PersistentDataContainer pdc = item.getPersistentDataContainer();
        if (owner != null) {
            pdc.set(keyOwnerUuid, PersistentDataType.STRING, owner.getUniqueId().toString());

            // The owner-only key is written only for a positive setting; otherwise only the owner
            // UUID is stored.
            if (cfg.getDropOwnerOnlySeconds() > 0) {
                pdc.set(keyOwnerOnlyUntil, PersistentDataType.LONG, now + cfg.getDropOwnerOnlySeconds() * 1000L);
            }
        }

        if (cfg.isDropHologramEnabled()) {
            registerHologramTracking(item.getUniqueId());
            spawnOrUpdateHologram(item, now);
        }
    }

    /**
     * The stored value wins over the in-memory one; null means the item was never given an expiry
     * by this class.
     */
    public Long readExpireAt(Item item) {
        if (item == null) return null;

        PersistentDataContainer pdc = item.getPersistentDataContainer();
        Long value = pdc.get(keyExpireAt, PersistentDataType.LONG);

        if (value != null) return value;

        TrackedItem trackedItem = tracked.get(item.getUniqueId());
        return trackedItem != null ? trackedItem.expireAt() : null;
    }

    public void setExpireAt(Item item, long expireAt) {
        PersistentDataContainer pdc = item.getPersistentDataContainer();
        pdc.set(keyExpireAt, PersistentDataType.LONG, expireAt);
        trackItem(item, expireAt);
    }

    /**
     * A positive stored expiry is kept as is, while a missing, zero or negative one is replaced by
     * now plus the default time.
     */
    public long assignDefaultExpireAt(Item item, long now) {
        Long existing = readExpireAt(item);
        if (existing != null && existing > 0) {
            return existing;
        }

        long expireAt = now + getDefaultExpireMillis();
        setExpireAt(item, expireAt);
        return expireAt;
    }

    public boolean isExpired(Item item, long now) {
        Long expireAt = readExpireAt(item);
        // A non-positive stored value counts as already expired; an item with no expiry never is.
        return expireAt != null && (expireAt <= 0 || now >= expireAt);
    }

    /**
     * Pops heap entries due by now, up to maxItems counted entries. Stale entries are skipped
     * without counting, so one call may pop more than maxItems entries. When the entity is
     * missing, tracking is dropped, or, if its chunk is unloaded, the chunk is queued for the
     * sweep instead.
     */
    public int processExpiredItems(long now, int maxItems) {
        if (!cfg.isDropCleanupEnabled()) return 0;

        int processed = 0;

        while (processed < maxItems) {
            ExpiryEntry next;

            synchronized (heapLock) {
                next = expiryHeap.peek();
                // The break leaves the while loop and releases the lock, so the heap is only held
                // for the peek and poll.
                if (next == null || next.expireAt() > now) {
                    break;
                }
                expiryHeap.poll();
            }

            TrackedItem trackedItem = tracked.get(next.itemId());
            // A missing or changed tracked expiry means this entry was superseded or the item is
            // no longer tracked.
            if (trackedItem == null || trackedItem.expireAt() != next.expireAt()) {
                continue;
            }

            Entity entity = Bukkit.getEntity(next.itemId());
            if (entity instanceof Item item && entity.isValid() && !entity.isDead()) {
                if (removeIfExpired(item, now)) {
                    processed++;
                } else {
                    // The stored expiry is later than the tracked one, so the item is tracked
                    // again at the stored expiry, which pushes a fresh heap entry and re-records
                    // its chunk.
                    trackItem(item, readExpireAt(item));
                    processed++;
                }
                continue;
            }

            // The entity was not found as a live Item, so the recorded chunk decides what happens
            // to its tracking.
            World world = getWorldByUUID(trackedItem.chunk().worldId());
            if (world == null) {
                removeTrackedItem(next.itemId(), true);
            } else {
                if (!world.isChunkLoaded(trackedItem.chunk().x(), trackedItem.chunk().z())) {
                    // Tracking stays in place and the popped heap entry is gone, so only the chunk
                    // sweep will clear this item.
                    queueExpiredChunk(trackedItem.chunk());
                } else {
                    // The chunk is loaded but the item is not there, so it is treated as removed
                    // elsewhere.
                    removeTrackedItem(next.itemId(), true);
                }
            }

            processed++;
        }

        return processed;
    }

    /**
     * Round-robin refresh. With five ids queued and maxItems 2, two are refreshed and re-offered
     * to the tail each call, so every live hologram is updated within three calls.
     */
    public int updateTrackedHolograms(long now, int maxItems) {
        if (!cfg.isDropCleanupEnabled() || !cfg.isDropHologramEnabled()) {
            removeAllHolograms();
            return 0;
        }

        int processed = 0;

        while (processed < maxItems) {
            UUID itemId = hologramRotation.poll();
            if (itemId == null) break;

            if (!hologramSet.contains(itemId)) {
                continue;
            }

            Entity entity = Bukkit.getEntity(itemId);
            if (entity instanceof Item item && entity.isValid() && !entity.isDead()) {
                if (isExpired(item, now)) {
                    // Expired items are not re-offered, so they leave the rotation here.
                    removeIfExpired(item, now);
                } else {
                    spawnOrUpdateHologram(item, now);
                    hologramRotation.offer(itemId);
                }
            } else {
                // Only the hologram and rotation membership go; the tracked expiry stays for
                // processExpiredItems.
                removeHologram(itemId);
                hologramSet.remove(itemId);
            }

            processed++;
        }

        return processed;
    }

    /**
     * Returns true when the entity was removed, either as a broken stack or because its expiry is
     * non-positive or not after now.
     */
    public boolean removeIfExpired(Item item, long now) {
        if (item == null) return false;

        if (isBrokenStack(item)) {
            cleanupAfterExternalRemoval(item);
            item.remove();
            return true;
        }

        Long expireAt = readExpireAt(item);
        if (expireAt == null) return false;

        if (expireAt <= 0 || now >= expireAt) {
            cleanupAfterExternalRemoval(item);
            item.remove();
            return true;
        }

        return false;
    }

    public void onChunkLoad(Chunk chunk) {
        if (!cfg.isDropCleanupEnabled() || chunk == null) return;

        long now = System.currentTimeMillis();
        // Clearing the dedup flag lets this chunk be queued again if its items expire later.
        queuedChunks.remove(new ChunkCoord(chunk.getWorld().getUID(), chunk.getX(), chunk.getZ()));

        for (Entity entity : chunk.getEntities()) {
            if (!(entity instanceof Item item)) continue;

            if (isBrokenStack(item)) {
                cleanupAfterExternalRemoval(item);
                item.remove();
                continue;
            }

            // Blacklisted items, and drops that registerDrop left untracked for a blacklisted data
            // key, lose tracking and holograms but stay in the world.
            if ((ItemUtils.isBlacklisted(item, cfg) && cfg.isDropRespectItemsBlacklist())
                    || hasRespectedBlacklistedKey(item)) {
                cleanupAfterExternalRemoval(item);
                continue;
            }

            // Items with no stored expiry, such as those already present before tracking, get now
            // plus the default time.
            long expireAt = assignDefaultExpireAt(item, now);

            // Only a positive stored expiry that has already passed can reach this branch, since a
            // fresh one is always later than now.
            if (expireAt <= now) {
                cleanupAfterExternalRemoval(item);
                item.remove();
                continue;
            }

            // This pushes another heap entry with the same expiry; the duplicate is discarded once
            // the first removes the tracking.
            trackItem(item, expireAt);

            if (cfg.isDropHologramEnabled()) {
                registerHologramTracking(item.getUniqueId());
                spawnOrUpdateHologram(item, now);
            }
        }
    }

    /**
     * Only holograms are removed; tracking stays so the heap can still queue the chunk when the
     * items expire. Every tracked item is scanned to find those in this chunk.
     */
    public void onChunkUnload(Chunk chunk) {
        if (chunk == null) return;

        ChunkCoord coord = new ChunkCoord(chunk.getWorld().getUID(), chunk.getX(), chunk.getZ());

        for (TrackedItem trackedItem : tracked.values()) {
            if (trackedItem.chunk().equals(coord)) {
                removeHologram(trackedItem.itemId());
            }
        }
    }

    /**
     * Each polled chunk counts toward maxChunksPerTick, loaded or not. Chunks of a missing world
     * are dropped from chunkMinExpire.
     */
    public void forceLoadSomeExpiredChunks(int maxChunksPerTick) {
        if (!cfg.isDropCleanupEnabled() || !cfg.isActiveChunkSweepEnabled()) return;

        int loaded = 0;

        while (loaded < maxChunksPerTick) {
            ChunkCoord coord = expiredChunkQueue.poll();
            if (coord == null) break;

            queuedChunks.remove(coord);

            World world = getWorldByUUID(coord.worldId());
            if (world == null) {
                chunkMinExpire.remove(coord);
                continue;
            }

            if (!world.isChunkLoaded(coord.x(), coord.z())) {
                // The chunk is flagged force-loaded and scanned in a later task; the finally
                // clears the flag even if the scan throws.
                world.setChunkForceLoaded(coord.x(), coord.z(), true);
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    try {
                        onChunkLoad(world.getChunkAt(coord.x(), coord.z()));
                    } finally {
                        world.setChunkForceLoaded(coord.x(), coord.z(), false);
                    }
                });
            } else {
                onChunkLoad(world.getChunkAt(coord.x(), coord.z()));
            }

            loaded++;
        }
    }

    public void tickHologram(Item item, long now) {
        if (!cfg.isDropCleanupEnabled() || !cfg.isDropHologramEnabled() || item == null) return;

        registerHologramTracking(item.getUniqueId());
        spawnOrUpdateHologram(item, now);
    }

    public void removeHologram(Item item) {
        if (item == null) return;
        removeHologram(item.getUniqueId());
    }

    /**
     * Drops tracking and the hologram but leaves the entity and its stored keys untouched.
     */
    public void cleanupAfterExternalRemoval(Item item) {
        if (item == null) return;
        removeTrackedItem(item.getUniqueId(), true);
    }

    private void trackItem(Item item, long expireAt) {
        UUID itemId = item.getUniqueId();
        // The chunk is read from the item's current location, so retracking a moved item records
        // its new chunk.
        Chunk itemChunk = item.getLocation().getChunk();
        ChunkCoord coord = new ChunkCoord(itemChunk.getWorld().getUID(), itemChunk.getX(), itemChunk.getZ());

        tracked.put(itemId, new TrackedItem(itemId, expireAt, coord));
        chunkMinExpire.merge(coord, expireAt, Math::min);

        synchronized (heapLock) {
            expiryHeap.offer(new ExpiryEntry(itemId, expireAt));
        }

        // An expiry already in the past queues the chunk straight away, covering items that cannot
        // be reached as live entities.
        if (expireAt <= System.currentTimeMillis()) {
            queueExpiredChunk(coord);
        }
    }

    private void registerHologramTracking(UUID itemId) {
        // Set.add returns false for a known id, keeping each id in the rotation only once.
        if (!hologramSet.add(itemId)) return;
        hologramRotation.offer(itemId);
    }

    private void spawnOrUpdateHologram(Item item, long now) {
        if (!cfg.isDropCleanupEnabled() || !cfg.isDropHologramEnabled()) return;
        if (!item.isValid() || item.isDead()) {
            removeHologram(item.getUniqueId());
            return;
        }

        ArmorStand armorStand = getOrCreateHologram(item);
        if (armorStand == null) return;

        long secondsLeft = Math.max(0L, remainingSeconds(item, now));
        // The hologram sits at the configured vertical offset above the item.
        Location targetLoc = item.getLocation().clone().add(0, cfg.getDropHologramYOffset(), 0);

        // A teleport is skipped unless the world differs or the stand is more than 0.01 blocks
        // away (0.0001 squared).
        if (!armorStand.getLocation().getWorld().equals(targetLoc.getWorld())
                || armorStand.getLocation().distanceSquared(targetLoc) > 0.0001D) {
            armorStand.teleport(targetLoc);
        }

        armorStand.setCustomName(formatHologram(secondsLeft));
        armorStand.setCustomNameVisible(true);
    }

    /**
     * Reuses a valid recorded stand; otherwise forgets it and spawns a new small, invisible,
     * gravity-free marker stand. Any Throwable during spawning yields null, and that refresh is
     * skipped.
     */
    private ArmorStand getOrCreateHologram(Item item) {
        UUID itemId = item.getUniqueId();
        UUID armorStandId = holograms.get(itemId);

        if (armorStandId != null) {
            Entity existing = Bukkit.getEntity(armorStandId);
            if (existing instanceof ArmorStand stand && existing.isValid()) {
                return stand;
            }
            holograms.remove(itemId);
        }

        try {
            ArmorStand armorStand = item.getWorld().spawn(
                    item.getLocation().clone().add(0, cfg.getDropHologramYOffset(), 0),
                    ArmorStand.class,
                    stand -> {
                        stand.setMarker(true);
                        stand.setInvisible(true);
                        stand.setGravity(false);
                        stand.setSmall(true);
                        stand.setBasePlate(false);
                        stand.setArms(false);
                        stand.setCustomNameVisible(true);
                    }
            );

            holograms.put(itemId, armorStand.getUniqueId());
            return armorStand;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private void removeHologram(UUID itemId) {
        UUID armorStandId = holograms.remove(itemId);
        if (armorStandId == null) return;

        Entity entity = Bukkit.getEntity(armorStandId);
        if (entity != null) {
            entity.remove();
        }
    }

    private void removeAllHolograms() {
        // The key set is copied because removeHologram removes entries from the map while it is
        // iterated.
        for (UUID hologramId : Set.copyOf(holograms.keySet())) {
            removeHologram(hologramId);
        }

        hologramSet.clear();
        hologramRotation.clear();
    }

    /**
     * Heap entries for the item are left behind and filtered out later by the stale-entry check.
     */
    private void removeTrackedItem(UUID itemId, boolean removeHologramNow) {
        TrackedItem removed = tracked.remove(itemId);

        if (removed != null) {
            refreshChunkMin(removed.chunk(), removed.expireAt());
        }

        if (removeHologramNow) {
            removeHologram(itemId);
        }

        hologramSet.remove(itemId);
    }

    /**
     * Recomputes only when the removed item held the minimum. With expiries 100 and 200 in a
     * chunk, removing 100 sets the minimum to 200, and removing 200 then clears the chunk from the
     * map and both queues.
     */
    private void refreshChunkMin(ChunkCoord coord, long removedExpire) {
        Long currentMin = chunkMinExpire.get(coord);

        // currentMin is unboxed here, so the check compares values, not references.
        if (currentMin == null || currentMin != removedExpire) {
            return;
        }

        long newMin = Long.MAX_VALUE;

        for (TrackedItem trackedItem : tracked.values()) {
            if (!trackedItem.chunk().equals(coord)) continue;
            if (trackedItem.expireAt() < newMin) {
                newMin = trackedItem.expireAt();
            }
        }

        if (newMin == Long.MAX_VALUE) {
            chunkMinExpire.remove(coord);
            queuedChunks.remove(coord);
            expiredChunkQueue.removeIf(coord::equals);
        } else {
            chunkMinExpire.put(coord, newMin);
            if (newMin <= System.currentTimeMillis()) {
                queueExpiredChunk(coord);
            }
        }
    }

    /**
     * A chunk already queued is not offered a second time.
     */
    private void queueExpiredChunk(ChunkCoord coord) {
        if (queuedChunks.add(coord)) {
            expiredChunkQueue.offer(coord);
        }
    }

    private long remainingSeconds(Item item, long now) {
        Long expireAt = readExpireAt(item);
        if (expireAt == null) return 0;

        long diff = expireAt - now;
        // Rounds up to whole seconds: diff 1500 gives 2, diff 1 gives 1, diff 0 gives 0, and diff
        // -2000 gives -1, clamped to 0.
        return Math.max(0, (diff + 999) / 1000);
    }

    private String formatHologram(long seconds) {
        // {seconds} is replaced first, then & color codes are translated.
        String raw = cfg.getDropHologramFormat().replace("{seconds}", String.valueOf(seconds));
        return ChatColor.translateAlternateColorCodes('&', raw);
    }

    /**
     * True when respect-nbt-blacklist is on and the stack carries a blacklisted data key. The meta
     * is fetched only when there are keys to look for, as ItemUtils does.
     */
    private boolean hasRespectedBlacklistedKey(Item item) {
        if (!cfg.isDropRespectNbtBlacklist() || cfg.getCachedItemNbtKeys().isEmpty()) return false;
        ItemMeta meta = item.getItemStack().getItemMeta();
        return meta != null
                && !Collections.disjoint(meta.getPersistentDataContainer().getKeys(), cfg.getCachedItemNbtKeys());
    }

    private boolean isBrokenStack(Item item) {
        // A stack with zero or a negative amount counts as broken and is removed wherever it is
        // met.
        return item.getItemStack() == null || item.getItemStack().getAmount() <= 0;
    }

    private long getDefaultExpireMillis() {
        int seconds = cfg.getDropCleanupSeconds();
        // A non-positive setting falls back to 90,000 ms; 45 seconds gives 45,000 ms.
        return seconds <= 0 ? 90_000 : seconds * 1000L;
    }

    private World getWorldByUUID(UUID uuid) {
        // Linear search over loaded worlds; null means the world is no longer loaded.
        for (World world : Bukkit.getWorlds()) {
            if (world.getUID().equals(uuid)) {
                return world;
            }
        }
        return null;
    }
}
