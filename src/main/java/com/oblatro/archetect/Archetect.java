package com.oblatro.archetect;

import java.io.IOException;
import java.nio.file.Files;

import net.fabricmc.api.ModInitializer;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common entrypoint. Kept deliberately thin - the client-side work happens in
 * {@link com.oblatro.archetect.client.ArchetectClient}.
 */
public class Archetect implements ModInitializer {
    public static final String MOD_ID = "archetect";

    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        LOGGER.info("Hello Fabric world!");
        initializeFileLayout();
    }

    /** Creates config/archetect/'s own subdirectories (and the README) up front,
     * so their existence is guaranteed before anything else tries to write into
     * them. Best-effort, not a gate: a failure here doesn't stop the mod from
     * still loading, it's just a warning in the game log. */
    private void initializeFileLayout() {
        // All three steps share one try: if an earlier step throws, the later ones are skipped.
        try {
            Files.createDirectories(ArchetectPaths.schematicsDir());
            Files.createDirectories(ArchetectPaths.logsDir());
            // Files.write truncates, so README.md is regenerated on every launch and hand edits
            // are lost. Creating schematics/ above has already made the root directory it lands
            // in.
            Files.write(ArchetectPaths.readmeFile(), HelpContent.renderMarkdown());
        } catch (IOException e) {
            LOGGER.warn("[Archetect] failed to initialize the config/archetect/ file layout", e);
        }
    }

    /**
     * Namespaces a path under MOD_ID, e.g. id("controls") gives archetect:controls.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
