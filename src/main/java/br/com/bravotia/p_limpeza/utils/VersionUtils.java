/*
 * Parses the server's Bukkit version once, at class load, into major, minor and patch numbers for
 * comparisons. It also resolves entity type names to constants that may not exist on every server.
 * Unknown names resolve to null or are skipped rather than throwing, so callers can build type
 * sets across versions.
 */
package br.com.bravotia.p_limpeza.utils;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.entity.EntityType;

public final class VersionUtils {
    /**
     * If the version string can't be parsed, its parts stay 0, and isAtLeast then returns false
     * for anything above 0.0.0.
     */
    private static final int[] CURRENT_VERSION = parseVersion(Bukkit.getBukkitVersion());

    private VersionUtils() {
    }

    public static String getBukkitVersion() {
        return Bukkit.getBukkitVersion();
    }

    /**
     * Compares in order: major decides unless it is equal, then minor, then patch. Example: on
     * 1.20.1, isAtLeast(1, 19, 4) returns true at the minor step, since 20 > 19.
     */
    public static boolean isAtLeast(int major, int minor, int patch) {
        if (CURRENT_VERSION[0] != major) {
            return CURRENT_VERSION[0] > major;
        }
        if (CURRENT_VERSION[1] != minor) {
            return CURRENT_VERSION[1] > minor;
        }
        return CURRENT_VERSION[2] >= patch;
    }

    /**
     * Case and surrounding whitespace are ignored. Example: " text_display " looks up
     * TEXT_DISPLAY.
     */
    public static EntityType findEntityType(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        try {
            return EntityType.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Returns a mutable EnumSet, empty for null input. It holds only the names this server knows,
     * and duplicates collapse.
     */
    public static Set<EntityType> createEntityTypeSet(String... names) {
        EnumSet<EntityType> entityTypes = EnumSet.noneOf(EntityType.class);
        if (names == null) {
            return entityTypes;
        }
        for (String name : names) {
            EntityType entityType = findEntityType(name);
            if (entityType != null) {
                entityTypes.add(entityType);
            }
        }
        return entityTypes;
    }

    /**
     * Example: "1.20.4-R0.1-SNAPSHOT" gives [1, 20, 4]. "1.21" gives [1, 21, 0], since a missing
     * part stays 0. A non-numeric part also becomes 0, and parts beyond the third are ignored.
     */
    private static int[] parseVersion(String rawVersion) {
        int[] version = new int[]{0, 0, 0};
        if (rawVersion == null || rawVersion.isBlank()) {
            return version;
        }

        // Drop suffixes like "-R0.1-SNAPSHOT" before splitting into major.minor.patch
        String normalized = rawVersion.trim();
        int dashIndex = normalized.indexOf('-');
        if (dashIndex >= 0) {
            normalized = normalized.substring(0, dashIndex);
        }

        String[] parts = normalized.split("\\.");
        for (int i = 0; i < Math.min(parts.length, 3); i++) {
            try {
                version[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException ignored) {
                version[i] = 0;
            }
        }
        return version;
    }
}
