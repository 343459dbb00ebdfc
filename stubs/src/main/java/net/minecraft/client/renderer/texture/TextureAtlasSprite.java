// Stand-in for Minecraft's TextureAtlasSprite (the game is not available here): a sprite in an atlas.
// The stand-in atlas is one row of slots, one a sprite name, handed out as sprites are first drawn, so
// a recorded frame can tell a sprite from its texture coordinates.
package net.minecraft.client.renderer.texture;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

public record TextureAtlasSprite(Identifier atlasLocation, SpriteContents contents) {
    private static final int SLOTS = 1024;
    private static final List<Identifier> SLOT_NAMES = new ArrayList<>();

    /**
     * Unlike the game, u comes from a slot handed out on first use: slot 3 gives u0 3/1024 and u1
     * 4/1024.
     */
    public float getU0() {
        return slot() / (float) SLOTS;
    }

    public float getU1() {
        return (slot() + 1) / (float) SLOTS;
    }

    /**
     * Fixed here, so every sprite spans the whole atlas height.
     */
    public float getV0() {
        return 0f;
    }

    public float getV1() {
        return 1f;
    }

    /** The name of the sprite whose slot starts at or holds {@code u}. */
    public static synchronized Identifier nameAt(float u) {
        return SLOT_NAMES.get((int) (u * SLOTS));
    }

    private int slot() {
        synchronized (TextureAtlasSprite.class) {
            int slot = SLOT_NAMES.indexOf(contents.name());
            if (slot < 0) {
                SLOT_NAMES.add(contents.name());
                slot = SLOT_NAMES.size() - 1;
            }
            return slot;
        }
    }

    @Override
    public String toString() {
        return contents.name().toString();
    }
}
