// Stand-in for Minecraft's AbstractButton (the game is not available here): a widget a click
// presses; it draws its label centred, grey while inactive.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    private static final Font FONT = new Font();

    protected AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress();

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        onPress();
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Component label = getMessage();
        // Only the label is drawn, where the game also draws the button's background sprite and
        // scrolls a label too wide to fit.
        graphics.text(FONT, label, getX() + (getWidth() - FONT.width(label)) / 2, getY() + (getHeight() - 8) / 2,
                active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }
}
