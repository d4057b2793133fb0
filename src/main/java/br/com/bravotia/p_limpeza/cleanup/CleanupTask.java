/*
 * Counts down once a second to a cleanup that removes dropped items and non-player entities from
 * every loaded chunk. Each tick of run decrements timeLeft and sends the chat, actionbar, title
 * and sound notices keyed to the remaining seconds. At zero it creates a CleanupRun plus a second
 * repeating task that calls processNextBatch until the run reports it has finished.
 * finishCleanupRun then stores the totals, resets the countdown, saves a record asynchronously and
 * broadcasts the result. activeCleanupRun is the shared in-progress flag: the countdown pauses
 * while it is set, and reload or shutdown clear it, discarding partial counts.
 */
package br.com.bravotia.p_limpeza.cleanup;

import br.com.bravotia.p_limpeza.P_limpeza;
import br.com.bravotia.p_limpeza.config.ConfigManager;
import br.com.bravotia.p_limpeza.database.DatabaseManager;
import br.com.bravotia.p_limpeza.drop.DroppedItemManager;
import br.com.bravotia.p_limpeza.utils.EntityUtils;
import br.com.bravotia.p_limpeza.utils.ItemUtils;
import br.com.bravotia.p_limpeza.utils.MessageUtils;
import br.com.bravotia.p_limpeza.utils.PlaceholderUtils;
import br.com.bravotia.p_limpeza.utils.SoundUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class CleanupTask extends BukkitRunnable {
    private final P_limpeza plugin;
    private final ConfigManager configManager;
    private final DatabaseManager databaseManager;
    private final SoundUtils soundUtils;
    /**
     * Seconds left until the next cleanup; reset to the configured cleanup time at construction,
     * on reload and at the end of each run, and at or below zero while a run is active.
     */
    private int timeLeft;
    /**
     * Totals of the last completed run; both stay 0 until a run finishes, and a cancelled run
     * leaves them unchanged.
     */
    private int lastItemsRemoved;
    private int lastEntitiesRemoved;
    private BukkitTask cleanupBatchTask;
    /**
     * Non-null exactly while a cleanup run is in progress.
     */
    private CleanupRun activeCleanupRun;
    private DroppedItemManager droppedItemManager;
    private EntityLimiter entityLimiter;

    public CleanupTask(P_limpeza plugin, ConfigManager configManager, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.databaseManager = databaseManager;
        this.soundUtils = new SoundUtils(plugin);
        this.timeLeft = configManager.getCleanupTime();
    }

    public void start() {
        // First tick after 20 ticks, then every 20. With a cleanup time of 300, the first
        // decrement gives 299 before any notice is sent, so an entry keyed "300," never fires and
        // the run starts on the 300th tick of this task.
        this.runTaskTimer(plugin, 20L, 20L);
    }

    public void setDroppedItemManager(DroppedItemManager droppedItemManager) {
        this.droppedItemManager = droppedItemManager;
    }

    public void setEntityLimiter(EntityLimiter entityLimiter) {
        this.entityLimiter = entityLimiter;
    }

    @Override
    public void run() {
        // While batches are running the countdown stays frozen, so timeLeft keeps its value until
        // finishCleanupRun resets it.
        if (isCleanupInProgress()) {
            return;
        }
        timeLeft--;
        if (timeLeft <= 0) {
            startCleanupRun();
        } else {
            sendNotifications(timeLeft);
        }
    }

    public void reload() {
        // Any run in progress is abandoned without saving or announcing it, and the countdown
        // restarts from the newly configured time.
        cancelActiveCleanupRun();
        this.timeLeft = configManager.getCleanupTime();
    }

    public void shutdown() {
        cancelActiveCleanupRun();
        try {
            // BukkitRunnable.cancel throws IllegalStateException when the task was never
            // scheduled, for example if shutdown comes before start(); that case is ignored.
            cancel();
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * Ignored while a run is in progress; otherwise the run starts immediately instead of on the
     * next countdown tick.
     */
    public void forceCleanup() {
        if (isCleanupInProgress()) {
            return;
        }
        this.timeLeft = 0;
        startCleanupRun();
    }
    
    public int getTimeLeft() {
        return timeLeft;
    }
    
    public int getLastItemsRemoved() {
        return lastItemsRemoved;
    }
    
    public int getLastEntitiesRemoved() {
        return lastEntitiesRemoved;
    }

    private boolean isCleanupInProgress() {
        return activeCleanupRun != null;
    }

    private void startCleanupRun() {
        if (activeCleanupRun != null) {
            return;
        }

        activeCleanupRun = new CleanupRun();
        // Batches start one tick after the run begins and repeat every interval ticks. Each batch
        // is bounded by both batchSize and the per-tick time budget in CleanupRun.
        long interval = configManager.getCleanupDelayBetweenBatchesTicks();
        cleanupBatchTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Reads the shared field on every tick, so if reload or shutdown cleared it
                // between ticks, this task cancels itself instead of continuing.
                CleanupRun currentRun = activeCleanupRun;
                if (currentRun == null) {
                    cancel();
                    return;
                }

                boolean finished = currentRun.processNextBatch();
                if (!finished) {
                    return;
                }

                // finishCleanupRun clears cleanupBatchTask, but cancel() still works because it
                // acts on this anonymous runnable itself.
                finishCleanupRun(currentRun);
                cancel();
            }
        }.runTaskTimer(plugin, 1L, interval);
    }

    private void finishCleanupRun(CleanupRun cleanupRun) {
        this.lastItemsRemoved = cleanupRun.itemsRemovedQty;
        this.lastEntitiesRemoved = cleanupRun.entitiesRemovedQty;
        activeCleanupRun = null;
        cleanupBatchTask = null;
        timeLeft = configManager.getCleanupTime();

        int itemsRemoved = cleanupRun.itemsRemovedQty;
        int entitiesRemoved = cleanupRun.entitiesRemovedQty;
        // Unmodifiable snapshot taken on the main thread; the asynchronous save and the webhook
        // both read this copy.
        Map<Material, Integer> removedCounts = Map.copyOf(cleanupRun.removedCounts);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () ->
            databaseManager.saveCleanupRecord(itemsRemoved, entitiesRemoved, removedCounts)
        );

        int totalRemoved = itemsRemoved + entitiesRemoved;
        if (configManager.isTimerChatEnabled()) {
            // The final notice uses the "0," entry of each timer list. For example, "0,&aLimpos
            // {total}" with 12 items and 3 entities removed sends "&aLimpos 15". If no such entry
            // exists, the built-in text is used.
            String finalMessage = configManager.getMessageTimerChat().stream()
                .filter(message -> message.startsWith("0,"))
                .map(message -> message.split(",", 2)[1])
                .findFirst()
                .orElse("&eForam removidos &e&l{total}&e itens/entidades!")
                .replace("{total}", String.valueOf(totalRemoved));
            MessageUtils.sendChatMessage(PlaceholderUtils.replacePlaceholders(finalMessage));
        }

        if (configManager.isTimerActionbarEnabled()) {
            String finalActionbar = configManager.getMessageTimerActionbar().stream()
                .filter(message -> message.startsWith("0,"))
                .map(message -> message.split(",", 2)[1])
                .findFirst()
                .orElse("&eForam removidos &e&l{total}&e itens/entidades!")
                .replace("{total}", String.valueOf(totalRemoved));
            MessageUtils.sendActionbar(PlaceholderUtils.replacePlaceholders(finalActionbar));
        }

        if (configManager.isTimerTitleEnabled()) {
            String finalTitle = configManager.getMessageTimerTitle().stream()
                .filter(message -> message.startsWith("0,"))
                .map(message -> message.split(",", 2)[1])
                .findFirst()
                .orElse("&eLixeiro<nl>&7{total} limpezas.")
                .replace("{total}", String.valueOf(totalRemoved));
            // Split at the first <nl> only: the part before it is the title and the rest is the
            // subtitle, which is empty when there is no <nl>.
            String[] titleParts = finalTitle.split("<nl>", 2);
            MessageUtils.sendTitle(
                PlaceholderUtils.replacePlaceholders(titleParts[0]),
                titleParts.length > 1 ? PlaceholderUtils.replacePlaceholders(titleParts[1]) : ""
            );
        }

        if (plugin.getDiscordWebhookService() != null) {
            Map<String, Integer> removedCountsForWebhook = new HashMap<>();
            // Material keys are turned into their enum names for the webhook payload; the
            // configured cleanup time is passed along with the counts.
            for (Map.Entry<Material, Integer> entry : removedCounts.entrySet()) {
                removedCountsForWebhook.put(entry.getKey().name(), entry.getValue());
            }
            plugin.getDiscordWebhookService().sendGlobalCleanup(
                itemsRemoved,
                entitiesRemoved,
                removedCountsForWebhook,
                configManager.getCleanupTime()
            );
        }
    }

    private void cancelActiveCleanupRun() {
        // Clearing the field first makes a batch tick that is already queued see no run and stop;
        // counts from the abandoned run are discarded.
        activeCleanupRun = null;
        if (cleanupBatchTask != null) {
            cleanupBatchTask.cancel();
            cleanupBatchTask = null;
        }
    }
    
    /**
     * Each entry has the form "seconds,text" and fires only when the part before the first comma
     * equals seconds as a string. So "30,Faltam 30s" fires at 30, while "030,..." never does.
     * Sounds have no enabled flag here and play whenever their entry matches.
     */
    private void sendNotifications(int seconds) {
        List<String> chatMessages = configManager.getMessageTimerChat();
        List<String> actionbarMessages = configManager.getMessageTimerActionbar();
        List<String> titleMessages = configManager.getMessageTimerTitle();
        List<String> soundTimers = configManager.getSoundTimer();
        
        if (configManager.isTimerChatEnabled()) {
            for (String chatMessage : chatMessages) {
                String[] parts = chatMessage.split(",", 2);
                if (parts[0].equals(String.valueOf(seconds))) {
                    // Only the chat branch turns <nl> into a line break; actionbar text is sent as
                    // written.
                    MessageUtils.sendChatMessage(PlaceholderUtils.replacePlaceholders(parts[1].replace("<nl>", "\n")));
                }
            }
        }

        if (configManager.isTimerActionbarEnabled()) {
            for (String actionbarMessage : actionbarMessages) {
                String[] parts = actionbarMessage.split(",", 2);
                if (parts[0].equals(String.valueOf(seconds))) {
                    MessageUtils.sendActionbar(PlaceholderUtils.replacePlaceholders(parts[1]));
                }
            }
        }
        
        if (configManager.isTimerTitleEnabled()) {
            for (String titleMessage : titleMessages) {
                String[] parts = titleMessage.split(",", 2);
                if (parts[0].equals(String.valueOf(seconds))) {
                    String[] titleParts = parts[1].split("<nl>", 2);
                    MessageUtils.sendTitle(PlaceholderUtils.replacePlaceholders(titleParts[0]),
                        titleParts.length > 1 ? PlaceholderUtils.replacePlaceholders(titleParts[1]) : "");
                }
            }
        }

        for (String sound : soundTimers) {
            String[] parts = sound.split(",", 2);
            if (parts[0].equals(String.valueOf(seconds))) {
                // Volume and pitch come from the "timer" sound settings, and the current second is
                // passed along as well.
                soundUtils.playSound(parts[1], configManager.getSoundVolume("timer"),
                    configManager.getSoundPitch("timer"), seconds);
            }
        }
    }

    /**
     * Cursor over worlds, then loaded chunks, then entities, which lets one cleanup be spread
     * across many ticks. worldIndex, chunkIndex, entityIndex and the two arrays keep their
     * position between processNextBatch calls.
     */
    private final class CleanupRun {
        private final List<World> worlds;
        private final boolean cleanItems;
        private final boolean cleanEntities;
        private final Set<String> ignoredWorlds;
        private final int batchSize;
        private final long maxNanosPerBatch;
        private final Map<Material, Integer> removedCounts = new EnumMap<>(Material.class);

        private int itemsRemovedQty;
        private int entitiesRemovedQty;
        private int worldIndex;
        private int chunkIndex;
        private int entityIndex;
        private Chunk[] currentChunks = new Chunk[0];
        private Entity[] currentEntities = new Entity[0];

        private CleanupRun() {
            // The world list and the scalar settings are captured once, so worlds loaded or
            // settings changed during a run do not affect it.
            this.worlds = new ArrayList<>(Bukkit.getWorlds());
            this.cleanItems = configManager.isCleanItems();
            this.cleanEntities = configManager.isCleanEntities();
            this.ignoredWorlds = configManager.getCachedIgnoredWorlds();
            this.batchSize = configManager.getCleanupBatchSize();
            // Converts the millisecond budget to nanoseconds for System.nanoTime, so 5 ms becomes
            // 5,000,000 ns.
            this.maxNanosPerBatch = configManager.getCleanupMaxMsPerTick() * 1_000_000L;
        }

        private boolean processNextBatch() {
            // With both kinds of cleanup disabled, the first batch reports the run as finished,
            // and the totals broadcast are zero.
            if (!cleanItems && !cleanEntities) {
                return true;
            }

            long startedAt = System.nanoTime();
            int processedEntities = 0;

            // Stops after batchSize entities are handled or the time budget runs out, whichever
            // comes first. Skipped worlds and empty chunks use time but do not count toward
            // batchSize.
            while (processedEntities < batchSize && (System.nanoTime() - startedAt) < maxNanosPerBatch) {
                if (worldIndex >= worlds.size()) {
                    return true;
                }

                World world = worlds.get(worldIndex);
                // The world name is lower-cased with Locale.ROOT before the lookup, so only
                // entries stored in lower case in the set can match.
                if (ignoredWorlds.contains(world.getName().toLowerCase(Locale.ROOT))) {
                    advanceWorld();
                    continue;
                }

                // An empty chunk array marks a world not yet started. Loaded chunks are read once
                // per world, so chunks loaded later in the run are not visited.
                if (currentChunks.length == 0) {
                    currentChunks = world.getLoadedChunks();
                    chunkIndex = 0;
                    currentEntities = new Entity[0];
                    entityIndex = 0;
                    if (currentChunks.length == 0) {
                        advanceWorld();
                        continue;
                    }
                }

                // All chunks of this world visited and the last chunk's entities handled
                if (chunkIndex >= currentChunks.length && entityIndex >= currentEntities.length) {
                    advanceWorld();
                    continue;
                }

                // When the current entities are used up, the next chunk's entities are loaded and
                // chunkIndex moves forward at once. With 3 chunks, after chunk 2 is read
                // chunkIndex is 3, and the check above ends the world once those entities are
                // consumed.
                if (currentEntities.length == 0 || entityIndex >= currentEntities.length) {
                    currentEntities = currentChunks[chunkIndex].getEntities();
                    entityIndex = 0;
                    chunkIndex++;
                    if (currentEntities.length == 0) {
                        currentEntities = new Entity[0];
                        continue;
                    }
                }

                if (entityIndex >= currentEntities.length) {
                    currentEntities = new Entity[0];
                    continue;
                }

                // Post-increment so the next batch resumes at the entity after this one.
                Entity entity = currentEntities[entityIndex++];
                processedEntities++;
                handleEntity(entity);
            }

            return false;
        }

        private void handleEntity(Entity entity) {
            // Entities removed or killed since the chunk was read are skipped and not counted.
            if (entity == null || !entity.isValid() || entity.isDead()) {
                return;
            }

            // Blacklisted items stay in place. An empty stack is removed without being counted.
            // Otherwise the whole stack counts, so a stack of 64 adds 64 to itemsRemovedQty and to
            // that material's entry.
            if (cleanItems && entity instanceof Item item) {
                if (ItemUtils.isBlacklisted(item, configManager)) {
                    return;
                }
                if (item.getItemStack() == null || item.getItemStack().getAmount() <= 0) {
                    if (droppedItemManager != null) {
                        droppedItemManager.cleanupAfterExternalRemoval(item);
                    }
                    item.remove();
                    return;
                }
                Material type = item.getItemStack().getType();
                int amount = item.getItemStack().getAmount();
                removedCounts.merge(type, amount, Integer::sum);
                itemsRemovedQty += amount;
                // The item manager is notified before the entity is removed.
                if (droppedItemManager != null) {
                    droppedItemManager.cleanupAfterExternalRemoval(item);
                }
                item.remove();
                return;
            }

            // Players are never removed. An Item reaches this branch only when cleanItems is
            // false, and the instanceof check leaves it alone.
            if (cleanEntities && !(entity instanceof Player) && !(entity instanceof Item)) {
                if (EntityUtils.isCleanupExempt(entity, configManager)) {
                    return;
                }
                if (entityLimiter != null) {
                    // The limiter is told about the removal before it happens; each removed entity
                    // adds one to the count, whatever its type.
                    entityLimiter.handleExternalRemoval(entity);
                }
                entity.remove();
                entitiesRemovedQty++;
            }
        }

        private void advanceWorld() {
            // Resets every cursor, so the empty chunk array makes the next loop pass load the
            // following world's chunks.
            worldIndex++;
            chunkIndex = 0;
            entityIndex = 0;
            currentChunks = new Chunk[0];
            currentEntities = new Entity[0];
        }
    }
}
