// Stand-in for Minecraft's EditBox (the game is not available here): a text value with a maximum
// length, a responder that setValue fires as in the game, and a hint shown while the value is empty.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public class EditBox extends AbstractWidget {
    /** The style a hint is usually given. */
    public static final Style DEFAULT_HINT_STYLE = new Style(List.of(ChatFormatting.DARK_GRAY));

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;
    private Component hint;

    /** The message is the box's narration, not its value. */
    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    /** Sets the value, cut to the maximum length, and tells the responder. */
    public void setValue(String text) {
        // No filter is checked and no cursor moves, where the game's setValue refuses text its
        // filter rejects and puts the cursor at the end.
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        onValueChange();
    }

    /** A shorter maximum cuts the value and tells the responder. */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            onValueChange();
        }
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public Component getHint() {
        return hint;
    }

    private void onValueChange() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int textY = getY() + (getHeight() - 8) / 2;
        if (!value.isEmpty()) {
            graphics.text(font, Component.literal(value), getX() + 4, textY, 0xFFE0E0E0);
        } else if (hint != null) {
            graphics.text(font, hint, getX() + 4, textY, 0xFF808080);
        }
    }
}
