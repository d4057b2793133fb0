// Stand-in for the Paper 1.21 API (stubs/): a plain in-memory replacement, not Paper; only what P_limpeza, its tests and the example call.
package org.bukkit.entity;

import org.bukkit.Location;

/** Only its name is shown anywhere here; the body settings are kept and not rendered. */
public class ArmorStand extends Entity {
    private boolean marker;
    private boolean invisible;
    private boolean gravity = true;
    private boolean small;
    private boolean basePlate = true;
    private boolean arms;

    public ArmorStand(Location location) {
        super(EntityType.ARMOR_STAND, location);
    }

    public void setMarker(boolean marker) {
        this.marker = marker;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    public void setSmall(boolean small) {
        this.small = small;
    }

    public void setBasePlate(boolean basePlate) {
        this.basePlate = basePlate;
    }

    public void setArms(boolean arms) {
        this.arms = arms;
    }
}
