package com.oblatro.archetect.client.cache;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Decides whether a chunk column is worth caching by looking for block types that
 * are unlikely to come from natural generation (polished stone, planks, glass, etc.).
 *
 * <p>Sections that are only air are skipped, and the rest are checked through their
 * block-state container's palette rather than cell by cell.
 */
final class WildernessFilter {

    private WildernessFilter() {}

    /**
     * @return true if the column {@code sections} contains any likely-built block.
     */
    static boolean isWorthCaching(LevelChunkSection[] sections) {
        for (LevelChunkSection section : sections) {
            // An all-air section cannot hold any marker block.
            if (section.hasOnlyAir()) continue;
            // maybeHas scans the section's palette (small and bounded) rather than its cells.
            if (section.getStates().maybeHas(WildernessFilter::isPlayerIndicator)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if the block state is a likely player-constructed marker. Matches by
     * registry-ID path.
     */
    private static boolean isPlayerIndicator(BlockState state) {
        // Air is rejected before the registry lookup, since all-air palettes are common.
        if (state.isAir()) return false;
        Block block = state.getBlock();
        // Only the path is compared and the namespace is ignored, so a block from another
        // namespace with a matching path also counts.
        String id = BuiltInRegistries.BLOCK.getKey(block).getPath();

        // The first match decides, so rule order changes only how many tests run, never the
        // result.
        for (Predicate<String> rule : TRIGGER_RULES) {
            if (rule.test(id)) return true;
        }
        return false;
    }

    /**
     * A match says nothing about who placed the block: generated structures built from these
     * blocks also pass. Substring rules match every variant, so "stairs" covers all stairs and
     * "waxed_" covers all waxed blocks.
     */
    private static final List<Predicate<String>> TRIGGER_RULES = List.of(
            // Building materials (usually the player's)
            contains("planks"),
            contains("stairs"),
            contains("slab"),
            contains("fence"),
            contains("door"),
            contains("trapdoor"),
            contains("button"),
            contains("pressure_plate"),
            startsWith("polished_"),
            startsWith("cut_"),
            startsWith("smooth_"),
            contains("chiseled"),
            contains("glazed_terracotta"),
            contains("terracotta"),
            contains("concrete"),
            contains("glass"),
            contains("brick"),       // bricks, brick_stairs, brick_wall, nether_bricks, ...
            contains("wool"),
            contains("carpet"),
            // Lighting and decor
            contains("torch"),
            contains("lantern"),
            contains("rail"),
            // Redstone and machines
            contains("piston"),
            contains("hopper"),
            contains("dropper"),
            contains("dispenser"),
            contains("observer"),
            // Redstone ore generates under most columns, so only the crafted redstone blocks count.
            path -> path.contains("redstone") && !path.endsWith("_ore"),
            contains("repeater"),
            contains("comparator"),
            equalsExact("note_block"),
            equalsExact("jukebox"),
            // Furnishing
            contains("bookshelf"),
            equalsExact("ladder"),
            contains("scaffolding"),
            contains("banner"),
            contains("sign"),
            equalsExact("farmland"),
            contains("composter"),
            // Utility blocks
            contains("crafting_table"),
            equalsExact("loom"),
            contains("smithing_table"),
            contains("cartography_table"),
            contains("fletching_table"),
            contains("grindstone"),
            contains("stonecutter"),
            equalsExact("lectern"),
            contains("beacon"),
            contains("enchanting_table"),
            contains("brewing_stand"),
            contains("cauldron"),
            equalsExact("tnt"),
            contains("target"),
            contains("lodestone"),
            contains("waxed_"),
            contains("quartz_block"),
            contains("quartz_pillar"),
            contains("quartz_bricks"),
            // Containers and furnishings
            contains("chest"),
            contains("barrel"),
            contains("furnace"),
            contains("anvil"),
            endsWith("_bed"),
            contains("shulker_box"),
            contains("campfire"),
            contains("candle"),
            // Walls and cooking blocks
            contains("wall"),        // cobblestone_wall, andesite_wall, skeleton_wall_skull, ...
            equalsExact("smoker"),
            equalsExact("blast_furnace")
    );

    /**
     * Each helper captures its string in a lambda that tests the registry path.
     */
    private static Predicate<String> contains(String needle) { return path -> path.contains(needle); }
    private static Predicate<String> startsWith(String prefix) { return path -> path.startsWith(prefix); }
    private static Predicate<String> endsWith(String suffix) { return path -> path.endsWith(suffix); }
    private static Predicate<String> equalsExact(String exact) { return path -> path.equals(exact); }
}
