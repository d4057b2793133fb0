/*
 * Replaces the {total}, {time}, {items_total} and {entities_total} tokens with figures from the
 * registered task. Each token becomes 0 until setCleanupTask has been given a task.
 */
package br.com.bravotia.p_limpeza.utils;

import br.com.bravotia.p_limpeza.cleanup.CleanupTask;

public class PlaceholderUtils {
    private static CleanupTask cleanupTask;

    public static void setCleanupTask(CleanupTask task) {
        cleanupTask = task;
    }

    public static String replacePlaceholders(String message) {
        if (cleanupTask == null) {
            return message
                    .replace("{total}", "0")
                    .replace("{time}", "0")
                    .replace("{items_total}", "0")
                    .replace("{entities_total}", "0");
        }

        // Example: 12 items and 3 entities removed in the last run give {total} = 15.
        int total = cleanupTask.getLastItemsRemoved() + cleanupTask.getLastEntitiesRemoved();
        message = message.replace("{total}", String.valueOf(total));
        message = message.replace("{time}", String.valueOf(cleanupTask.getTimeLeft()));
        message = message.replace("{items_total}", String.valueOf(cleanupTask.getLastItemsRemoved()));
        message = message.replace("{entities_total}", String.valueOf(cleanupTask.getLastEntitiesRemoved()));

        return message;
    }
}
