// Stand-in for the Paper 1.21 API (stubs/): a plain in-memory replacement, not Paper; only what P_limpeza, its tests and the example call.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ITEM, ARMOR_STAND, TEXT_DISPLAY, ITEM_DISPLAY, ZOMBIE, SKELETON, CREEPER, SPIDER, COW, PIG, SHEEP, CHICKEN,
    VILLAGER, SNIFFER, WOLF
}
