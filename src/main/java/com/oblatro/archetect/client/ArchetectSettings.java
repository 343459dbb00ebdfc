/*
 * Keeps the client settings in one Data object that is read from the JSON settings file when the
 * class first loads. Getters read fields from it; each setter clamps its value where a range
 * applies, updates the field, and immediately rewrites the whole file. Load and save failures are
 * only logged, so the game continues with defaults or with the unsaved in-memory values.
 */
package com.oblatro.archetect.client;

import com.oblatro.archetect.Archetect;
import com.oblatro.archetect.ArchetectPaths;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Client settings persisted to {@code config/archetect/settings.json}
 * (see {@link ArchetectPaths#settingsFile()}). A missing or malformed file
 * falls back to defaults; every setter saves immediately.
 */
public final class ArchetectSettings {
    private static final Path CONFIG_PATH = ArchetectPaths.settingsFile();
    /**
     * Pretty printing writes the JSON on separate indented lines, which keeps the file readable by
     * hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private ArchetectSettings() {}

    /**
     * Gson matches JSON keys to these field names, so renaming a field makes older files fall back
     * to that field's default; Data's no-arg constructor runs first, so keys absent from the file
     * also keep the defaults shown here.
     */
    private static final class Data {
        /** 0-100. */
        int ghostOpacityPercent = 50;
        boolean highlightAir = false;
        /** 0-10. */
        int zFightOffset = 0;
        /** 1-32. */
        int renderDistanceChunks = 8;
        boolean placeAdjacentOnly = false;
        /** Whether the chunk cache records at all. */
        boolean chunkCachingEnabled = true;
        /** Disk budget for the chunk cache in megabytes, 1-1,000,000. */
        int chunkCacheBudgetMb = 1000;
    }

    /**
     * Loaded once during class initialization; setters change fields of this same instance in
     * place rather than replacing it.
     */
    private static volatile Data data = load();

    static int ghostOpacityPercent() {
        return data.ghostOpacityPercent;
    }

    static void setGhostOpacityPercent(int percent) {
        // Out-of-range input is pinned to the edge: 150 becomes 100 and -5 becomes 0.
        data.ghostOpacityPercent = clamp(percent, 0, 100);
        save();
    }

    static boolean highlightAir() {
        return data.highlightAir;
    }

    static void setHighlightAir(boolean enabled) {
        data.highlightAir = enabled;
        save();
    }

    static int zFightOffset() {
        return data.zFightOffset;
    }

    static void setZFightOffset(int offset) {
        data.zFightOffset = clamp(offset, 0, 10);
        save();
    }

    static int renderDistanceChunks() {
        return data.renderDistanceChunks;
    }

    static void setRenderDistanceChunks(int chunks) {
        data.renderDistanceChunks = clamp(chunks, 1, 32);
        save();
    }

    /** The render distance converted from chunks to blocks. */
    static int renderDistanceBlocks() {
        // The default 8 chunks is 128 blocks, and the maximum 32 chunks is 512.
        return data.renderDistanceChunks * 16;
    }

    static boolean placeAdjacentOnly() {
        return data.placeAdjacentOnly;
    }

    static void setPlaceAdjacentOnly(boolean enabled) {
        data.placeAdjacentOnly = enabled;
        save();
    }

    public static boolean chunkCachingEnabled() {
        return data.chunkCachingEnabled;
    }

    public static void setChunkCachingEnabled(boolean enabled) {
        data.chunkCachingEnabled = enabled;
        save();
    }

    public static int chunkCacheBudgetMb() {
        return data.chunkCacheBudgetMb;
    }

    public static void setChunkCacheBudgetMb(int megabytes) {
        data.chunkCacheBudgetMb = clamp(megabytes, 1, 1_000_000);
        save();
    }

    /**
     * Takes the smaller of value and max, then the larger of that and min; with the range 1-32, an
     * input of 0 gives 1 and 40 gives 32.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static Data load() {
        // Without a file, defaults are returned and nothing is written until a setter calls save.
        if (Files.exists(CONFIG_PATH)) {
            try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
                Data loaded = GSON.fromJson(reader, Data.class);
                // Gson returns null for an empty file, which also falls through to defaults.
                if (loaded != null) {
                    return loaded;
                }
            } catch (IOException | JsonParseException e) {
                // Unreadable or malformed JSON is logged and replaced by defaults in memory; the
                // file on disk stays as it is until the next save overwrites it.
                Archetect.LOGGER.warn("[ArchetectSettings] failed to load {}, using defaults", CONFIG_PATH, e);
            }
        }
        return new Data();
    }

    private static void save() {
        try {
            // Creates the config folder first, so saving works even if startup could not create
            // it.
            Files.createDirectories(CONFIG_PATH.getParent());
            // newBufferedWriter with no options truncates the existing file, so each save replaces
            // the entire file with the current Data.
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH)) {
                GSON.toJson(data, writer);
            }
        } catch (IOException e) {
            // On failure the new value stays in memory for this session but is missing from the
            // file at the next launch.
            Archetect.LOGGER.warn("[ArchetectSettings] failed to save {}", CONFIG_PATH, e);
        }
    }
}
