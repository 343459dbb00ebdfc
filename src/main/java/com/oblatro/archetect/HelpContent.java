package com.oblatro.archetect;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure-data source of truth for archetect's help text, shared by the chat
 * help command ({@link com.oblatro.archetect.client.HelpChatRenderer})
 * and the generated README.md - so they can never drift out of sync.
 * Contains no Minecraft API references of its own.
 */
public final class HelpContent {
    private HelpContent() {}

    /** One line of help text: a full line of body text, a bullet line, or an
     * "Action: key" line. */
    public sealed interface Block {
        /**
         * Sealed, so the switch in renderMarkdown covers every case without a default. A new Block
         * record must be permitted here and handled there, or it won't compile.
         */
        record Paragraph(String text) implements Block {}
        record Bullet(String text) implements Block {}
        record Keybind(String action, String key) implements Block {}
    }

    /**
     * A page's blocks render in list order.
     */
    public record Page(String title, List<Block> blocks) {}

    /**
     * Every page, in order. "Overview & Keybinds" lists the keybinds that
     * have a default key.
     */
    public static final List<Page> PAGES = List.of(
            new Page("Overview & Keybinds", List.of(
                    new Block.Paragraph("Archetect loads schematic files as translucent \"ghost\" blueprints in the world, lets you position/rotate/mirror/flip them, and can automatically place blocks to match one with the Printer."),
                    new Block.Paragraph("Set your own keybinds in Options > Controls > Key Binds > Archetect. All unbound by default except:"),
                    new Block.Keybind("Open Schematic Controls", "-"),
                    new Block.Keybind("Open Save Panel", "="),
                    new Block.Keybind("Move Here", "]"),
                    new Block.Keybind("Toggle All/Layer Mode", "Left Arrow"),
                    new Block.Keybind("Layer Up", "Up Arrow"),
                    new Block.Keybind("Layer Down", "Down Arrow"),
                    new Block.Keybind("Toggle Printer", "\\")
            )),
            new Page("Selection Tool & Schematics", List.of(
                    new Block.Paragraph("To select a region to save, hold a Stick and:"),
                    new Block.Bullet("Left-click a block to set Point 1"),
                    new Block.Bullet("Right-click a block to set Point 2"),
                    new Block.Paragraph("The selected region is outlined in the world while the Save screen is open."),
                    new Block.Paragraph("Put .schem, .litematic, or .schematic files in:"),
                    new Block.Bullet("config/archetect/schematics/"),
                    new Block.Paragraph("Use the Load Schematic screen to load one, and the Save Schematic screen to save your own selection out to that same folder.")
            )),
            new Page("Printer & Config", List.of(
                    new Block.Paragraph("Printer automatically places blocks to match the loaded ghost, one at a time, only using items you already have (or, in Creative, materializing them). It never overwrites a block that isn't already replaceable, and only works within your normal reach."),
                    new Block.Paragraph("Only use it with permission from the server owner/admins - it places blocks through the same real placement path a manual click would, so the server sees and validates every placement exactly like a normal player's."),
                    new Block.Paragraph("Archetect's own files all live under config/archetect/:"),
                    new Block.Bullet("schematics/ - your .schem/.litematic/.schematic files"),
                    new Block.Bullet("settings.json - the Settings screen's saved values"),
                    new Block.Bullet("logs/archetect.log - load/save errors and Printer session summaries"),
                    new Block.Bullet("README.md - this same content, for reading outside the game")
            ))
    );

    /**
     * Renders {@link #PAGES} to plain-markdown README.md lines: each
     * {@link Page} becomes a {@code ##} section in order, with its
     * {@link Block}s as paragraphs, {@code -} bullets, and {@code - Action: Key}
     * keybind lines. Used by {@link Archetect}'s README writer, so the
     * generated file and {@link #PAGES} stay in sync automatically.
     */
    public static List<String> renderMarkdown() {
        // Output starts with the top-level heading and a blank line. Each page then adds "##
        // title" and a blank line.
        List<String> lines = new ArrayList<>();
        lines.add("# Archetect");
        lines.add("");
        for (Page page : PAGES) {
            lines.add("## " + page.title());
            lines.add("");
            // Consecutive "- " items form a markdown list; a ## heading, a
            // following paragraph, or EOF ends it. So: emit a blank line before
            // a paragraph only when it is transitioning out of a list region
            // (otherwise the paragraph would be absorbed as a lazy list
            // continuation line), emit no blank line between list items, and
            // always emit one after a paragraph or a section's final list (to
            // terminate the list and separate the next heading/paragraph).
            boolean previousWasListItem = false;
            for (Block block : page.blocks()) {
                switch (block) {
                    case Block.Paragraph p -> {
                        // On the second page the Bullet lines are followed by a Paragraph, so one
                        // blank line is inserted here to close the list.
                        if (previousWasListItem) {
                            lines.add("");
                        }
                        lines.add(p.text());
                        // Every paragraph is followed by a blank line, so consecutive paragraphs
                        // never merge into one.
                        lines.add("");
                        previousWasListItem = false;
                    }
                    case Block.Bullet b -> {
                        lines.add("- " + b.text());
                        previousWasListItem = true;
                    }
                    case Block.Keybind k -> {
                        // For example, Keybind("Move Here", "]") becomes "- Move Here: ]".
                        lines.add("- " + k.action() + ": " + k.key());
                        previousWasListItem = true;
                    }
                }
            }
            // Closes a list that ends the page. After a trailing paragraph this gives two blank
            // lines, which markdown treats as a single separator.
            lines.add("");
        }
        return lines;
    }
}
