package com.oblatro.archetect;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Single source of truth for every file Archetect reads or writes, all
 * nested under config/archetect/ rather than scattered across the game
 * directory - the schematics folder, the dedicated log, the chunk cache, the
 * client settings file, and a README mirroring the help content.
 */
public final class ArchetectPaths {
    private ArchetectPaths() {}

    /**
     * Resolved anew on every call from the loader's config directory; nothing is cached here.
     */
    public static Path root() {
        return FabricLoader.getInstance().getConfigDir().resolve("archetect");
    }

    public static Path schematicsDir() {
        return root().resolve("schematics");
    }

    public static Path logsDir() {
        return root().resolve("logs");
    }

    /** Where the chunk cache stores its files. */
    public static Path cacheDir() {
        // Not among the directories that Archetect.initializeFileLayout creates at startup.
        return root().resolve("cache");
    }

    public static Path settingsFile() {
        return root().resolve("settings.json");
    }

    public static Path readmeFile() {
        return root().resolve("README.md");
    }
}
