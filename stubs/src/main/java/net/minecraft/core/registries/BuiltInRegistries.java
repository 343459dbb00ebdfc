// Stand-in for Minecraft's BuiltInRegistries (the game is not available here): the block and item
// registries, filled by Blocks and Items on first use.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>(BuiltInRegistries::bootstrap);
    public static final Registry<Item> ITEM = new Registry<>(BuiltInRegistries::bootstrap);

    private BuiltInRegistries() {}

    private static void bootstrap() {
        // Touching the classes runs their static registration once.
        Blocks.bootstrap();
        Items.bootstrap();
    }
}
