// Stand-in for the Paper 1.21 API (stubs/): a plain in-memory replacement, not Paper; only what P_limpeza, its tests and the example call.
package org.bukkit.entity;

import org.bukkit.Location;

/** Only its name is shown anywhere here; nothing is rendered, so the body settings are accepted and not kept. */
public class ArmorStand extends Entity {
    public ArmorStand(Location location) {
        super(EntityType.ARMOR_STAND, location);
    }

    public void setMarker(boolean marker) {
    }

    public void setInvisible(boolean invisible) {
    }

    public void setGravity(boolean gravity) {
    }

    public void setSmall(boolean small) {
    }

    public void setBasePlate(boolean basePlate) {
    }

    public void setArms(boolean arms) {
    }
}
