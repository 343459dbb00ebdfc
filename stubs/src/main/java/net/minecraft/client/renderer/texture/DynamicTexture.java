// Stand-in for Minecraft's DynamicTexture (the game is not available here): a texture made from an
// image in memory, kept with its label.
package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture {
    private final Supplier<String> label;
    private final NativeImage pixels;

    /**
     * Unlike the game, this uploads nothing to the GPU and only keeps the image.
     */
    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
    }

    public NativeImage getPixels() {
        return pixels;
    }

    @Override
    public String toString() {
        return label.get();
    }
}
