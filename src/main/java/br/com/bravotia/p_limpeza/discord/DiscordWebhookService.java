/*
 * Posts a summary of a server cleanup to one or more Discord webhooks as a single embed. reload
 * copies every setting from ConfigManager into fields, and the constructor calls it once so the
 * service works right away; call reload again after the config changes. sendGlobalCleanup captures
 * the counts in a CleanupReport on the calling thread, then an asynchronous Bukkit task builds the
 * JSON with buildPayload and posts it to each URL. Text settings pass through apply, which fills
 * placeholders such as {total} and {date}, and a rate-limited post is retried at most once after
 * the delay Discord reports.
 */
package br.com.bravotia.p_limpeza.discord;

import br.com.bravotia.p_limpeza.config.ConfigManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class DiscordWebhookService {

    private final JavaPlugin plugin;
    private final ConfigManager config;
    /**
     * One client is shared by every post, so HTTP/1.1 and the 10-second connect timeout apply to
     * all requests.
     */
    private final HttpClient http;
    private final Gson gson = new Gson();

    private boolean enabled;
    /**
     * Starts as an empty list so the field is not null before reload runs; reload then stores
     * whatever list the config returns.
     */
    private List<String> webhookUrls = List.of();

    private String username;
    private String avatarUrl;
    private String content;

    private String serverName;
    private String authorName;
    private String authorIconUrl;
    private String title;
    private String descriptionTemplate;
    /**
     * Decimal RGB value for the embed; 0 means parseColor found nothing usable, and buildPayload
     * then leaves the color out.
     */
    private int colorDecimal;
    private String thumbnailUrl;
    private String bannerUrl;

    private String footerText;
    private String footerIconUrl;

    private boolean showTopItems;
    private int topItemsLimit;

    public DiscordWebhookService(JavaPlugin plugin, ConfigManager config) {
        this.plugin = plugin;
        this.config = config;

        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .version(HttpClient.Version.HTTP_1_1)
                .build();

        // Must stay after config is assigned, because reload reads every setting through it.
        reload();
    }

    public void reload() {
        this.enabled = config.isDiscordWebhookEnabled();
        this.webhookUrls = config.getDiscordWebhookUrls();

        this.username = config.getDiscordWebhookUsername();
        this.avatarUrl = config.getDiscordWebhookAvatarUrl();
        this.content = config.getDiscordWebhookContent();

        this.serverName = config.getDiscordServerName();

        this.authorName = config.getDiscordEmbedAuthorName();
        this.authorIconUrl = config.getDiscordEmbedAuthorIconUrl();

        this.title = config.getDiscordEmbedTitle();
        this.descriptionTemplate = config.getDiscordEmbedDescription();
        this.colorDecimal = parseColor(config.getDiscordEmbedColor());

        this.thumbnailUrl = config.getDiscordEmbedThumbnailUrl();
        this.bannerUrl = config.getDiscordEmbedBannerUrl();

        this.footerText = config.getDiscordEmbedFooterText();
        this.footerIconUrl = config.getDiscordEmbedFooterIconUrl();

        this.showTopItems = config.isDiscordEmbedShowTopItems();
        // Clamped to at least 1, so a configured 0 or negative limit, for example -3, still shows
        // one entry.
        this.topItemsLimit = Math.max(1, config.getDiscordEmbedTopItemsLimit());
    }

    public void sendGlobalCleanup(int itemsRemoved, int entitiesRemoved, Map<String, Integer> removedCounts, int nextCleanupSeconds) {
        // Returns before any work is scheduled when the webhook is off or has no URLs.
        if (!enabled) return;
        if (webhookUrls == null || webhookUrls.isEmpty()) return;

        int total = itemsRemoved + entitiesRemoved;

        // Captured on the calling thread so the online-player count and the given numbers are
        // fixed before the async task runs; a null map becomes an empty one, which buildTopItems
        // renders as "—".
        final CleanupReport report = new CleanupReport(
                serverName,
                itemsRemoved,
                entitiesRemoved,
                total,
                nextCleanupSeconds,
                (removedCounts != null ? removedCounts : Map.of()),
                Bukkit.getOnlinePlayers().size()
        );

        // Payload building and posting run off the calling thread; the JSON is serialized once and
        // the same string is sent to every URL.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            JsonObject payload = buildPayload(report);
            String json = gson.toJson(payload);

            for (String url : webhookUrls) {
                // Null or blank entries are skipped and the others are trimmed before URI parsing;
                // true allows one retry after a 429.
                if (url == null || url.isBlank()) continue;
                postJsonWithRetry(url.trim(), json, true);
            }
        });
    }

    private JsonObject buildPayload(CleanupReport r) {
        JsonObject root = new JsonObject();

        // Top-level keys are added only when their setting is non-blank, otherwise they are left
        // out of the payload.
        if (username != null && !username.isBlank()) root.addProperty("username", apply(r, username));
        if (avatarUrl != null && !avatarUrl.isBlank()) root.addProperty("avatar_url", apply(r, avatarUrl));
        if (content != null && !content.isBlank()) root.addProperty("content", apply(r, content));

        JsonArray embeds = new JsonArray();
        JsonObject embed = new JsonObject();

        // The author object is added when either the name or the icon is set, and it holds only
        // the parts that are set.
        if ((authorName != null && !authorName.isBlank()) || (authorIconUrl != null && !authorIconUrl.isBlank())) {
            JsonObject author = new JsonObject();
            if (authorName != null && !authorName.isBlank()) author.addProperty("name", apply(r, authorName));
            if (authorIconUrl != null && !authorIconUrl.isBlank()) author.addProperty("icon_url", apply(r, authorIconUrl));
            embed.add("author", author);
        }

        if (title != null && !title.isBlank()) embed.addProperty("title", apply(r, title));

        // The description is always present: a blank template falls back to the built-in summary.
        String desc = (descriptionTemplate == null || descriptionTemplate.isBlank())
                ? defaultDescription(r)
                : apply(r, descriptionTemplate);

        embed.addProperty("description", desc);

        if (colorDecimal > 0) embed.addProperty("color", colorDecimal);

        if (thumbnailUrl != null && !thumbnailUrl.isBlank()) {
            JsonObject thumb = new JsonObject();
            thumb.addProperty("url", apply(r, thumbnailUrl));
            embed.add("thumbnail", thumb);
        }

        if (bannerUrl != null && !bannerUrl.isBlank()) {
            JsonObject img = new JsonObject();
            img.addProperty("url", apply(r, bannerUrl));
            embed.add("image", img);
        }

        // These six fields are always sent in this order, inline so they sit side by side, with
        // values wrapped in backticks for code formatting.
        JsonArray fields = new JsonArray();
        fields.add(field("🧹 Itens removidos", "`" + r.itemsRemoved + "`", true));
        fields.add(field("👾 Entidades removidas", "`" + r.entitiesRemoved + "`", true));
        fields.add(field("📦 Total removido", "`" + r.totalRemoved + "`", true));
        fields.add(field("⏱ Próxima limpeza", "`" + r.nextCleanupSeconds + "s`", true));
        fields.add(field("👥 Jogadores online", "`" + r.onlinePlayers + "`", true));
        fields.add(field("🖥 Servidor", "`" + safe(r.serverName) + "`", true));

        // Not inline, so the list spans the full width of the embed.
        if (showTopItems) {
            String top = buildTopItems(r.removedCounts, topItemsLimit);
            fields.add(field("🏷 Top itens removidos", top, false));
        }

        embed.add("fields", fields);

        // ✅ footer sempre aplicado (custom ou padrão)
        String fText = footerText;
        // In the default text, apply turns {date} and {time} into day/month/year and hour:minute.
        if (fText == null || fText.isBlank()) {
            fText = "P_Limpeza • {date} {time}";
        }
        JsonObject footer = new JsonObject();
        footer.addProperty("text", apply(r, fText));

        if (footerIconUrl != null && !footerIconUrl.isBlank()) {
            footer.addProperty("icon_url", apply(r, footerIconUrl));
        }
        embed.add("footer", footer);

        // Instant.toString gives ISO-8601 text in UTC, the form Discord reads for an embed
        // timestamp.
        embed.addProperty("timestamp", Instant.now().toString());

        embeds.add(embed);
        root.add("embeds", embeds);

        return root;
    }

    private JsonObject field(String name, String value, boolean inline) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("value", value);
        o.addProperty("inline", inline);
        return o;
    }

    /**
     * Repeats the item, entity and total counts in Markdown bold and code spans.
     */
    private String defaultDescription(CleanupReport r) {
        return "✅ **A limpeza do servidor foi concluída!**\n\n"
                + "**Itens:** `" + r.itemsRemoved + "`\n"
                + "**Entidades:** `" + r.entitiesRemoved + "`\n"
                + "**Total:** `" + r.totalRemoved + "`\n";
    }

    private String buildTopItems(Map<String, Integer> removedCounts, int limit) {
        if (removedCounts == null || removedCounts.isEmpty()) return "—";

        // Sorts by count, highest first, then keeps the first limit entries; for example {dirt=5,
        // stone=12, sand=3} with limit 2 gives STONE → 12 then DIRT → 5.
        List<Map.Entry<String, Integer>> sorted = removedCounts.entrySet().stream()
                .sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
                .limit(limit)
                .collect(Collectors.toList());

        StringBuilder sb = new StringBuilder();
        for (var e : sorted) {
            sb.append("• `").append(formatMaterialName(e.getKey())).append("` → **")
              .append(e.getValue()).append("**\n");
        }
        // trim drops the last newline; capping at 1000 characters plus "..." keeps the value under
        // Discord's 1024-character field limit.
        String out = sb.toString().trim();
        if (out.length() > 1000) out = out.substring(0, 1000) + "...";
        return out.isBlank() ? "—" : out;
    }

    /**
     * Locale.ROOT keeps the upper-casing independent of the server's default locale; a null key is
     * shown as "UNKNOWN".
     */
    private String formatMaterialName(String s) {
        if (s == null) return "UNKNOWN";
        return s.toUpperCase(Locale.ROOT);
    }

    private void postJsonWithRetry(String url, String json, boolean allowRetry) {
        try {
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(Duration.ofSeconds(15))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json))
                    .build();

            // sendAsync returns at once and the callbacks run when the response arrives, so the
            // scheduler thread is not held for up to the 15-second request timeout.
            http.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                    .thenAccept(resp -> {
                        int code = resp.statusCode();
                        if (code >= 200 && code < 300) return;

                        // Converts the delay to ticks at 50 ms each, adding one so the retry is
                        // not early; the fallback 1500 ms gives 31 ticks. The retry passes false,
                        // so a second 429 is logged instead of retried.
                        if (code == 429 && allowRetry) {
                            long retryMs = extractRetryAfterMs(resp.body());
                            long ticks = Math.max(1, (retryMs / 50L) + 1L);
                            Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> postJsonWithRetry(url, json, false), ticks);
                            return;
                        }

                        // In debug mode the log includes up to 300 characters of the response
                        // body.
                        if (config.isDebugMode()) {
                            plugin.getLogger().warning("[DiscordWebhook] Falha ao enviar (" + code + "): " + shorten(resp.body(), 300));
                        } else {
                            plugin.getLogger().warning("[DiscordWebhook] Falha ao enviar webhook (" + code + ").");
                        }
                    })
                    .exceptionally(ex -> {
                        // Network errors and timeouts end here; returning null completes the chain
                        // after logging.
                        plugin.getLogger().warning("[DiscordWebhook] Erro ao enviar webhook: " + ex.getMessage());
                        return null;
                    });

        } catch (Exception e) {
            // Covers failures while building the request, such as URI.create rejecting a malformed
            // URL.
            plugin.getLogger().warning("[DiscordWebhook] Erro ao montar request: " + e.getMessage());
        }
    }

    /**
     * Returns the body's retry_after, given in seconds, as whole milliseconds rounded up, so 2.3
     * gives 2300. Returns 1500 when the body is not a JSON object, lacks the field, or cannot be
     * parsed.
     */
    private long extractRetryAfterMs(String body) {
        try {
            JsonObject obj = gson.fromJson(body, JsonObject.class);
            if (obj == null || !obj.has("retry_after")) return 1500L;
            double retryAfterSec = obj.get("retry_after").getAsDouble();
            return (long) Math.ceil(retryAfterSec * 1000);
        } catch (Exception ignored) {
            return 1500L;
        }
    }

    /**
     * For example, a 400-character body with max 300 gives its first 300 characters followed by
     * "...".
     */
    private String shorten(String s, int max) {
        if (s == null) return "";
        if (s.length() <= max) return s;
        return s.substring(0, max) + "...";
    }

    /**
     * Strips a leading "#" and then a "0x" or "0X"; exactly six hex digits are read as hex and
     * anything else as decimal, with any parse failure giving 0. "#FF8800" gives 16746496 and
     * "65280" is read as decimal 65280, but a six-digit value such as "123456" is read as hex.
     */
    private int parseColor(String color) {
        if (color == null || color.isBlank()) return 0;
        String c = color.trim();
        if (c.startsWith("#")) c = c.substring(1);
        if (c.startsWith("0x") || c.startsWith("0X")) c = c.substring(2);

        try {
            if (c.matches("^[0-9a-fA-F]{6}$")) {
                return Integer.parseInt(c, 16);
            }
            return Integer.parseInt(c);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Each call reads the clock once using the system default time zone; replacement is literal
     * text, so unknown placeholders pass through unchanged.
     */
    private String apply(CleanupReport r, String s) {
        if (s == null) return "";
        LocalDateTime now = LocalDateTime.now();
        String date = now.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        String time = now.format(DateTimeFormatter.ofPattern("HH:mm"));

        return s
                .replace("<nl>", "\n")
                .replace("{server}", safe(r.serverName))
                .replace("{items_total}", String.valueOf(r.itemsRemoved))
                .replace("{entities_total}", String.valueOf(r.entitiesRemoved))
                .replace("{total}", String.valueOf(r.totalRemoved))
                .replace("{next}", String.valueOf(r.nextCleanupSeconds))
                .replace("{online}", String.valueOf(r.onlinePlayers))
                .replace("{date}", date)
                .replace("{time}", time);
    }

    /**
     * "Servidor" is used for a missing or blank server name, both in the {server} placeholder and
     * in the server field.
     */
    private String safe(String s) {
        return (s == null || s.isBlank()) ? "Servidor" : s;
    }

    /**
     * Snapshot handed from sendGlobalCleanup to the async task; removedCounts holds the map
     * reference it was given.
     */
    private record CleanupReport(
            String serverName,
            int itemsRemoved,
            int entitiesRemoved,
            int totalRemoved,
            int nextCleanupSeconds,
            Map<String, Integer> removedCounts,
            int onlinePlayers
    ) {}
}
