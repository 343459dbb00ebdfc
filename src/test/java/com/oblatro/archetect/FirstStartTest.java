package com.oblatro.archetect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's first start, as Fabric starts it from fabric.mod.json. */
class FirstStartTest {
    @Test
    void mainEntrypointLaysOutConfigAndWritesTheHelpReadme(@TempDir Path gameDir) throws Exception {
        FabricLoader.getInstance().setGameDir(gameDir);
        Path readme = gameDir.resolve("config/archetect/README.md");
        Files.createDirectories(readme.getParent());
        Files.writeString(readme, "hand edit");

        FabricLoader.getInstance().invokeEntrypoints("main");

        assertTrue(Files.isDirectory(gameDir.resolve("config/archetect/schematics")));
        assertTrue(Files.isDirectory(gameDir.resolve("config/archetect/logs")));
        assertEquals(HelpContent.renderMarkdown(), Files.readAllLines(readme));
    }
}
