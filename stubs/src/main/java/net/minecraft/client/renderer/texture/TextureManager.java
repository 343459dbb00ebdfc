// Stand-in for Minecraft's TextureManager (the game is not available here): the registered textures by
// id.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, DynamicTexture> textures = new HashMap<>();

    /** Registers {@code texture} under {@code id}, replacing any texture registered there before. */
    public void register(Identifier id, DynamicTexture texture) {
        textures.put(id, texture);
    }

    /** The texture registered under {@code id}, or null. */
    public DynamicTexture getTexture(Identifier id) {
        // Unknown ids give null here; the game loads and registers one instead.
        return textures.get(id);
    }

    public void release(Identifier id) {
        textures.remove(id);
    }
}
