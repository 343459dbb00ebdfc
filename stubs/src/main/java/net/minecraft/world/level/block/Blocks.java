// Stand-in for Minecraft's Blocks (the game is not available here): the blocks the mod names, the
// flat world's, the stress generator's twenty, the end_rod spacer, and a handful with properties.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    public static final Block AIR = register("air", new Block(Block.Properties.of().air().mapColor(MapColor.NONE)));
    public static final Block CAVE_AIR = register("cave_air", new Block(Block.Properties.of().air().mapColor(MapColor.NONE)));
    public static final Block VOID_AIR = register("void_air", new Block(Block.Properties.of().air().mapColor(MapColor.NONE)));
    /**
     * Map colour NONE here; the game's water uses the water map colour.
     */
    public static final Block WATER = register("water", new Block(Block.Properties.of().replaceable().mapColor(MapColor.NONE), BlockStateProperties.LEVEL));
    public static final Block SHORT_GRASS = register("short_grass", new Block(Block.Properties.of().replaceable().mapColor(MapColor.PLANT)));
    public static final Block BEDROCK = register("bedrock", new Block(Block.Properties.of()));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Block.Properties.of().mapColor(MapColor.GRASS), BlockStateProperties.SNOWY));
    public static final Block STONE = register("stone", new Block(Block.Properties.of()));
    public static final Block DIRT = register("dirt", new Block(Block.Properties.of().mapColor(MapColor.DIRT)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Block.Properties.of().mapColor(MapColor.WOOD)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(Block.Properties.of()));
    public static final Block GLASS = register("glass", new Block(Block.Properties.of().mapColor(MapColor.NONE)));
    /**
     * The Nether colour here; the game colours bricks red.
     */
    public static final Block BRICKS = register("bricks", new Block(Block.Properties.of().mapColor(MapColor.NETHER)));
    public static final Block SANDSTONE = register("sandstone", new Block(Block.Properties.of().mapColor(MapColor.SAND)));
    public static final Block IRON_BLOCK = register("iron_block", new Block(Block.Properties.of().mapColor(MapColor.METAL)));
    public static final Block GOLD_BLOCK = register("gold_block", new Block(Block.Properties.of().mapColor(MapColor.GOLD)));
    public static final Block DIAMOND_BLOCK = register("diamond_block", new Block(Block.Properties.of().mapColor(MapColor.DIAMOND)));
    public static final Block EMERALD_BLOCK = register("emerald_block", new Block(Block.Properties.of().mapColor(MapColor.EMERALD)));
    public static final Block OAK_LOG = register("oak_log", new RotatedPillarBlock(Block.Properties.of().mapColor(MapColor.WOOD)));
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(Block.Properties.of()));
    public static final Block BOOKSHELF = register("bookshelf", new Block(Block.Properties.of().mapColor(MapColor.WOOD)));
    public static final Block OBSIDIAN = register("obsidian", new Block(Block.Properties.of().mapColor(MapColor.COLOR_BLACK)));
    public static final Block NETHERRACK = register("netherrack", new Block(Block.Properties.of().mapColor(MapColor.NETHER)));
    public static final Block END_STONE = register("end_stone", new Block(Block.Properties.of().mapColor(MapColor.SAND)));
    /**
     * WOOL here; the game gives the quartz block its own quartz colour.
     */
    public static final Block QUARTZ_BLOCK = register("quartz_block", new Block(Block.Properties.of().mapColor(MapColor.WOOL)));
    /**
     * The game colours prismarine cyan, not with the diamond colour used here.
     */
    public static final Block PRISMARINE = register("prismarine", new Block(Block.Properties.of().mapColor(MapColor.DIAMOND)));
    public static final Block REDSTONE_ORE = register("redstone_ore", new Block(Block.Properties.of()));
    /**
     * A plain block here, with none of the game's wall connection properties.
     */
    public static final Block COBBLESTONE_WALL = register("cobblestone_wall", new Block(Block.Properties.of()));
    public static final Block TERRACOTTA = register("terracotta", new Block(Block.Properties.of().mapColor(MapColor.COLOR_ORANGE)));
    public static final Block END_ROD = register("end_rod", new DirectionalBlock(Block.Properties.of().mapColor(MapColor.NONE)));
    public static final Block CRAFTING_TABLE = register("crafting_table", new Block(Block.Properties.of().mapColor(MapColor.WOOD)));
    public static final Block OAK_STAIRS = register("oak_stairs", new StairBlock(Block.Properties.of().mapColor(MapColor.WOOD)));
    public static final Block OAK_SLAB = register("oak_slab", new SlabBlock(Block.Properties.of().mapColor(MapColor.WOOD)));
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(Block.Properties.of().mapColor(MapColor.WOOD)));
    public static final Block RED_BED = register("red_bed", new BedBlock(Block.Properties.of().mapColor(MapColor.NETHER)));
    public static final Block TORCH = register("torch", new TorchBlock(Block.Properties.of().mapColor(MapColor.NONE)));
    public static final Block WALL_TORCH = register("wall_torch", new WallTorchBlock(Block.Properties.of().mapColor(MapColor.NONE)));
    public static final Block CHEST = register("chest", new ChestBlock(Block.Properties.of().mapColor(MapColor.WOOD)));
    public static final Block FURNACE = register("furnace", new HorizontalDirectionalBlock(Block.Properties.of(), BlockStateProperties.LIT));
    public static final Block CAKE = register("cake", new CakeBlock(Block.Properties.of().mapColor(MapColor.WOOL)));
    public static final Block FLOWER_POT = register("flower_pot", new FlowerPotBlock(AIR, Block.Properties.of().mapColor(MapColor.NONE)));
    public static final Block BIG_DRIPLEAF = register("big_dripleaf", new HorizontalDirectionalBlock(Block.Properties.of().mapColor(MapColor.PLANT)));
    public static final Block MELON_STEM = register("melon_stem", new Block(Block.Properties.of().mapColor(MapColor.PLANT), BlockStateProperties.AGE_7));
    public static final Block PUMPKIN_STEM = register("pumpkin_stem", new Block(Block.Properties.of().mapColor(MapColor.PLANT), BlockStateProperties.AGE_7));
    public static final Block ATTACHED_MELON_STEM = register("attached_melon_stem", new HorizontalDirectionalBlock(Block.Properties.of().mapColor(MapColor.PLANT)));
    public static final Block ATTACHED_PUMPKIN_STEM = register("attached_pumpkin_stem", new HorizontalDirectionalBlock(Block.Properties.of().mapColor(MapColor.PLANT)));

    static {
        for (DyeColor color : DyeColor.values()) {
            // Every wool shares the WOOL colour here; the game colours each wool by its dye.
            register(color.getSerializedName() + "_wool", new Block(Block.Properties.of().mapColor(MapColor.WOOL)));
        }
    }

    private Blocks() {}

    /** Runs the registrations above once. */
    public static void bootstrap() {
    }

    private static <B extends Block> B register(String path, B block) {
        return BuiltInRegistries.BLOCK.register(Identifier.withDefaultNamespace(path), block);
    }
}
