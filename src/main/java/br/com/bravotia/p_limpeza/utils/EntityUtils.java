/*
 * Decides whether an entity is spared, by checking it against optional hooks, fixed metadata names
 * and persistent-data keys, and config-driven type, name and key lists. The three hook fields are
 * static and stay null until their setters run. Every check tolerates a null hook, so calls made
 * before setup just skip hook-based detection. isCleanupExempt applies every rule. isLimiterExempt
 * applies only the special protections and the config NBT and metadata lists. parseKey turns
 * config text into keys that NamespacedKey accepts.
 */
package br.com.bravotia.p_limpeza.utils;

import br.com.bravotia.p_limpeza.config.ConfigManager;
import br.com.bravotia.p_limpeza.hooks.CitizensHook;
import br.com.bravotia.p_limpeza.hooks.GuardianHook;
import br.com.bravotia.p_limpeza.hooks.MythicMobsHook;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class EntityUtils {

    /**
     * Read only when isProtectMythicMobs is on. A STRING value under this key protects the entity
     * even without the hook.
     */
    private static final NamespacedKey MYTHIC_TYPE_KEY = new NamespacedKey("mythicmobs", "mythic_type");
    /**
     * Checked regardless of config: a BYTE or INTEGER value under this key protects the entity.
     */
    private static final NamespacedKey PECONOMY_TOP_KEY = new NamespacedKey("peconomy", "topnpc_hologram");
    /**
     * Namespace parseKey uses when the raw text has no usable namespace prefix.
     */
    private static final String DEFAULT_NAMESPACE = "p_limpeza";

    /**
     * Built once at class load. It always holds ARMOR_STAND, and on 1.19.4 or newer it also holds
     * TEXT_DISPLAY and ITEM_DISPLAY.
     */
    private static final Set<EntityType> HOLOGRAM_TYPES = createHologramTypes();

    /**
     * Each hook may stay null when its setter is never called. The checks then rely only on their
     * metadata and key fallbacks.
     */
    private static MythicMobsHook mythicHook;
    private static GuardianHook guardianHook;
    private static CitizensHook citizensHook;

    private EntityUtils() {
    }

    /**
     * Names resolve through VersionUtils, which drops any constant this server's EntityType lacks.
     * The returned EnumSet is mutable, so addAll works on it.
     */
    private static Set<EntityType> createHologramTypes() {
        Set<EntityType> types = VersionUtils.createEntityTypeSet("ARMOR_STAND");
        if (VersionUtils.isAtLeast(1, 19, 4)) {
            types.addAll(VersionUtils.createEntityTypeSet("TEXT_DISPLAY", "ITEM_DISPLAY"));
        }
        return types;
    }

    public static void setMythicHook(MythicMobsHook hook) {
        mythicHook = hook;
    }

    public static void setGuardianHook(GuardianHook hook) {
        guardianHook = hook;
    }

    public static void setCitizensHook(CitizensHook hook) {
        citizensHook = hook;
    }

    /**
     * Gives exactly the same answer as isCleanupExempt.
     */
    @Deprecated
    public static boolean isBlacklisted(Entity entity, ConfigManager configManager) {
        return isCleanupExempt(entity, configManager);
    }

    /**
     * Checks stop at the first match, and a null entity is never exempt. Example: a renamed
     * zombie, with isBlacklistRenamed on and no special protection, returns true at the
     * custom-name check before any key lookup.
     */
    public static boolean isCleanupExempt(Entity entity, ConfigManager configManager) {
        if (entity == null) {
            return false;
        }

        if (isSpecialProtected(entity, configManager)) {
            return true;
        }

        if (configManager.getCachedIgnoredEntities().contains(entity.getType())) {
            return true;
        }

        // An empty custom name counts as unnamed, so only a non-empty name exempts the entity.
        if (configManager.isBlacklistRenamed()
                && entity.getCustomName() != null
                && !entity.getCustomName().isEmpty()) {
            return true;
        }

        if (configManager.isBlacklistAuraMobs() && isAuraMob(entity)) {
            return true;
        }

        if (hasYamlNbtBlacklist(entity, configManager)) {
            return true;
        }

        return hasYamlMetadataBlacklist(entity, configManager);
    }

    /**
     * Narrower than isCleanupExempt: ignored types, renamed entities and aura mobs are not exempt
     * here.
     */
    public static boolean isLimiterExempt(Entity entity, ConfigManager configManager) {
        if (entity == null) {
            return false;
        }
        if (isSpecialProtected(entity, configManager)) {
            return true;
        }
        if (hasYamlNbtBlacklist(entity, configManager)) {
            return true;
        }
        return hasYamlMetadataBlacklist(entity, configManager);
    }

    /**
     * Each group except the top-hologram marker is gated by its own config toggle, and the first
     * match returns true.
     */
    private static boolean isSpecialProtected(Entity entity, ConfigManager configManager) {
        if (configManager.isProtectCitizens()) {
            if (citizensHook != null && citizensHook.isEnabled() && citizensHook.isCitizensNPC(entity)) {
                return true;
            }
            // This metadata fallback still matches NPCs when the hook is absent or disabled.
            if (entity.hasMetadata("NPC") || entity.hasMetadata("CitizensNPC")) {
                return true;
            }
            // Under this toggle, a named ARMOR_STAND or display entity is protected as well, while
            // unnamed ones stay eligible.
            if (HOLOGRAM_TYPES.contains(entity.getType())
                    && entity.getCustomName() != null
                    && !entity.getCustomName().isEmpty()) {
                return true;
            }
        }

        PersistentDataContainer pdc = entity.getPersistentDataContainer();
        if (entity.hasMetadata("PEconomyTopHologram")
                || pdc.has(PECONOMY_TOP_KEY, PersistentDataType.BYTE)
                || pdc.has(PECONOMY_TOP_KEY, PersistentDataType.INTEGER)) {
            return true;
        }

        if (configManager.isProtectMythicMobs()) {
            if (mythicHook != null && mythicHook.isEnabled() && mythicHook.isMythicMob(entity)) {
                return true;
            }
            // This fallback needs no hook, but it matches only a STRING value.
            if (pdc.has(MYTHIC_TYPE_KEY, PersistentDataType.STRING)) {
                return true;
            }
        }

        // Guardian protection has no fallback: it needs the toggle and a non-null, enabled hook.
        return configManager.isProtectGuardian()
                && guardianHook != null
                && guardianHook.isEnabled()
                && guardianHook.isGuardian(entity);
    }

    /**
     * Any listed metadata name that holds at least one value, or any listed persistent-data key of
     * any type, marks the entity.
     */
    private static boolean isAuraMob(Entity entity) {
        return hasAnyMetadata(entity, "AuraMobs", "AuraMobs-Natural", "AuraMobs-Owner", "AuraMobs-Stacked")
                || hasAnyPdc(entity.getPersistentDataContainer(),
                new NamespacedKey("auramobs", "type"),
                new NamespacedKey("auramobs", "owner"),
                new NamespacedKey("auramobs", "natural"),
                new NamespacedKey("aura", "type"));
    }

    /**
     * Matches on key presence only and ignores the stored value's type. An empty config set
     * returns before the container is read.
     */
    private static boolean hasYamlNbtBlacklist(Entity entity, ConfigManager configManager) {
        Set<NamespacedKey> keys = configManager.getCachedEntityNbtKeys();
        if (keys.isEmpty()) {
            return false;
        }
        Set<NamespacedKey> presentKeys = entity.getPersistentDataContainer().getKeys();
        for (NamespacedKey key : keys) {
            if (presentKeys.contains(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A metadata name counts only while it holds at least one value.
     */
    private static boolean hasYamlMetadataBlacklist(Entity entity, ConfigManager configManager) {
        Set<String> metadataKeys = configManager.getCachedMetadataBlacklist();
        if (metadataKeys.isEmpty()) {
            return false;
        }
        for (String metadataKey : metadataKeys) {
            if (entity.hasMetadata(metadataKey)) {
                List<MetadataValue> values = entity.getMetadata(metadataKey);
                if (values != null && !values.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasAnyMetadata(Entity entity, String... names) {
        for (String name : names) {
            if (entity.hasMetadata(name) && !entity.getMetadata(name).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasAnyPdc(PersistentDataContainer pdc, NamespacedKey... keys) {
        Set<NamespacedKey> presentKeys = pdc.getKeys();
        for (NamespacedKey key : keys) {
            if (presentKeys.contains(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: " MyPlugin:Some Key " is trimmed, split at the first colon and becomes
     * myplugin:some_key. Blank input gives the default namespace with key flag. Text with no colon
     * stays in the default namespace. A leading colon also keeps the default namespace, and the
     * colon is sanitized into the key as an underscore.
     */
    public static NamespacedKey parseKey(String raw) {
        if (raw == null || raw.isBlank()) {
            return new NamespacedKey(DEFAULT_NAMESPACE, "flag");
        }
        String trimmed = raw.trim();
        int split = trimmed.indexOf(':');
        if (split > 0) {
            String namespace = sanitizeNamespace(trimmed.substring(0, split));
            String key = sanitizeKey(trimmed.substring(split + 1));
            return new NamespacedKey(namespace, key);
        }
        return new NamespacedKey(DEFAULT_NAMESPACE, sanitizeKey(trimmed));
    }

    /**
     * Lowercases the text, then maps every character outside a-z, 0-9, '.', '_' and '-' to '_'.
     * The length stays the same.
     */
    private static String sanitizeNamespace(String value) {
        String lower = value == null ? "" : value.toLowerCase(Locale.ROOT);
        StringBuilder sanitized = new StringBuilder(lower.length());
        for (int i = 0; i < lower.length(); i++) {
            char current = lower.charAt(i);
            boolean valid = (current >= 'a' && current <= 'z')
                    || (current >= '0' && current <= '9')
                    || current == '.'
                    || current == '_'
                    || current == '-';
            sanitized.append(valid ? current : '_');
        }
        return sanitized.toString();
    }

    /**
     * Same mapping as sanitizeNamespace, except '/' is kept and '.' becomes '_'. Example: "a.b/c"
     * gives "a_b/c".
     */
    private static String sanitizeKey(String value) {
        String lower = value == null ? "" : value.toLowerCase(Locale.ROOT);
        StringBuilder sanitized = new StringBuilder(lower.length());
        for (int i = 0; i < lower.length(); i++) {
            char current = lower.charAt(i);
            boolean valid = (current >= 'a' && current <= 'z')
                    || (current >= '0' && current <= '9')
                    || current == '/'
                    || current == '_'
                    || current == '-';
            sanitized.append(valid ? current : '_');
        }
        return sanitized.toString();
    }
}
