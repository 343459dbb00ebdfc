package com.oblatro.archetect.client.cache;

import com.oblatro.archetect.Archetect;
import com.oblatro.archetect.ArchetectPaths;
import com.oblatro.archetect.client.ArchetectSettings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Per-server overrides of the chunk cache's budget, kept in the shared cache
 * directory. A server without an override uses
 * ArchetectSettings.chunkCacheBudgetMb.
 */
public final class ServerCacheBudgets {

    private static final Path FILE = ArchetectPaths.cacheDir().resolve("server-budgets.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type MAP_TYPE = new TypeToken<Map<String, Integer>>() {}.getType();

    // Copy-on-write: every update publishes a fresh map, so readers on other threads
    // never observe a map mid-mutation.
    private static volatile Map<String, Integer> overrides = load();

    private ServerCacheBudgets() {}

    /** The effective budget for a server, in megabytes. */
    public static int budgetMbFor(String serverKey) {
        Integer explicit = overrides.get(serverKey);
        return explicit != null ? explicit : ArchetectSettings.chunkCacheBudgetMb();
    }

    /** The server's explicit override, or null when it uses the global default. */
    public static Integer explicitOverrideFor(String serverKey) {
        return overrides.get(serverKey);
    }

    public static synchronized void setBudgetMbFor(String serverKey, int megabytes) {
        Map<String, Integer> updated = new HashMap<>(overrides);
        // Clamps to 1..1_000_000 MB, so 0 or -5 is stored as 1 and 2_000_000 as 1_000_000.
        updated.put(serverKey, Math.max(1, Math.min(1_000_000, megabytes)));
        // Publish the new map before saving, so a failed write still leaves the new budget in
        // effect for this session.
        overrides = updated;
        // Runs under the class lock, so two concurrent updates cannot write the file out of order.
        save();
    }

    public static synchronized void clearOverrideFor(String serverKey) {
        // Nothing to clear: skip the copy and the file rewrite.
        if (!overrides.containsKey(serverKey)) return;
        Map<String, Integer> updated = new HashMap<>(overrides);
        updated.remove(serverKey);
        overrides = updated;
        save();
    }

    private static Map<String, Integer> load() {
        if (Files.exists(FILE)) {
            try (Reader reader = Files.newBufferedReader(FILE)) {
                Map<String, Integer> loaded = GSON.fromJson(reader, MAP_TYPE);
                // A null result, such as from an empty file, falls through to an empty table.
                if (loaded != null) return loaded;
            } catch (IOException | JsonParseException e) {
                // Unreadable budget table: every server falls back to the global default until re-set.
                Archetect.LOGGER.warn("[ServerCacheBudgets] failed to load {}, every server will use the global default", FILE, e);
            }
        }
        return new HashMap<>();
    }

    private static void save() {
        try {
            StringWriter writer = new StringWriter();
            // Serializes the map just published, which under the lock is the latest one.
            GSON.toJson(overrides, MAP_TYPE, writer);
            AtomicFiles.writeAtomically(FILE, writer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Archetect.LOGGER.warn("[ServerCacheBudgets] failed to save {}", FILE, e);
        }
    }
}
