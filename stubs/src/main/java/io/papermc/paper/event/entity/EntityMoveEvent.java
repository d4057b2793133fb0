// Stand-in for the Paper 1.21 API (stubs/): a plain in-memory replacement, not Paper; only what P_limpeza, its tests and the example call.
package io.papermc.paper.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/** Paper's event for an entity (not a player) moving; its presence tells the plug-in it runs on Paper. */
public class EntityMoveEvent extends Event {
    private final Entity entity;
    private final Location from;
    private final Location to;

    public EntityMoveEvent(Entity entity, Location from, Location to) {
        this.entity = entity;
        this.from = from;
        this.to = to;
    }

    public Entity getEntity() {
        return entity;
    }

    public Location getFrom() {
        return from;
    }

    public Location getTo() {
        return to;
    }
}
