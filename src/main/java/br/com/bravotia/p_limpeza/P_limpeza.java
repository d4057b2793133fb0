/*
 * Runs the plugin's startup and shutdown, building the cleanup components in a fixed order.
 * onEnable loads and validates the configuration, opens the database, installs the hooks into
 * EntityUtils, and then creates the dropped-item manager and the entity limiter. It creates
 * CleanupTask only after those, because that task receives both through setters. The menu, the
 * lixeiro command and the dropped-item listener are registered last, followed by a sweep task that
 * repeats every 20 ticks. onConfigReloaded sends a reload to each component and recreates the
 * hooks. onDisable cancels the scheduled work before it closes the database.
 */
package br.com.bravotia.p_limpeza;

import br.com.bravotia.p_limpeza.cleanup.ChunkEntryLimiter;
import br.com.bravotia.p_limpeza.cleanup.CleanupTask;
import br.com.bravotia.p_limpeza.cleanup.EntityLimiter;
import br.com.bravotia.p_limpeza.cleanup.OverflowTrimTask;
import br.com.bravotia.p_limpeza.commands.LixeiroCommand;
import br.com.bravotia.p_limpeza.config.ConfigManager;
import br.com.bravotia.p_limpeza.config.ConfigValidator;
import br.com.bravotia.p_limpeza.database.DatabaseManager;
import br.com.bravotia.p_limpeza.discord.DiscordWebhookService;
import br.com.bravotia.p_limpeza.drop.DroppedItemManager;
import br.com.bravotia.p_limpeza.hooks.CitizensHook;
import br.com.bravotia.p_limpeza.hooks.GuardianHook;
import br.com.bravotia.p_limpeza.hooks.MythicMobsHook;
import br.com.bravotia.p_limpeza.listeners.DroppedItemListener;
import br.com.bravotia.p_limpeza.menu.MainMenu;
import br.com.bravotia.p_limpeza.menu.MenuManager;
import br.com.bravotia.p_limpeza.tasks.DroppedItemSweepTask;
import br.com.bravotia.p_limpeza.utils.EntityUtils;
import br.com.bravotia.p_limpeza.utils.MessageUtils;
import br.com.bravotia.p_limpeza.utils.PlaceholderUtils;
import br.com.bravotia.p_limpeza.utils.VersionUtils;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class P_limpeza extends JavaPlugin {
    private ConfigManager configManager;
    private DatabaseManager databaseManager;
    private CleanupTask cleanupTask;
    private EntityLimiter entityLimiter;
    private MenuManager menuManager;
    /**
     * Only set when Paper's EntityMoveEvent class is missing and the periodic trim task is used;
     * otherwise it stays null, which onDisable checks before cancelling.
     */
    private BukkitTask overflowTask;
    private BukkitTask droppedItemSweepTask;
    private MythicMobsHook mythicHook;
    private GuardianHook guardianHook;
    private CitizensHook citizensHook;
    private DroppedItemManager droppedItemManager;
    private DiscordWebhookService discordWebhookService;

    @Override
    public void onEnable() {
        logActivationMessage();

        // Configuration is loaded and validated before anything else because every component built
        // below receives configManager.
        configManager = new ConfigManager(this);
        configManager.loadConfig();
        ConfigValidator.validate(this, configManager);
        discordWebhookService = new DiscordWebhookService(this, configManager);

        databaseManager = new DatabaseManager(this, configManager);
        databaseManager.initialize();

        initializeHooks();
        droppedItemManager = new DroppedItemManager(this, configManager);
        entityLimiter = new EntityLimiter(this, configManager);
        // The limiter is both a listener and a shared object: the chunk limiter and the cleanup
        // task below receive this same instance.
        getServer().getPluginManager().registerEvents(entityLimiter, this);
        // Must run after entityLimiter is assigned, since both the Paper listener and the fallback
        // task are built around it.
        registerChunkLimiter();

        cleanupTask = new CleanupTask(this, configManager, databaseManager);
        // The setters run before start() so the first cleanup run can notify the item manager and
        // the limiter; CleanupTask skips those notifications when either reference is null.
        cleanupTask.setDroppedItemManager(droppedItemManager);
        cleanupTask.setEntityLimiter(entityLimiter);
        cleanupTask.start();
        // PlaceholderUtils keeps a static reference to the running task, so it can read values
        // such as timeLeft from it.
        PlaceholderUtils.setCleanupTask(cleanupTask);
        menuManager = new MenuManager(this, new MainMenu(configManager, databaseManager), configManager, databaseManager);
        getServer().getPluginManager().registerEvents(menuManager, this);

        LixeiroCommand lixeiroCommand = new LixeiroCommand(this, configManager, cleanupTask, menuManager);
        // getCommand returns null when "lixeiro" is not declared in the plugin descriptor; the
        // check keeps enabling from failing in that case.
        if (getCommand("lixeiro") != null) {
            getCommand("lixeiro").setExecutor(lixeiroCommand);
            getCommand("lixeiro").setTabCompleter(lixeiroCommand);
        }
        getServer().getPluginManager().registerEvents(new DroppedItemListener(this, droppedItemManager, configManager), this);
        // First run after 20 ticks, then every 20 ticks; the handle is kept so onDisable can
        // cancel it.
        droppedItemSweepTask = new DroppedItemSweepTask(this, droppedItemManager, configManager).runTaskTimer(this, 20L, 20L);
    }

    @Override
    public void onDisable() {
        // Every field is null-checked because onEnable may have stopped partway; the database is
        // closed only after the tasks and the item manager are shut down.
        if (cleanupTask != null) cleanupTask.shutdown();

        if (overflowTask != null) {
            overflowTask.cancel();
            overflowTask = null;
        }
        if (droppedItemSweepTask != null) {
            droppedItemSweepTask.cancel();
            droppedItemSweepTask = null;
        }
        if (droppedItemManager != null) {
            droppedItemManager.shutdown();
        }
        
        if (databaseManager != null) databaseManager.close();
        
        String deactivationMessage = MessageUtils.colorize(
            "&a=== [&bP_Limpeza&f] ===\n" +
            "&aPlugin desativado com sucesso!\n" +
            "&bObrigado por usar o P_Limpeza!\n" +
            "&a======================="
        );
        
        // Converts each unescaped & colour code (digits, a-f, k-o, r) to the section-sign form, so
        // "&aOk" becomes "§aOk"; a code preceded by a backslash is left as is.
        getLogger().info(deactivationMessage.replaceAll("(?<!\\\\)&([0-9a-fk-or])", "§$1"));
    }

    /**
     * Validation runs before the components re-read configManager. The limiter rebuilds its limits
     * before the chunk cache is cleared, so cached chunk data is dropped once the new limits are
     * in place. The Paper-or-fallback choice made at enable is not revisited here.
     */
    public void onConfigReloaded() {
        ConfigValidator.validate(this, configManager);
        if (cleanupTask != null) cleanupTask.reload();
        if (entityLimiter != null) {
            entityLimiter.rebuildLimitsFromConfig();
            entityLimiter.invalidateChunkCache();
        }
        if (droppedItemManager != null) droppedItemManager.reload();
        if (discordWebhookService != null) discordWebhookService.reload();
        if (databaseManager != null) databaseManager.onConfigReloaded();
        initializeHooks();
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public DiscordWebhookService getDiscordWebhookService() {
        return discordWebhookService;
    }

    /**
     * Creates new hook instances and publishes them through the static EntityUtils setters, so
     * each call, including the one on reload, replaces the previous hooks.
     */
    private void initializeHooks() {
        mythicHook = new MythicMobsHook(this);
        guardianHook = new GuardianHook();
        citizensHook = new CitizensHook(this);
        EntityUtils.setMythicHook(mythicHook);
        EntityUtils.setGuardianHook(guardianHook);
        EntityUtils.setCitizensHook(citizensHook);
        if (guardianHook.isEnabled()) {
            getLogger().info("[P_Limpeza] P_addonguardiao detectado: guardiões protegidos da limpeza.");
        } else {
            getLogger().info("[P_Limpeza] P_addonguardiao não detectado.");
        }
    }

    private void registerChunkLimiter() {
        try {
            // Paper is detected by class presence alone: if this event class loads, chunk limits
            // are enforced on each move; otherwise the catch branch starts the periodic trim task.
            Class.forName("io.papermc.paper.event.entity.EntityMoveEvent");
            getServer().getPluginManager().registerEvents(new ChunkEntryLimiter(configManager, entityLimiter), this);
            getLogger().info("[P_Limpeza] Paper detectado: limite por chunk aplicado na entrada da chunk.");
        } catch (ClassNotFoundException e) {
            // Fallback trim runs first after 40 ticks and then every 40 ticks; its handle goes
            // into overflowTask for onDisable.
            overflowTask = new OverflowTrimTask(configManager, entityLimiter).runTaskTimer(this, 40L, 40L);
            getLogger().info("[P_Limpeza] Paper não detectado: usando fallback periódico para o chunk-limiter.");
        }
    }

    private void logActivationMessage() {
        String javaVersion = System.getProperty("java.version");
        // Only a prefix check: "21.0.2" passes, while "17.0.9" or "22" logs a warning; enabling
        // continues either way.
        if (!javaVersion.startsWith("21")) {
            getLogger().warning("Este plugin foi projetado para Java 21 (Minecraft 1.21.x). Versão atual: " + javaVersion + ".");
        }

        // A server below 1.21.0, as reported by VersionUtils, only produces a warning.
        if (!VersionUtils.isAtLeast(1, 21, 0)) {
            getLogger().warning("Este plugin foi projetado para a linha Paper 1.21.x. Versão do servidor detectada: " + VersionUtils.getBukkitVersion() + ".");
        }
        
        String activationMessage = MessageUtils.colorize(
            "=== [&aP_Limpeza&f] ===\n" +
            "&aPlugin ativado com sucesso!\n" +
            "&fVersão: " + getDescription().getVersion() + "\n" +
            "&aOtimize seu servidor com limpeza automática!\n" +
            "======================="
        );
        
        getLogger().info(activationMessage.replaceAll("(?<!\\\\)&([0-9a-fk-or])", "§$1"));
    }
}
