package com.oblatro.archetect.client;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Shared Builder Screen row builders + layout utilities. No state of its own. */
final class GuiRowHelpers {
    private GuiRowHelpers() {
    }

    /**
     * Adds an integer-axis row -- `[label][-][value EditBox][+]`.
     * Returns the created value EditBox so the caller can keep a reference.
     *
     * `-`/`+` step the value by one and fire `onCommit`; typing into the box
     * fires `onCommit` too, so the caller can treat both paths uniformly.
     *
     * `addWidget` is a `Consumer` so the caller can choose where the widget
     * is registered.
     */
    static EditBox addCoordRow(Consumer<AbstractWidget> addWidget, Font font, int x, int y,
                               int labelW, int minusW, int valueW, int plusW, int gap,
                               String axisLabel, int initialValue, IntConsumer onCommit) {
        addWidget.accept(new StringWidget(x, y, labelW, 20, Component.literal(axisLabel), font));

        // The box starts after the label and the minus button, each followed by a gap. With x=10,
        // labelW=20, gap=2 and minusW=20, the box starts at 10+20+2+20+2=54.
        EditBox valueBox = new EditBox(font, x + labelW + gap + minusW + gap, y, valueW, 20,
                Component.literal(axisLabel));
        // Eight characters (for example "-9999999") stay well inside int range, so typed text
        // never overflows Integer.parseInt.
        valueBox.setMaxLength(8);
        // The initial value is set before the responder is attached, so it doesn't fire onCommit.
        valueBox.setValue(String.valueOf(initialValue));
        // currentValue reads the same text, so unparseable text commits initialValue rather than
        // 0.
        valueBox.setResponder(text -> onCommit.accept(parseOrKeep(text, currentValue(valueBox, initialValue))));

        addWidget.accept(Button.builder(Component.literal("-"), b -> {
            // Non-numeric text steps from 0, so "-" on bad text gives -1.
            int current = parseOrKeep(valueBox.getValue(), 0);
            // Kept within the box's eight characters, so the box shows the committed value.
            int value = Math.max(current - 1, -9_999_999);
            valueBox.setValue(String.valueOf(value));
            onCommit.accept(value);
        }).bounds(x + labelW + gap, y, minusW, 20).build());

        addWidget.accept(valueBox);

        // The plus button sits after the value box: x + labelW + gap + minusW + gap + valueW +
        // gap.
        addWidget.accept(Button.builder(Component.literal("+"), b -> {
            int current = parseOrKeep(valueBox.getValue(), 0);
            int value = Math.min(current + 1, 99_999_999);
            valueBox.setValue(String.valueOf(value));
            onCommit.accept(value);
        }).bounds(x + labelW + gap + minusW + gap + valueW + gap, y, plusW, 20).build());

        return valueBox;
    }

    /** Parses `box`'s current value, falling back to `fallback` if it isn't a clean integer. */
    static int currentValue(EditBox box, int fallback) {
        return parseOrKeep(box.getValue(), fallback);
    }

    /**
     * Parses `text` as an integer, returning `fallback` (NOT 0) if it isn't
     * cleanly numeric, so a value read back mid-edit doesn't transiently
     * jump to zero while the bad text is still on screen.
     */
    static int parseOrKeep(String text, int fallback) {
        try {
            // Surrounding spaces are accepted. Overflowing or empty text throws
            // NumberFormatException and yields the fallback.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /** Sets `widget`'s text (taking its width into account) then recenters it horizontally over `centerX`. */
    static void setCenteredMessage(StringWidget widget, Component text, int centerX) {
        widget.setMessage(text);
        // Integer division puts an odd-width widget one pixel left of true center. With
        // centerX=100 and width 41, x is 80.
        widget.setX(centerX - widget.getWidth() / 2);
    }

    /** Sets `widget`'s text then right-aligns it so its right edge sits at `rightX`. */
    static void setRightAlignedMessage(StringWidget widget, Component text, int rightX) {
        widget.setMessage(text);
        widget.setX(rightX - widget.getWidth());
    }

    /**
     * Returns `text` if it fits in `maxWidth` pixels, otherwise its leftmost characters
     * followed by "...".
     */
    static Component fitToWidth(Font font, String text, int maxWidth) {
        if (font.width(text) <= maxWidth) return Component.literal(text);
        // The budget is clamped at 0, so a maxWidth narrower than "..." yields just "...".
        int budget = Math.max(0, maxWidth - font.width("..."));
        return Component.literal(font.plainSubstrByWidth(text, budget) + "...");
    }

    private static final Identifier TEXT_FIELD_SPRITE = Identifier.parse("minecraft:widget/text_field");

    /**
     * Draws `value` as a stationary, text-field-styled box inside the given rect, by
     * blit-ing vanilla's own `minecraft:widget/text_field` sprite and then drawing the
     * (width-fitted) text centered on top of it, since `blitSprite` alone doesn't draw
     * `value`. No focus border or hover tint is drawn.
     */
    static void drawValueBox(GuiGraphicsExtractor graphics, Font font, String value,
                             int x, int y, int width, int height) {
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, TEXT_FIELD_SPRITE, x, y, width, height);
        // Six pixels are reserved so the text clears the sprite's border, about 3 px on each side.
        Component text = fitToWidth(font, value, width - 6);
        // The text is treated as 8 px tall for vertical centering. With height 20, it draws 6 px
        // below y.
        graphics.text(font, text, x + (width - font.width(text)) / 2, y + (height - 8) / 2, 0xFFFFFFFF);
    }

    /**
     * Returns `prefix + path`, left-truncated as "prefix..." followed by whatever of
     * `path`'s END fits, so the tail of a long path stays visible instead of being
     * clipped at the right edge.
     */
    static Component fitPathToWidth(Font font, String prefix, String path, int maxWidth) {
        String full = prefix + path;
        if (font.width(full) <= maxWidth) return Component.literal(full);
        int budget = Math.max(0, maxWidth - font.width(prefix + "..."));
        // Passing true takes the substring from the end of path, so the file name end stays
        // visible.
        return Component.literal(prefix + "..." + font.plainSubstrByWidth(path, budget, true));
    }
}
