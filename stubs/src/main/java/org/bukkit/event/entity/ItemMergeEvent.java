// Stand-in for the Paper 1.21 API (stubs/): a plain in-memory replacement, not Paper; only what P_limpeza, its tests and the example call.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.event.Event;

public class ItemMergeEvent extends Event {
    private final Item item;
    private final Item target;

    public ItemMergeEvent(Item item, Item target) {
        this.item = item;
        this.target = target;
    }

    public Item getEntity() {
        return item;
    }

    public Item getTarget() {
        return target;
    }
}
