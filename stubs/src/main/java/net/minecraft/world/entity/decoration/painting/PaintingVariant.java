// Stand-in for Minecraft's PaintingVariant (the game is not available here): a motive's size in blocks.
package net.minecraft.world.entity.decoration.painting;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

/**
 * Any id other than kebab gets a fresh 1x1 variant here, with no registry lookup.
 */
public record PaintingVariant(int width, int height) {
    public static final Holder<PaintingVariant> KEBAB = new Holder<>(Identifier.withDefaultNamespace("kebab"), new PaintingVariant(1, 1));

    /** The variant named {@code id}; the stand-in knows kebab and makes others 1x1. */
    public static Holder<PaintingVariant> byName(String id) {
        Identifier parsed = Identifier.parse(id);
        return parsed.equals(KEBAB.id()) ? KEBAB : new Holder<>(parsed, new PaintingVariant(1, 1));
    }
}
