package com.oblatro.archetect.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.oblatro.archetect.Archetect;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.MapColor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The Settings, Chunk Cache and map screens as a player uses them, in one game started over a saved settings file. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CacheScreensTest {
    @TempDir
    static Path gameDir;
    static Minecraft mc;

    @BeforeAll
    static void start() throws IOException {
        Path settings = gameDir.resolve("config/archetect/settings.json");
        Files.createDirectories(settings.getParent());
        Files.writeString(settings, "{\"ghostOpacityPercent\": 35, \"highlightAir\": true, \"zFightOffset\": 3,"
            + " \"renderDistanceChunks\": 12, \"chunkCacheBudgetMb\": 700}");
        mc = Play.start(gameDir);
        Play.settle();
    }

    @Test
    @Order(1)
    void settingsScreenReadsBackTheSavedFileSavesEachChangeAndLinksToTheCacheScreen() throws IOException {
        Play.lines("key key.archetect.open_controls", "click Settings");
        String shown = screen();
        for (String value : List.of("\"35%\"", "\"12 chunks\"", "\"3\"", "\"700 MB\"", "Button \"On\"#1", "Button \"On\"#2")) {
            assertTrue(shown.contains(value), value + " in " + shown);
        }
        Play.lines("click +", "click On#1", "click Off#2");
        Map<?, ?> saved = saved();
        assertEquals(List.of(40.0, false, true), List.of(saved.get("ghostOpacityPercent"),
            saved.get("highlightAir"), saved.get("placeAdjacentOnly")));

        Play.lines("click Manage Chunk Cache...");
        assertInstanceOf(CacheServersScreen.class, mc.gui.screen());
        assertTrue(screen().contains("No servers have any cached chunks yet."));
        Play.lines("click Done");
        assertInstanceOf(SettingsScreen.class, mc.gui.screen());
        Play.lines("click Done");
        assertInstanceOf(SchematicControlScreen.class, mc.gui.screen());
    }

    @Test
    @Order(2)
    void steppersClampAtBothEndsAndSaveTheClampedValue() throws IOException {
        Play.lines("key key.archetect.open_settings");
        Play.click("+", 13);
        Play.click("-#2", 12);
        Play.click("+#3", 8);
        Play.click("-#4", 8);
        assertEquals(List.of(100, 1, 10, 1), List.of(ArchetectSettings.ghostOpacityPercent(),
            ArchetectSettings.renderDistanceChunks(), ArchetectSettings.zFightOffset(), ArchetectSettings.chunkCacheBudgetMb()));
        Play.click("-", 21);
        Play.click("+#2", 32);
        Play.click("-#3", 11);
        Play.click("+#4", 1);
        Map<?, ?> saved = saved();
        assertEquals(List.of(0.0, 32.0, 0.0, 101.0), List.of(saved.get("ghostOpacityPercent"),
            saved.get("renderDistanceChunks"), saved.get("zFightOffset"), saved.get("chunkCacheBudgetMb")));
        assertTrue(screen().contains("\"0%\""));
        Play.lines("esc");
    }

    @Test
    @Order(4)
    void cacheScreenListsEachServerWithUsageAndBudgetAndASelectedRowEnablesItsActions() {
        Play.lines("join sp Rows", "setblock 1 -60 1 minecraft:crafting_table", "tp 1000 -60 0");
        Play.settle();
        openCacheScreen();
        String shown = screen();
        assertTrue(shown.contains("\"sp:Rows - 0.0 / 101 MB (default)\""), shown);
        assertTrue(shown.contains("\"1 server(s) cached\""), shown);
        assertTrue(shown.contains("Button \"View Map...\" inactive") && shown.contains("Button \"Clear Cache...\" inactive"));

        select("sp:Rows");
        shown = screen();
        for (String button : List.of("View Map...", "-100 MB", "+100 MB", "Clear Cache...")) {
            assertTrue(shown.contains("Button \"" + button + "\" active"), button);
        }
        assertTrue(shown.contains("Button \"Reset to Default\" inactive"));
    }

    @Test
    @Order(6)
    void clearCacheAsksFirstAndOnlyClearDeletesThatServersCache() {
        Path server = gameDir.resolve("config/archetect/cache/servers/sp_Rows");
        openCacheScreen();
        select("sp:Rows");
        Play.lines("click Clear Cache...");
        assertInstanceOf(ConfirmScreen.class, mc.gui.screen());
        assertEquals("Clear sp:Rows's cache?", mc.gui.screen().getTitle().getString());
        Play.lines("click Cancel");
        assertTrue(Files.isDirectory(server));
        assertTrue(screen().contains("sp:Rows - ") && screen().contains("Button \"Clear Cache...\" inactive"));

        select("sp:Rows");
        Play.lines("click Clear Cache...", "click Clear");
        assertInstanceOf(CacheServersScreen.class, mc.gui.screen());
        assertFalse(Files.exists(server));
        assertTrue(screen().contains("No servers have any cached chunks yet."), screen());
    }

    @Test
    @Order(7)
    void mapScreenBuildsASquareAChunkZoomsPansShowsChunksAndCyclesDimensions() {
        Play.lines("join sp Map", "setblock 2 -60 3 minecraft:crafting_table", "tp 1000 -60 0");
        // The stand-in has no portal: the player moves to a Nether level as the game's respawn does.
        mc.level = new ClientLevel(Level.NETHER);
        Play.lines("tp 0 -60 0", "setblock -30 -60 5 minecraft:crafting_table", "tp 1000 -60 0");
        Play.settle();
        openCacheScreen();
        select("sp:Map");
        Play.lines("click View Map...");
        Play.settle();
        Play.lines("tick");
        assertTrue(screen().contains("Button \"Overworld\" active"));
        assertTrue(screen().contains("\"1 chunk(s) cached in Overworld - "));

        // One chunk fills a 128-pixel square in the middle; its texture has a pixel a block column.
        NativeImage square = mc.getTextureManager().getTexture(Archetect.id("chunkmap/0_0_0")).getPixels();
        assertEquals(Blocks.CRAFTING_TABLE.defaultMapColor().calculateARGBColor(MapColor.Brightness.NORMAL), square.getPixel(2, 3));
        assertEquals(Blocks.GRASS_BLOCK.defaultMapColor().calculateARGBColor(MapColor.Brightness.NORMAL), square.getPixel(3, 2));

        // x 380 is off the square until one notch zooms in about its middle and a drag moves it right.
        Play.lines("mouse 380 120", "scroll 213 120 1", "mouse 380 120", "drag 20 100 100 0");
        assertFalse(screen().contains("\"Chunk 0,0"), screen());
        Play.lines("mouse 380 120");
        assertTrue(screen().contains("\"Chunk 0,0  (blocks 0,0 to 15,15)  -  cached "), screen());

        Play.lines("click Overworld");
        assertTrue(screen().contains("Button \"Nether\" active") && screen().contains("\"1 chunk(s) cached in Nether - "));
        assertNull(mc.getTextureManager().getTexture(Archetect.id("chunkmap/0_0_0")));
        GuiGraphicsExtractor hover = new GuiGraphicsExtractor();
        mc.gui.screen().extractRenderState(hover, 213, 120, 0);
        assertTrue(hover.texts().stream().anyMatch(t -> t.text().startsWith("Chunk -2,0  (blocks -32,0 to -17,15)")));

        assertNotNull(mc.getTextureManager().getTexture(Archetect.id("chunkmap/1_-2_0")));
        // A resize lays the screen out again and builds the map anew, from the first dimension.
        mc.gui.screen().init(mc, 480, 270);
        Play.settle();
        Play.lines("tick");
        assertTrue(screen().contains("Button \"Overworld\" active") && screen().contains("\"1 chunk(s) cached in Overworld - "), screen());
        assertNull(mc.getTextureManager().getTexture(Archetect.id("chunkmap/1_-2_0")));
        Play.lines("click Done");
        assertInstanceOf(CacheServersScreen.class, mc.gui.screen());
        assertNull(mc.getTextureManager().getTexture(Archetect.id("chunkmap/0_0_0")));
    }

    private static String screen() {
        return String.join("\n", mc.gui.describeScreen());
    }

    private static void openCacheScreen() {
        Play.lines("key key.archetect.open_settings", "click Manage Chunk Cache...");
    }

    /** Clicks the middle of the row of the server with that key. */
    private static void select(String serverKey) {
        for (String line : mc.gui.describeScreen()) {
            if (line.contains("\"" + serverKey + " - ")) {
                int y = Integer.parseInt(line.substring(line.lastIndexOf('[') + 1).split("[, ]")[1]);
                Play.lines("mouse 213 " + (y + 10));
                return;
            }
        }
        throw new AssertionError("no row for " + serverKey + " in " + screen());
    }

    private static Map<?, ?> saved() throws IOException {
        return new Gson().fromJson(Files.readString(gameDir.resolve("config/archetect/settings.json")), Map.class);
    }
}
