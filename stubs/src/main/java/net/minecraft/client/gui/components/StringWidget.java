// Stand-in for Minecraft's StringWidget (the game is not available here): a line of text drawn from
// its left edge; a new message makes the width that of the text.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class StringWidget extends AbstractWidget {
    private final Font font;

    public StringWidget(int x, int y, int width, int height, Component message, Font font) {
        super(x, y, width, height, message);
        this.font = font;
        this.active = false;
    }

    @Override
    public void setMessage(Component message) {
        super.setMessage(message);
        setWidth(font.width(message));
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.text(font, getMessage(), getX(), getY() + (getHeight() - 8) / 2, 0xFFFFFFFF);
    }
}
