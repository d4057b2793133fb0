/*
 * Runs a local HTTP server in place of a Discord webhook and checks what the plugin posts after
 * cleanups. It covers the embed's fields and filled placeholders, a single retry after a 429
 * reply, and which configured URLs receive posts. start() binds the server, records each request's
 * path and body, and loads the plugin pointed at it; stop() closes the server after each test.
 * Requests are handled on the server's own threads, so each test ticks the host and sleeps before
 * asserting.
 */
package br.com.bravotia.p_limpeza.discord;

import br.com.bravotia.p_limpeza.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiscordWebhookTest {
    /**
     * Copy-on-write lists, since the handler appends from server threads while the test thread
     * reads them.
     */
    private final List<String> bodies = new CopyOnWriteArrayList<>();
    private final List<String> paths = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void eachCleanupPostsOneEmbedWithTheTotalsTheTopItemsAndThePlaceholdersFilled(@TempDir Path root) throws Exception {
        TestHost host = start(root, 200);
        // One online player fills {online} with 1.
        host.server.addPlayer("Ana", false);
        World world = host.server.getWorlds().get(0);
        world.dropItem(new Location(world, 5, 64, 5), new ItemStack(Material.DIRT, 5));
        world.dropItem(new Location(world, 6, 64, 5), new ItemStack(Material.STONE, 3));
        world.spawnEntity(new Location(world, 7, 64, 5), EntityType.ZOMBIE);
        // 5 DIRT plus 3 STONE give 8 items, and the zombie gives 1 entity, so 9 in total.
        host.server.dispatchCommand(host.server.getConsoleSender(), "lixeiro forcar");
        host.tickUntil(() -> bodies.size() == 1);
        // Extra ticks and a pause give any second post time to arrive, so the count below proves
        // there was exactly one.
        host.ticks(40);
        Thread.sleep(300);
        assertEquals(1, bodies.size());

        JsonObject payload = JsonParser.parseString(bodies.get(0)).getAsJsonObject();
        assertEquals("P_Limpeza", payload.get("username").getAsString());
        JsonArray embeds = payload.getAsJsonArray("embeds");
        assertEquals(1, embeds.size());
        JsonObject embed = embeds.get(0).getAsJsonObject();
        assertEquals("Central P_Limpeza", embed.getAsJsonObject("author").get("name").getAsString());
        assertEquals("P_Limpeza - Limpeza concluida", embed.get("title").getAsString());
        // The "<nl>" in the configured description has become a line break.
        assertEquals("9 removidos em Teste\n8 itens, 1 entidades, 1 online", embed.get("description").getAsString());
        assertEquals(0xF1C40F, embed.get("color").getAsInt());
        List<String> values = new ArrayList<>();
        for (JsonElement field : embed.getAsJsonArray("fields")) {
            values.add(field.getAsJsonObject().get("value").getAsString());
        }
        assertEquals(List.of("`8`", "`1`", "`9`", "`130s`", "`1`", "`Teste`", "• `DIRT` → **5**\n• `STONE` → **3**"), values);
        String footer = embed.getAsJsonObject("footer").get("text").getAsString();
        // The time varies, so only the shape NN/NN/NNNN NN:NN is checked.
        assertTrue(footer.matches("P_Limpeza - \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"), footer);
    }

    @Test
    void aRateLimitedPostIsRetriedOnceWithTheSameJson(@TempDir Path root) throws Exception {
        // Every post is answered with 429 here, the retry included.
        TestHost host = start(root, 429);
        host.server.dispatchCommand(host.server.getConsoleSender(), "lixeiro forcar");
        host.tickUntil(() -> bodies.size() == 1);
        Thread.sleep(300);
        // retry_after is in seconds: 1 s waits 21 ticks.
        host.ticks(15);
        Thread.sleep(100);
        assertEquals(1, bodies.size());
        host.tickUntil(() -> bodies.size() == 2);
        Thread.sleep(300);
        // The retry was refused too, yet no third post may follow.
        host.ticks(60);
        Thread.sleep(300);
        assertEquals(2, bodies.size());
        // The retry resends the identical body.
        assertEquals(bodies.get(0), bodies.get(1));
    }

    @Test
    void everyConfiguredUrlInEitherFormIsPostedToAndNothingWhileDisabled(@TempDir Path root) throws Exception {
        TestHost host = start(root, 200);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // A single string is split on commas; the trailing comma adds no third target.
        host.reload(Map.of("discord.webhook.url", base + "/a, " + base + "/b,"));
        host.forceCleanup();
        host.tickUntil(() -> paths.size() == 2);
        host.reload(Map.of("discord.webhook.urls", List.of(base + "/c", base + "/d")));
        host.forceCleanup();
        host.tickUntil(() -> paths.size() == 4);
        // With posting disabled, the count must stay at 4 after the cleanup below.
        host.reload(Map.of("discord.webhook.enabled", false));
        host.forceCleanup();
        host.ticks(40);
        Thread.sleep(300);
        // Set.copyOf is used because the two posts of one cleanup may arrive in either order.
        assertEquals(Set.of("/a", "/b"), Set.copyOf(paths.subList(0, 2)));
        assertEquals(Set.of("/c", "/d"), Set.copyOf(paths.subList(2, 4)));
        assertEquals(4, paths.size());
    }

    /** A webhook on loopback that answers every post with this status, and P_limpeza posting to it. */
    private TestHost start(Path root, int status) throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // This body is sent with every status; only the 429 test relies on retry_after.
            byte[] reply = "{\"retry_after\": 1}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        TestHost host = new TestHost(root).set("config.yml", Map.of(
                "discord.server-name", "Teste",
                "discord.webhook.enabled", true,
                "discord.webhook.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/hook",
                "discord.embed.description", "{total} removidos em {server}<nl>{items_total} itens, {entities_total} entidades, {online} online"));
        host.load();
        return host;
    }
}
