// Stand-in for Minecraft's GuiGraphicsExtractor (the game is not available here): nothing is drawn; the
// text it is asked to draw is recorded with its position, so the console can print a screen. Fills,
// sprites, textures and items are not recorded.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public class GuiGraphicsExtractor {
    /** One text drawn at (x, y), its left edge and top, in the given colour. */
    public record DrawnText(int x, int y, String text, int argb) {
    }

    private final List<DrawnText> texts = new ArrayList<>();

    /** The texts drawn so far, in drawing order. */
    public List<DrawnText> texts() {
        return texts;
    }

    /**
     * Ignores all its arguments, where the game's fill paints the rectangle between the two
     * corners.
     */
    public void fill(int x1, int y1, int x2, int y2, int argb) {
    }

    public void text(Font font, Component text, int x, int y, int argb) {
        texts.add(new DrawnText(x, y, text.getString(), argb));
    }

    public void centeredText(Font font, Component text, int centerX, int y, int argb) {
        centeredText(font, text.getString(), centerX, y, argb);
    }

    public void centeredText(Font font, String text, int centerX, int y, int argb) {
        texts.add(new DrawnText(centerX - font.width(text) / 2, y, text, argb));
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
    }

    public void blitSprite(RenderPipeline pipeline, TextureAtlasSprite sprite, int x, int y, int width, int height) {
    }

    public void blit(Identifier texture, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {
    }

    public void item(ItemStack stack, int x, int y) {
    }
}
