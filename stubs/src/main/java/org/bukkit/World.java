// Stand-in for the Paper 1.21 API (stubs/): a plain in-memory replacement, not Paper; only what P_limpeza, its tests and the example call.
package org.bukkit;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.ItemStack;

/** One world: its chunks (loaded or not) and, through the server, its entities. */
public class World {
    private final Server server;
    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final Map<Long, Chunk> chunks = new ConcurrentHashMap<>();

    World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    Server getServer() {
        return server;
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }

    /** Loads the chunk, firing ChunkLoadEvent, when it is not loaded yet. */
    public Chunk getChunkAt(int x, int z) {
        Chunk chunk = chunks.computeIfAbsent(((long) x << 32) ^ (z & 0xFFFFFFFFL), key -> new Chunk(this, x, z));
        if (!chunk.loaded) {
            chunk.loaded = true;
            server.getPluginManager().callEvent(new ChunkLoadEvent(chunk));
        }
        return chunk;
    }

    public boolean isChunkLoaded(int x, int z) {
        Chunk chunk = chunks.get(((long) x << 32) ^ (z & 0xFFFFFFFFL));
        return chunk != null && chunk.loaded;
    }

    public Chunk[] getLoadedChunks() {
        return chunks.values().stream().filter(Chunk::isLoaded).toArray(Chunk[]::new);
    }

    /** Unloads the chunk, firing ChunkUnloadEvent; its entities stay stored but are not reachable until it loads again. */
    public boolean unloadChunk(int x, int z) {
        if (!isChunkLoaded(x, z)) return false;
        Chunk chunk = getChunkAt(x, z);
        server.getPluginManager().callEvent(new ChunkUnloadEvent(chunk));
        chunk.loaded = false;
        return true;
    }

    /** The stand-in never unloads chunks by itself, so forcing only makes sure the chunk is loaded. */
    public void setChunkForceLoaded(int x, int z, boolean forced) {
        if (forced) getChunkAt(x, z);
    }

    public Item dropItem(Location location, ItemStack stack) {
        Item item = new Item(location.clone(), stack);
        server.addEntity(item, new ItemSpawnEvent(item));
        return item;
    }

    public Entity spawnEntity(Location location, EntityType type) {
        Entity entity = type == EntityType.ARMOR_STAND ? new ArmorStand(location.clone()) : new Entity(type, location.clone());
        server.addEntity(entity, new EntitySpawnEvent(entity));
        return entity;
    }

    /** Only armor stands are spawned by class here; the consumer runs before EntitySpawnEvent, as in Paper. */
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        T entity = type.cast(new ArmorStand(location.clone()));
        function.accept(entity);
        server.addEntity(entity, new EntitySpawnEvent(entity));
        return entity;
    }
}
