// Stand-in for Minecraft's Items (the game is not available here): an item for each stand-in block
// that has one, and the plain items the mod names.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = register("air", new BlockItem(Blocks.AIR, Blocks.CAVE_AIR, Blocks.VOID_AIR));
    public static final Item STICK = register("stick", new Item());
    public static final Item ITEM_FRAME = register("item_frame", new Item());
    public static final Item GLOW_ITEM_FRAME = register("glow_item_frame", new Item());
    public static final Item PAINTING = register("painting", new Item());
    public static final Item ARMOR_STAND = register("armor_stand", new Item());
    public static final Item BAMBOO = register("bamboo", new Item());
    public static final Item DIAMOND_HELMET = register("diamond_helmet", new Item());
    public static final Item MELON_SEEDS = register("melon_seeds", new BlockItem(Blocks.MELON_STEM));
    public static final Item PUMPKIN_SEEDS = register("pumpkin_seeds", new BlockItem(Blocks.PUMPKIN_STEM));
    public static final Item TORCH = register("torch", new BlockItem(Blocks.TORCH, Blocks.WALL_TORCH));
    public static final Item BIG_DRIPLEAF = register("big_dripleaf", new BlockItem(Blocks.BIG_DRIPLEAF));
    public static final Item CAKE = register("cake", new BlockItem(Blocks.CAKE));
    public static final Item FLOWER_POT = register("flower_pot", new BlockItem(Blocks.FLOWER_POT));
    public static final ColorVariants CUSHION = new ColorVariants(color -> register(color.getSerializedName() + "_cushion", new Item()));

    static {
        // Every other block places itself; air, water and the stems have no item form.
        for (Block block : BuiltInRegistries.BLOCK) {
            String path = BuiltInRegistries.BLOCK.getKey(block).getPath();
            if (!Item.BY_BLOCK.containsKey(block) && !path.equals("water") && !path.contains("stem")) {
                register(path, new BlockItem(block));
            }
        }
    }

    private Items() {}

    /** Runs the registrations above once. */
    public static void bootstrap() {
    }

    private static Item register(String path, Item item) {
        return BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace(path), item);
    }
}
