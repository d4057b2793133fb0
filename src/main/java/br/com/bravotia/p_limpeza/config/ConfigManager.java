/*
 * Loads three YAML files (config, menu, messages) from the plugin data folder, first copying each
 * bundled default if the file is absent. It exposes typed getters over the main file, with
 * fallback defaults and lower bounds. After every load it turns the raw blacklist lists into
 * ready-made sets (worlds, materials, entity types, NBT keys, metadata names, protection tags), so
 * callers can test membership without reparsing strings. Every getter that reads config requires
 * loadConfig to have run first, because config stays null until then. Reloading reruns the same
 * load and replaces each cached set.
 */
package br.com.bravotia.p_limpeza.config;

import br.com.bravotia.p_limpeza.utils.EntityUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.plugin.java.JavaPlugin;

public class ConfigManager {

    private final JavaPlugin plugin;
    private FileConfiguration config;
    private FileConfiguration menuConfig;
    private FileConfiguration messagesConfig; 

      /**
       * Each cache starts as an empty immutable set and is replaced whole on rebuild. Volatile
       * lets other threads see the new reference, but each field is swapped separately, so a
       * reader during a reload can see new sets next to old ones.
       */
      private volatile Set<String> cachedIgnoredWorlds = Set.of();
    private volatile Set<Material> cachedIgnoredMaterials = Set.of();
    private volatile Set<EntityType> cachedIgnoredEntities = Set.of();
    private volatile Set<NamespacedKey> cachedItemNbtKeys = Set.of();
    private volatile Set<NamespacedKey> cachedEntityNbtKeys = Set.of();
    private volatile Set<String> cachedMetadataBlacklist = Set.of();
    private volatile Set<String> cachedProtectedEntities = Set.of();

    public ConfigManager(JavaPlugin plugin) { this.plugin = plugin; }


    /**
     * Order matters: the three files must be loaded before rebuildCaches, since the cache builders
     * read their lists through the getters on config.
     */
    public void loadConfig() {
        this.config = loadYaml("config.yml");
        this.menuConfig = loadYaml("menu.yml");
        this.messagesConfig = loadYaml("messages.yml"); 
        rebuildCaches();
    }

    /**
     * Same work as loadConfig. The FileConfiguration objects are new instances, so references
     * taken from earlier getConfig calls keep the old values.
     */
    public void reloadConfig() { loadConfig(); }

    /**
     * Ensures the file exists, then parses it. It never returns null, because any exception is
     * logged and replaced by an empty configuration, whose getters then yield the defaults passed
     * in code.
     */
    private FileConfiguration loadYaml(String resourceName) {
        loadResource(resourceName);
        File file = new File(plugin.getDataFolder(), resourceName);
        try {

            return YamlConfiguration.loadConfiguration(file);
        } catch (Exception e) {
            plugin.getLogger().severe("Erro ao carregar " + resourceName + ": " + e.getMessage());
            return new YamlConfiguration();
        }
    }

    /**
     * An existing file is left untouched, so user edits survive reloads. Otherwise the bundled
     * copy is extracted; if the JAR has none, an empty file (plus missing parent folders) is
     * created so the later parse finds something. Failures are logged, not thrown.
     */
    private void loadResource(String resourceName) {
        File file = new File(plugin.getDataFolder(), resourceName);
        if (file.exists()) return;
        try {
            if (plugin.getResource(resourceName) != null) {
                // false means an existing file is never overwritten; the exists check above
                // already returns early in that case.
                plugin.saveResource(resourceName, false);
                plugin.getLogger().info("Arquivo " + resourceName + " criado com sucesso.");
            } else {
                plugin.getLogger().warning("Recurso incorporado '" + resourceName + "' não encontrado no JAR. Um arquivo vazio será criado.");
                File parentDir = file.getParentFile();
                if (parentDir != null && !parentDir.exists()) {
                    parentDir.mkdirs();
                }
                file.createNewFile();
            }
        } catch (Exception e) {
            plugin.getLogger().severe("Erro ao salvar o recurso " + resourceName + ": " + e.getMessage());
        }
    }

