// Stand-in for the Paper 1.21 API (stubs/): a plain in-memory replacement, not Paper; only what P_limpeza, its tests and the example call.
package org.bukkit.entity;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;

/** Any entity: its type, place, custom name, metadata and persistent data. A class here, not an interface. */
public class Entity {
    private final UUID uuid = UUID.randomUUID();
    private final EntityType type;
    private final Map<String, List<MetadataValue>> metadata = new ConcurrentHashMap<>();
    private final PersistentDataContainer persistentData = new PersistentDataContainer();
    private volatile Location location;
    private volatile boolean removed;
    private String customName;
    private boolean customNameVisible;

    public Entity(EntityType type, Location location) {
        this.type = type;
        this.location = location;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public EntityType getType() {
        return type;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    /** Fires EntityTeleportEvent; a cancelled teleport leaves the entity where it was. */
    public boolean teleport(Location destination) {
        EntityTeleportEvent event = new EntityTeleportEvent(this, getLocation(), destination.clone());
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        destination.getChunk();
        location = destination.clone();
        return true;
    }

    public void remove() {
        removed = true;
        Bukkit.getServer().removeEntity(this);
    }

    public boolean isValid() {
        return !removed;
    }

    public boolean isDead() {
        return removed;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    public void setMetadata(String key, MetadataValue value) {
        // Each call adds another value to the key's list, unlike Bukkit, where a plugin's new
        // value for a key replaces the one that same plugin set before.
        metadata.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(value);
    }

    public boolean hasMetadata(String key) {
        return metadata.containsKey(key);
    }

    public List<MetadataValue> getMetadata(String key) {
        return List.copyOf(metadata.getOrDefault(key, List.of()));
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return persistentData;
    }
}
