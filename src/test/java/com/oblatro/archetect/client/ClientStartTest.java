/*
 * Starts one client through Main.start in a temporary game folder and checks what the mod's start
 * leaves behind: its key mappings with their default keys, and the number of listeners on each
 * Fabric event. It then runs the help command with mc.runCommand and reads the chat, and drives a
 * console session with Main.perform to open screens. All three tests share the one client, so chat
 * lines and screen state carry over between them.
 */
package com.oblatro.archetect.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client start as Fabric runs it, the help command, and a console session. */
class ClientStartTest {
    @TempDir
    static Path gameDir;
    static Minecraft mc;

    @BeforeAll
    static void start() {
        mc = Main.start(gameDir);
    }

    @Test
    void startLoadsBothEntrypointsAndRegistersKeysAndListeners() {
        // Keeps only the mappings in the archetect:controls category and maps each name to its
        // default key; Collectors.toMap throws IllegalStateException if two mappings share a name,
        // so a duplicate registration fails here rather than at the comparison.
        Map<String, Integer> keys = KeyMapping.ALL.values().stream()
            .filter(k -> k.getCategory().id().toString().equals("archetect:controls"))
            .collect(Collectors.toMap(KeyMapping::getName, KeyMapping::getDefaultKey));
        assertEquals(Map.of("key.archetect.open_controls", 45, "key.archetect.open_load", -1,
            "key.archetect.open_save", 46, "key.archetect.open_settings", -1, "key.archetect.move_here", 48,
            "key.archetect.toggle_layer_mode", 80, "key.archetect.layer_up", 82, "key.archetect.layer_down", 81,
            "key.archetect.toggle_printer", 49), keys);

        // These are exact counts, not minimums: a listener registered twice raises a count and
        // fails the test.
        assertEquals(1, ClientLifecycleEvents.CLIENT_STOPPING.listeners().size());
        assertEquals(4, ClientTickEvents.END_CLIENT_TICK.listeners().size());
        assertEquals(1, ClientChunkEvents.CHUNK_LOAD.listeners().size());
        assertEquals(1, ClientChunkEvents.CHUNK_UNLOAD.listeners().size());
        assertEquals(2, ClientPlayConnectionEvents.DISCONNECT.listeners().size());
        assertEquals(1, UseBlockCallback.EVENT.listeners().size());
        assertEquals(1, AttackBlockCallback.EVENT.listeners().size());
        assertEquals(1, ClientCommandRegistrationCallback.EVENT.listeners().size());
        assertEquals(1, LevelRenderEvents.AFTER_ENTITIES.listeners().size());
    }

    @Test
    void helpPagesAndRefusedPages() {
        // The client is shared, so only chat added after this index is checked;
        // Play.chatFrom(before) returns just those later lines.
        int before = mc.gui.chatLines().size();
        mc.runCommand("archetect help");
        mc.runCommand("archetect help 3");
        // Page 3 is the last page (its header reads 3/3), so page 4 and the non-numeric x must
        // print no page header; that is why four commands give exactly two headers.
        mc.runCommand("archetect help 4");
        mc.runCommand("archetect help x");
        List<String> chat = Play.chatFrom(before);
        List<String> pages = chat.stream().filter(l -> l.startsWith("Archetect Help (Page")).toList();
        assertEquals(2, pages.size(), chat::toString);
        assertEquals("Archetect Help (Page 1/3) - Overview & Keybinds", pages.get(0));
        assertTrue(pages.get(1).startsWith("Archetect Help (Page 3/3)"), chat::toString);
    }

    @Test
    void consoleSessionOpensControlsAndPressesAButton() throws Exception {
        // The steps run in order: the session must be joined before the key opens Schematic
        // Controls, and Settings is a button on that screen.
        for (String line : List.of("join sp session", "key key.archetect.open_controls", "click Settings")) {
            Main.perform(mc, line);
        }
        assertInstanceOf(SettingsScreen.class, mc.gui.screen());
        // Escape from Settings goes back to the Schematic Controls screen it was opened from, not
        // to the game.
        Main.perform(mc, "esc");
        assertInstanceOf(SchematicControlScreen.class, mc.gui.screen());
    }
}
