// Stand-in for the Paper 1.21 API (stubs/): a plain in-memory replacement, not Paper; only what P_limpeza, its tests and the example call.
package org.bukkit;

import org.bukkit.entity.Entity;

/** A 16 by 16 column of one world; it holds the entities whose location lies in it. */
public class Chunk {
    private final World world;
    private final int x;
    private final int z;
    volatile boolean loaded;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public Entity[] getEntities() {
        return world.getServer().entitiesIn(world).stream()
                .filter(entity -> entity.getLocation().getBlockX() >> 4 == x && entity.getLocation().getBlockZ() >> 4 == z)
                .toArray(Entity[]::new);
    }
}
