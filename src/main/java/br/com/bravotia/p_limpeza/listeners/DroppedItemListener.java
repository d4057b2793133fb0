package br.com.bravotia.p_limpeza.listeners;

import br.com.bravotia.p_limpeza.P_limpeza;
import br.com.bravotia.p_limpeza.config.ConfigManager;
import br.com.bravotia.p_limpeza.drop.DroppedItemManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.entity.ItemMergeEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Hands the server's item and chunk events to DroppedItemManager. Handlers that untrack or
 * register an item run at MONITOR and skip cancelled events, so they act only on the final
 * outcome.
 */
public class DroppedItemListener implements Listener {
    private final DroppedItemManager manager;

    /**
     * Only the manager is kept: it reads the drop settings itself.
     */
    public DroppedItemListener(P_limpeza plugin, DroppedItemManager manager, ConfigManager config) {
        this.manager = manager;
    }

    /**
     * A player's drop fires ItemSpawnEvent first, so this later registration sets the owner.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        manager.registerDrop(event.getItemDrop(), event.getPlayer());
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onItemSpawn(ItemSpawnEvent event) {
        manager.registerDrop(event.getEntity(), null);
    }

    /**
     * While the owner-only time has not passed, anyone but the owner is refused, including
     * non-player entities.
     */
    @EventHandler(ignoreCancelled = true)
    public void onOwnerOnlyPickup(EntityPickupItemEvent event) {
        PersistentDataContainer pdc = event.getItem().getPersistentDataContainer();
        Long ownerOnlyUntil = pdc.get(manager.keyOwnerOnlyUntil(), PersistentDataType.LONG);
        if (ownerOnlyUntil == null || ownerOnlyUntil <= System.currentTimeMillis()) return;

        String ownerUuid = pdc.get(manager.keyOwnerUuid(), PersistentDataType.STRING);
        if (!(event.getEntity() instanceof Player player) || !player.getUniqueId().toString().equals(ownerUuid)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onPickup(EntityPickupItemEvent event) {
        manager.cleanupAfterExternalRemoval(event.getItem());
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onItemDespawn(ItemDespawnEvent event) {
        manager.cleanupAfterExternalRemoval(event.getEntity());
    }

    /**
     * getEntity is the item merged away; the target it merges into stays tracked.
     */
    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onItemMerge(ItemMergeEvent event) {
        manager.cleanupAfterExternalRemoval(event.getEntity());
    }

    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        manager.onChunkLoad(event.getChunk());
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        manager.onChunkUnload(event.getChunk());
    }
}
