// Stand-in for the Paper 1.21 API (stubs/): a plain in-memory replacement, not Paper; only what P_limpeza, its tests and the example call.
package org.bukkit.entity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.Plugin;

/**
 * An online player. It keeps what it receives (chat, action bars, titles as "title\nsubtitle", sound names) with
 * the section-sign colour codes, and the view it has open.
 */
public class Player extends Entity implements CommandSender, Audience {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private final String name;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<String> actionBars = new CopyOnWriteArrayList<>();
    private final List<String> titles = new CopyOnWriteArrayList<>();
    private final List<String> sounds = new CopyOnWriteArrayList<>();
    private volatile boolean op;
    private volatile InventoryView openView;

    public Player(String name, Location location) {
        super(EntityType.PLAYER, location);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return isValid();
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** An explicit grant or refusal; other permissions follow their plugin.yml default. */
    public void addAttachment(Plugin plugin, String permission, boolean value) {
        // The plugin is ignored and nothing is returned, whereas Paper's addAttachment returns a
        // PermissionAttachment tied to that plugin.
        permissions.put(permission, value);
    }

    @Override
    public boolean hasPermission(String permission) {
        Boolean explicit = permissions.get(permission);
        if (explicit != null) return explicit;
        return switch (Bukkit.getPluginManager().getPermissionDefault(permission)) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    @Override
    public void sendMessage(String message) {
        // The message is only stored for messages(); unlike Paper, nothing is sent to a client.
        messages.add(message);
    }

    @Override
    public void sendActionBar(Component message) {
        actionBars.add(LEGACY.serialize(message));
    }

    @Override
    public void showTitle(Title title) {
        titles.add(LEGACY.serialize(title.title()) + "\n" + LEGACY.serialize(title.subtitle()));
    }

    /**
     * The fade-in, stay and fade-out times are ignored here; Paper shows the title with those
     * timings.
     */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        titles.add(title + "\n" + subtitle);
    }

    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
        // Location, category, volume and pitch are dropped, and only the sound name is kept for
        // sounds(); Paper plays the sound to the player at that location.
        sounds.add(sound.name());
    }

    public void playSound(Location location, String sound, SoundCategory category, float volume, float pitch) {
        sounds.add(sound);
    }

    public InventoryView openInventory(Inventory inventory) {
        openView = new InventoryView(inventory, this);
        return openView;
    }

    public InventoryView getOpenInventory() {
        return openView;
    }

    /** A left click on a slot of the open view; returns the event the plug-ins saw. */
    public InventoryClickEvent click(int slot) {
        InventoryClickEvent event = new InventoryClickEvent(openView, slot);
        Bukkit.getPluginManager().callEvent(event);
        return event;
    }

    public List<String> messages() {
        return messages;
    }

    public List<String> actionBars() {
        return actionBars;
    }

    public List<String> titles() {
        return titles;
    }

    public List<String> sounds() {
        return sounds;
    }
}
