/*
 * Turns the page list held by HelpContent.PAGES into styled chat lines. renderPage builds one page
 * as a header framed by separators, one line per content block, and a closing separator followed
 * by a navigation hint. The hint's wording depends on how the page number compares with the total
 * page count.
 */
package com.oblatro.archetect.client;

import com.oblatro.archetect.HelpContent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Rendering of HelpContent into chat-line Components: just string/styling
 * translation on top of HelpContent.PAGES.
 */
final class HelpChatRenderer {
    // 44-character separator line spanning the chat width.
    private static final String SEPARATOR = "\u25AC".repeat(44);

    private HelpChatRenderer() {
    }

    /**
     * pageNumber is 1-based and must lie between 1 and pageCount(); any other value makes List.get
     * throw IndexOutOfBoundsException.
     */
    static List<Component> renderPage(int pageNumber) {
        List<HelpContent.Page> pages = HelpContent.PAGES;
        HelpContent.Page page = pages.get(pageNumber - 1);
        List<Component> lines = new ArrayList<>();

        lines.add(separator());
        lines.add(Component.literal("Archetect Help (Page " + pageNumber + "/" + pages.size() + ") - " + page.title())
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        lines.add(separator());

        for (HelpContent.Block block : page.blocks()) {
            lines.add(renderBlock(block));
        }

        lines.add(separator());
        lines.add(navHint(pageNumber, pages.size()));
        return lines;
    }

    static int pageCount() {
        return HelpContent.PAGES.size();
    }

    private static Component separator() {
        return Component.literal(SEPARATOR).withStyle(ChatFormatting.AQUA);
    }

    private static Component renderBlock(HelpContent.Block block) {
        // The switch has no default branch, so it compiles only while these three patterns cover
        // every Block subtype.
        return switch (block) {
            case HelpContent.Block.Paragraph p -> Component.literal(p.text()).withStyle(ChatFormatting.GRAY);
            case HelpContent.Block.Bullet b -> Component.literal("• " + b.text()).withStyle(ChatFormatting.GRAY);
            case HelpContent.Block.Keybind k -> {
                MutableComponent line = Component.literal(k.action()).withStyle(ChatFormatting.GOLD);
                line.append(Component.literal(": ").withStyle(ChatFormatting.GRAY));
                line.append(Component.literal(k.key()).withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD));
                yield line;
            }
        };
    }

    private static Component navHint(int currentPage, int totalPages) {
        // Worked example: page 2 of 3 points to "help 3". Page 3 of 3 is the last page, so it
        // points back to page 1 instead.
        String hint = currentPage < totalPages
                ? "Use /archetect help " + (currentPage + 1) + " for more"
                : "Use /archetect help 1 to start over";
        return Component.literal(hint).withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC);
    }
}