    /**
     * Each cache is derived from the current config, and a blacklist entry that cannot be parsed
     * is silently dropped here. ConfigValidator is what reports bad item and entity names.
     */
    private void rebuildCaches() {
        this.cachedIgnoredWorlds = toLowerCaseSet(getWorldBlacklist());
        this.cachedIgnoredMaterials = buildMaterialCache(getItemsBlacklist());
        this.cachedIgnoredEntities = buildEntityTypeCache(getEntitiesBlacklist());
        this.cachedItemNbtKeys = buildNamespacedKeyCache(getItemsNbtTagBlacklist());
        this.cachedEntityNbtKeys = buildNamespacedKeyCache(getEntitiesNbtTagBlacklist());
        this.cachedMetadataBlacklist = trimToSet(getMetadataBlacklist());
        this.cachedProtectedEntities = buildProtectedEntitiesCache();
    }

    /**
     * Unrecognized names are skipped, e.g. ["BEDROCK:0", "FOO", ""] gives {BEDROCK}. EnumSet keeps
     * lookups cheap, and the unmodifiable wrapper stops callers from changing the shared cache.
     */
    private Set<Material> buildMaterialCache(List<String> rawList) {
        EnumSet<Material> materials = EnumSet.noneOf(Material.class);
        for (String raw : rawList) {
            Material material = normalizeMaterial(raw);
            if (material != null) {
                materials.add(material);
            }
        }
        return materials.isEmpty() ? Set.of() : Collections.unmodifiableSet(materials);
    }

    private Set<EntityType> buildEntityTypeCache(List<String> rawList) {
        EnumSet<EntityType> entityTypes = EnumSet.noneOf(EntityType.class);
        for (String raw : rawList) {
            EntityType entityType = normalizeEntityType(raw);
            if (entityType != null) {
                entityTypes.add(entityType);
            }
        }
        return entityTypes.isEmpty() ? Set.of() : Collections.unmodifiableSet(entityTypes);
    }

    /**
     * Blank entries and entries that EntityUtils.parseKey rejects with an exception are dropped;
     * the result is an immutable copy.
     */
    private Set<NamespacedKey> buildNamespacedKeyCache(List<String> rawList) {
        if (rawList == null || rawList.isEmpty()) {
            return Set.of();
        }
        Set<NamespacedKey> keys = new HashSet<>();
        for (String raw : rawList) {
            if (raw == null || raw.isBlank()) {
                continue;
            }
            try {
                keys.add(EntityUtils.parseKey(raw));
            } catch (Exception ignored) {
            }
        }
        return keys.isEmpty() ? Set.of() : Set.copyOf(keys);
    }

    /**
     * Builds a set of fixed lowercase tags, one per enabled protection flag. With default flags it
     * holds citizens, guardian and mythicmobs, because the renamed and auramobs flags default to
     * false.
     */
    private Set<String> buildProtectedEntitiesCache() {
        Set<String> protectedEntities = new HashSet<>();
        if (isProtectCitizens()) protectedEntities.add("citizens");
        if (isProtectGuardian()) protectedEntities.add("guardian");
        if (isProtectMythicMobs()) protectedEntities.add("mythicmobs");
        if (isBlacklistAuraMobs()) protectedEntities.add("auramobs");
        if (isBlacklistRenamed()) protectedEntities.add("renamed");
        return protectedEntities.isEmpty() ? Set.of() : Set.copyOf(protectedEntities);
    }

    /**
     * Trims and lowercases with Locale.ROOT so the result doesn't depend on the server's default
     * locale. For example, " World_Nether " becomes "world_nether", and entries that are equal
     * after normalization collapse into one.
     */
    private Set<String> toLowerCaseSet(List<String> rawList) {
        if (rawList == null || rawList.isEmpty()) {
            return Set.of();
        }
        Set<String> values = new HashSet<>();
        for (String raw : rawList) {
            if (raw == null || raw.isBlank()) {
                continue;
            }
            values.add(raw.trim().toLowerCase(Locale.ROOT));
        }
        return values.isEmpty() ? Set.of() : Set.copyOf(values);
    }

