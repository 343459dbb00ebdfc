// Stand-in for Minecraft's per-colour item set (the game is not available here): one item a dye colour.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.Map;

public final class ColorVariants {
    private final Map<DyeColor, Item> items = new EnumMap<>(DyeColor.class);

    ColorVariants(java.util.function.Function<DyeColor, Item> register) {
        for (DyeColor color : DyeColor.values()) {
            items.put(color, register.apply(color));
        }
    }

    public Item pick(DyeColor color) {
        return items.get(color);
    }
}
