// Stand-in for Minecraft's Font (the game is not available here): a fixed-width font, 6 GUI pixels a
// character and 9 a line, so widths and truncation can be computed.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    /** Width of every character, in GUI pixels. */
    public static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        // Each code point counts 6 pixels, formatting codes too, where the game's Font adds up
        // each glyph's own width.
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** The longest start of {@code text} that fits in {@code maxWidth} pixels. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        return plainSubstrByWidth(text, maxWidth, false);
    }

    /** The longest start (or, with {@code tail}, end) of {@code text} that fits in {@code maxWidth} pixels. */
    public String plainSubstrByWidth(String text, int maxWidth, boolean tail) {
        int length = text.codePointCount(0, text.length());
        int keep = Math.min(length, Math.max(0, maxWidth / CHAR_WIDTH));
        return tail
                ? text.substring(text.offsetByCodePoints(0, length - keep))
                : text.substring(0, text.offsetByCodePoints(0, keep));
    }

    /** How world text is drawn against what is behind it; passed through only. */
    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}