    /**
     * Same as toLowerCaseSet but keeps the case, so stored metadata names differ from the config
     * only by surrounding spaces.
     */
    private Set<String> trimToSet(List<String> rawList) {
        if (rawList == null || rawList.isEmpty()) {
            return Set.of();
        }
        Set<String> values = new HashSet<>();
        for (String raw : rawList) {
            if (raw == null || raw.isBlank()) {
                continue;
            }
            values.add(raw.trim());
        }
        return values.isEmpty() ? Set.of() : Set.copyOf(values);
    }

    private Material normalizeMaterial(String token) {
        if (token == null || token.isBlank()) {
            return null;
        }
        String normalized = token.trim();
        // remove sufixo legado ":<data>" (ex.: "BEDROCK:0")
        int colon = normalized.lastIndexOf(':');
        // colon > 0 skips a leading colon, and only an all-digit tail is stripped. So "BEDROCK:0"
        // becomes "BEDROCK", while "minecraft:stone" is kept whole for matchMaterial.
        if (colon > 0) {
            String tail = normalized.substring(colon + 1);
            if (isNumeric(tail)) {
                normalized = normalized.substring(0, colon);
            }
        }
        Material material = Material.matchMaterial(normalized);
        if (material != null) {
            return material;
        }
        // tenta novamente sem o namespace (ex.: "plugin:STONE")
        int namespace = normalized.indexOf(':');
        // E.g. "plugin:STONE" fails the first match and is retried as "STONE"; a name without a
        // colon that failed returns null.
        if (namespace > 0) {
            return Material.matchMaterial(normalized.substring(namespace + 1));
        }
        return null;
    }

