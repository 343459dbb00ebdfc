// Stand-in for Minecraft's Item (the game is not available here): a registered item, named by its id.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    public static Item byBlock(Block block) {
        Items.bootstrap();
        return BY_BLOCK.getOrDefault(block, Items.AIR);
    }

    @Override
    public Item asItem() {
        return this;
    }

    public Identifier getId() {
        return BuiltInRegistries.ITEM.getKey(this);
    }

    @Override
    public String toString() {
        return getId().getPath();
    }
}
