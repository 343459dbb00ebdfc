// Stand-in for Minecraft's MultiLineTextWidget (the game is not available here): text wrapped at word
// breaks to a maximum width and row count, drawn line under line from its left edge; its width and
// height follow the wrapped message.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class MultiLineTextWidget extends AbstractWidget {
    private final Font font;
    private int maxWidth = Integer.MAX_VALUE;
    private int maxRows = Integer.MAX_VALUE;
    private List<String> lines = List.of();

    public MultiLineTextWidget(int x, int y, Component message, Font font) {
        super(x, y, 0, 0, message);
        this.font = font;
        this.active = false;
        relayout();
    }

    public MultiLineTextWidget setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        relayout();
        return this;
    }

    public MultiLineTextWidget setMaxRows(int maxRows) {
        this.maxRows = maxRows;
        relayout();
        return this;
    }

    @Override
    public void setMessage(Component message) {
        super.setMessage(message);
        relayout();
    }

    /** Wraps greedily at spaces (a word wider than a row is cut) and keeps the first maxRows rows. */
    private void relayout() {
        List<String> wrapped = new ArrayList<>();
        for (String paragraph : getMessage().getString().split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ", -1)) {
                String joined = line.isEmpty() ? word : line + " " + word;
                if (font.width(joined) <= maxWidth) {
                    line = joined;
                    continue;
                }
                if (!line.isEmpty()) {
                    wrapped.add(line);
                }
                line = word;
                while (font.width(line) > maxWidth && maxWidth >= Font.CHAR_WIDTH) {
                    String head = font.plainSubstrByWidth(line, maxWidth);
                    wrapped.add(head);
                    line = line.substring(head.length());
                }
            }
            if (!line.isEmpty() || wrapped.isEmpty()) {
                wrapped.add(line);
            }
        }
        lines = List.copyOf(wrapped.subList(0, Math.min(wrapped.size(), maxRows)));
        width = lines.stream().mapToInt(font::width).max().orElse(0);
        height = lines.size() * font.lineHeight;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (int i = 0; i < lines.size(); i++) {
            if (!lines.get(i).isEmpty()) {
                graphics.text(font, Component.literal(lines.get(i)), getX(), getY() + i * font.lineHeight, 0xFFFFFFFF);
            }
        }
    }
}