    /**
     * Names are compared against enum constants in upper case, so "zombie" matches ZOMBIE, and the
     * misspelling SNIFER is mapped to SNIFFER. Anything else unknown becomes null and is dropped
     * by the caller.
     */
    private EntityType normalizeEntityType(String token) {
        if (token == null || token.isBlank()) {
            return null;
        }
        String normalized = token.trim().toUpperCase(Locale.ROOT);
        if ("SNIFER".equals(normalized)) {
            normalized = "SNIFFER";
        }
        try {
            return EntityType.valueOf(normalized);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * True only for a non-empty string of digit characters, so "0" and "15" count but "" and "-1"
     * do not.
     */
    private boolean isNumeric(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }


    public FileConfiguration getConfig() { return config; }
    public FileConfiguration getMenuConfig() { return menuConfig; }


    /**
     * Unlike getConfig and getMenuConfig, this never returns null: before loadConfig it hands out
     * a new empty configuration on each call.
     */
    public FileConfiguration getMessagesConfig() { return messagesConfig != null ? messagesConfig : new YamlConfiguration(); }

    public boolean isDebugMode() { return config.getBoolean("debug-mode", false); }


    public String getStorageType() { return config.getString("database.storage-type", "SQLITE"); }
    public boolean isAsyncHistoryCacheEnabled() { return config.getBoolean("database.async-history-cache", true); }
    public String getDatabaseHost() { return config.getString("database.data.host", "localhost"); }
    public int getDatabasePort() { return config.getInt("database.data.port", 3306); }
    public String getDatabaseName() { return config.getString("database.data.database", ""); }
    public String getDatabaseUsername() { return config.getString("database.data.username", ""); }
    public String getDatabasePassword() { return config.getString("database.data.password", ""); }

    /**
     * Interval read from general.time, default 130, clamped to at least 5, so a configured 0 or 2
     * yields 5.
     */
    public int getCleanupTime() {
        return Math.max(5, config.getInt("general.time", 130));
    }

    public boolean isCleanItems() { return config.getBoolean("general.items", true); }
    public boolean isCleanEntities() { return config.getBoolean("general.entities", true); }

    /**
     * Batch size is at least 25, and the per-tick time budget and the delay between batches are at
     * least 1, so zero or negative settings become 25, 1 and 1.
     */
    public int getCleanupBatchSize() { return Math.max(25, config.getInt("cleanup.batch-size", 300)); }
    public long getCleanupMaxMsPerTick() { return Math.max(1L, config.getLong("cleanup.max-ms-per-tick", 3L)); }
    public long getCleanupDelayBetweenBatchesTicks() { return Math.max(1L, config.getLong("cleanup.delay-between-batches-ticks", 1L)); }

    public boolean isBlacklistRenamed() { return config.getBoolean("general.blacklist-renamed", false); }
    public boolean isBlacklistAuraMobs() { return config.getBoolean("general.blacklist-auramobs", false); }
    public boolean isProtectMythicMobs() { return config.getBoolean("general.protect-mythicmobs", true); }
    public boolean isProtectCitizens() { return config.getBoolean("general.protect-citizens", true); }
    public boolean isProtectGuardian() { return config.getBoolean("general.protect-guardian", true); }

    /**
     * These return the raw lists on each call. Membership tests should use the cached sets below,
     * which are trimmed, normalized and parsed.
     */
    public List<String> getWorldBlacklist() { return config.getStringList("general.world-blacklist"); }
    public List<String> getItemsBlacklist() { return config.getStringList("general.items-blacklist"); }
    public List<String> getItemsNbtTagBlacklist() { return config.getStringList("general.items-nbt-tag-blacklist"); }
    public List<String> getEntitiesBlacklist() { return config.getStringList("general.entities-blacklist"); }
    public List<String> getEntitiesNbtTagBlacklist() { return config.getStringList("general.entities-nbt-tag-blacklist"); }

    public List<String> getMetadataBlacklist() { return config.getStringList("general.metadata-blacklist"); }

    /**
     * Reads return whichever set the last rebuild published; the sets are immutable and only
     * change on the next loadConfig.
     */
    public Set<String> getCachedIgnoredWorlds() { return cachedIgnoredWorlds; }
    public Set<Material> getCachedIgnoredMaterials() { return cachedIgnoredMaterials; }
    public Set<EntityType> getCachedIgnoredEntities() { return cachedIgnoredEntities; }
    public Set<NamespacedKey> getCachedItemNbtKeys() { return cachedItemNbtKeys; }
    public Set<NamespacedKey> getCachedEntityNbtKeys() { return cachedEntityNbtKeys; }
    public Set<String> getCachedMetadataBlacklist() { return cachedMetadataBlacklist; }
    public Set<String> getCachedProtectedEntities() { return cachedProtectedEntities; }

    public boolean isChunkLimiterEnabled() { return config.getBoolean("chunk-limiter.enabled", false); }
    public List<String> getChunkLimiterWhitelist() { return config.getStringList("chunk-limiter.whitelist"); }

    public String getSoundCommand() { return config.getString("sounds.command.sound", "NOTE_PLING"); }
    /**
     * Both default to 20.0 when unset and serve as fallbacks for the per-category overloads below.
     */
    public float getSoundVolume() { return (float) config.getDouble("sounds.volume", 20.0); }
    public float getSoundPitch() { return (float) config.getDouble("sounds.pitch", 20.0); }

    /**
     * Looks up sounds.<category>.volume or .pitch and falls back to the global value. For example,
     * with no sounds.timer.pitch the timer pitch is sounds.pitch, or 20.0.
     */
    public float getSoundVolume(String category) { return (float) config.getDouble("sounds." + category + ".volume", getSoundVolume()); }
    public float getSoundPitch(String category) { return (float) config.getDouble("sounds." + category + ".pitch", getSoundPitch()); }
    public List<String> getSoundTimer() { return config.getStringList("sounds.timer-sounds"); }

    public List<String> getMessageTimerChat() { return config.getStringList("message-timer.chat"); }
    public List<String> getMessageTimerActionbar() { return config.getStringList("message-timer.actionbar"); }
    public List<String> getMessageTimerTitle() { return config.getStringList("message-timer.title"); }

    public boolean isTimerChatEnabled() { return config.getBoolean("message-timer.enabled.chat", true); }
    public boolean isTimerActionbarEnabled() { return config.getBoolean("message-timer.enabled.actionbar", true); }
    public boolean isTimerTitleEnabled() { return config.getBoolean("message-timer.enabled.title", true); }

    public boolean isDropCleanupEnabled() { return config.getBoolean("drop-cleanup.enabled", false); }
    /**
     * Clamps: expiry is at least 1 second, batch size at least 10, and the owner-only window at
     * least 0, so a negative owner-only value becomes 0.
     */
    public int getDropCleanupSeconds() { return Math.max(1, config.getInt("drop-cleanup.seconds", 45)); }
    public int getDropCleanupBatchSize() { return Math.max(10, config.getInt("drop-cleanup.batch-size", 100)); }
    public int getDropOwnerOnlySeconds() { return Math.max(0, config.getInt("drop-cleanup.owner-only-seconds", 0)); }
    public boolean isDropRespectItemsBlacklist() { return config.getBoolean("drop-cleanup.respect-items-blacklist", true); }
    public boolean isDropRespectNbtBlacklist() { return config.getBoolean("drop-cleanup.respect-nbt-blacklist", true); }

    public boolean isActiveChunkSweepEnabled() { return config.getBoolean("active-chunk-sweep.enabled", false); }
    public int getActiveChunkSweepMaxChunksPerTick() { return Math.max(1, config.getInt("active-chunk-sweep.max-chunks-per-tick", 2)); }

    public boolean isDropHologramEnabled() { return config.getBoolean("drop-cleanup.hologram.enabled", false); }
    public double getDropHologramYOffset() { return config.getDouble("drop-cleanup.hologram.y-offset", 0.90); }
    public String getDropHologramFormat() { return config.getString("drop-cleanup.hologram.format", "&e{seconds}s"); }

    public boolean isDiscordWebhookEnabled() { return config.getBoolean("discord.webhook.enabled", false); }
    /**
     * The urls list takes precedence; only if it is empty is the single url string split on
     * commas, e.g. "a, ,b" gives [a, b]. A missing or blank string yields an immutable empty list,
     * otherwise a new mutable list.
     */
    public List<String> getDiscordWebhookUrls() {
        List<String> urls = config.getStringList("discord.webhook.urls");
        if (!urls.isEmpty()) return urls;
        // alternativa: uma única string com URLs separadas por vírgula
        String single = config.getString("discord.webhook.url", "");
        if (single == null || single.isBlank()) return List.of();
        String[] parts = single.split(",");
        List<String> parsed = new ArrayList<>();
        for (String part : parts) {
            if (part == null) continue;
            String v = part.trim();
            if (!v.isBlank()) parsed.add(v);
        }
        return parsed;
    }
    public String getDiscordWebhookUsername() { return config.getString("discord.webhook.username", "P_Limpeza"); }
    public String getDiscordWebhookAvatarUrl() { return config.getString("discord.webhook.avatar-url", ""); }
    public String getDiscordWebhookContent() { return config.getString("discord.webhook.content", ""); }

    public String getDiscordServerName() { return config.getString("discord.server-name", "REDE MC"); }

    public String getDiscordEmbedAuthorName() { return config.getString("discord.embed.author.name", "Central P_Limpeza"); }
    public String getDiscordEmbedAuthorIconUrl() { return config.getString("discord.embed.author.icon-url", ""); }
    public String getDiscordEmbedTitle() { return config.getString("discord.embed.title", "P_Limpeza - Limpeza concluida"); }
    public String getDiscordEmbedDescription() { return config.getString("discord.embed.description", "A limpeza terminou.<nl>Confira o resumo abaixo:"); }
    public String getDiscordEmbedColor() { return config.getString("discord.embed.color", "#F1C40F"); }
    public String getDiscordEmbedThumbnailUrl() { return config.getString("discord.embed.thumbnail-url", ""); }
    public String getDiscordEmbedBannerUrl() { return config.getString("discord.embed.banner-url", ""); }
    public String getDiscordEmbedFooterText() { return config.getString("discord.embed.footer.text", "P_Limpeza - {date} {time}"); }
    public String getDiscordEmbedFooterIconUrl() { return config.getString("discord.embed.footer.icon-url", ""); }
    public boolean isDiscordEmbedShowTopItems() { return config.getBoolean("discord.embed.show-top-items", true); }
    /**
     * Limit clamped to at least 1, default 5.
     */
    public int getDiscordEmbedTopItemsLimit() { return Math.max(1, config.getInt("discord.embed.top-items-limit", 5)); }
}
