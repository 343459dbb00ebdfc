/*
 * Lets tests drive the game the way the console start does: each line goes through Main.perform on
 * the current Minecraft instance, with small readers for block states and chat. The class only has
 * static methods and holds no state of its own.
 */
package com.oblatro.archetect.client;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;

/** Drives the game stand-in as the console start does: lines as a player types them. */
public final class Play {
    private Play() {}

    /** Starts the game with the mod loaded from fabric.mod.json; once per test class (own JVM). */
    public static Minecraft start(Path gameDir) {
        return Main.start(gameDir);
    }

    /** Console lines, each followed by a tick when it is an action. */
    public static void lines(String... lines) {
        // A checked failure from any line becomes an AssertionError that keeps the cause, so the
        // test fails at that line and the lines after it are not run.
        try {
            for (String line : lines) {
                Main.perform(Minecraft.getInstance(), line);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The console's {@code click label}, {@code times} times over. */
    public static void click(String label, int times) {
        for (int i = 0; i < times; i++) {
            // Each click is its own lines() call, so any tick that follows an action runs once per
            // click.
            lines("click " + label);
        }
    }

    /** The console's {@code wait}: background work done, its client tasks run. */
    public static void settle() {
        lines("wait");
    }

    /** The console's {@code block x y z}: the block state there, in its string form. */
    public static String block(int x, int y, int z) {
        return Minecraft.getInstance().level.getBlockState(new BlockPos(x, y, z)).toString();
    }

    /** Chat lines from index {@code from} on. */
    public static List<String> chatFrom(int from) {
        List<String> chat = Minecraft.getInstance().gui.chatLines();
        // List.copyOf takes an unmodifiable snapshot, so chat that arrives later does not show up
        // in it. A from value beyond the chat size throws from subList.
        return List.copyOf(chat.subList(from, chat.size()));
    }
}
