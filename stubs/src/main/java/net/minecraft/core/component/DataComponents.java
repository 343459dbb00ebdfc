// Stand-in for Minecraft's DataComponents (the game is not available here): the components the mod
// sets on stacks.
package net.minecraft.core.component;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.decoration.painting.PaintingVariant;
import net.minecraft.world.item.component.BlockItemStateProperties;

public final class DataComponents {
    public static final DataComponentType<Holder<PaintingVariant>> PAINTING_VARIANT = new DataComponentType<>("minecraft:painting/variant");
    public static final DataComponentType<BlockItemStateProperties> BLOCK_STATE = new DataComponentType<>("minecraft:block_state");

    private DataComponents() {}
}
