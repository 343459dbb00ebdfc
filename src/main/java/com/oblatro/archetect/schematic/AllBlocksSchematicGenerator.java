package com.oblatro.archetect.schematic;

import com.oblatro.archetect.Archetect;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * "All Blocks" schematic source: generates a schematic of every block in
 * {@link BuiltInRegistries#BLOCK}, laid out as a flat grid of rows {@link #ROW_LENGTH} cells long,
 * with every other row left empty.
 *
 * <ul>
 *   <li>Each block is followed by one {@link #SPACER_BLOCK} when it still fits in the row.</li>
 *   <li>Beds are placed as foot+head together ({@code facing=east}), taking two cells.</li>
 *   <li>Double-height blocks are placed as lower+upper halves, with every integer property at its
 *       maximum value.</li>
 * </ul>
 */
public final class AllBlocksSchematicGenerator {

    private static final int ROW_LENGTH = 32;

    private static final String SPACER_BLOCK = "minecraft:end_rod";

    /**
     * The 16 dye color prefixes, used by {@link #groupingSortKey} to sort every color variant of a
     * block next to each other.
     */
    private static final List<String> COLOR_PREFIXES = List.of(
            "white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
            "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black");

    /**
     * Blocks left out of the generated schematic entirely.
     */
    private static final List<String> NEVER_PERSISTS = List.of(
            "minecraft:moving_piston");

    private AllBlocksSchematicGenerator() {}

    public static void generate(Path outputPath) {
        List<Identifier> ids = new ArrayList<>(BuiltInRegistries.BLOCK.keySet());
        // Ties on the grouping key, such as the same path under two namespaces, fall back to the
        // full id so the order stays deterministic.
        ids.sort(Comparator.comparing(AllBlocksSchematicGenerator::groupingSortKey)
                .thenComparing((Function<Identifier, String>) Identifier::toString));

        List<String> palette = new ArrayList<>();
        Map<String, Integer> paletteIndexByString = new HashMap<>();
        // Air and the spacer are registered first, so they always take palette ids 0 and 1.
        int airPaletteIndex = paletteIndex(palette, paletteIndexByString, "minecraft:air");
        int spacerIndex = paletteIndex(palette, paletteIndexByString, SPACER_BLOCK);

        // placements collected first as (x, y, z, paletteIndex), since the grid's length isn't
        // known until every block has been laid out
        List<int[]> placements = new ArrayList<>();

        int col = 0;
        int row = 0;
        for (Identifier id : ids) {
            String idString = id.toString();
            if (NEVER_PERSISTS.contains(idString)) {
                continue;
            }
            Block block = BuiltInRegistries.BLOCK.getValue(id);
            BlockState defaultState = block.defaultBlockState();
            if (defaultState.hasProperty(BlockStateProperties.BED_PART)) {
                // a bed needs two cells in the same row
                if (col + 2 > ROW_LENGTH) {
                    col = 0;
                    row++;
                }
                // Rows sit at even z only, which leaves an empty z line between rows.
                int rowZ = row * 2;
                int footIndex = paletteIndex(palette, paletteIndexByString, idString + "[part=foot,facing=east]");
                int headIndex = paletteIndex(palette, paletteIndexByString, idString + "[part=head,facing=east]");
                placements.add(new int[] { col, 0, rowZ, footIndex });
                placements.add(new int[] { col + 1, 0, rowZ, headIndex });
                Archetect.LOGGER.info("[AllBlocksSchematicGenerator][DIAG] row {} col {}-{} = {} (bed, foot+head)",
                        row + 1, col + 1, col + 2, idString);

                col += 2;
                // The spacer is skipped when the row is already full, and the next block then
                // wraps.
                if (col < ROW_LENGTH) {
                    placements.add(new int[] { col, 0, rowZ, spacerIndex });
                    col++;
                }
                continue;
            }

            // The wrap happens only when another block actually needs a cell, so no trailing empty
            // row is ever created.
            if (col >= ROW_LENGTH) {
                col = 0;
                row++;
            }
            int rowZ = row * 2;

            // Lower half goes at y=0 and upper at y=1, which is why height is fixed at 2.
            if (defaultState.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
                String extraProps = maxIntegerPropertySuffix(defaultState);
                int lowerIndex = paletteIndex(palette, paletteIndexByString, idString + "[half=lower" + extraProps + "]");
                int upperIndex = paletteIndex(palette, paletteIndexByString, idString + "[half=upper" + extraProps + "]");
                placements.add(new int[] { col, 0, rowZ, lowerIndex });
                placements.add(new int[] { col, 1, rowZ, upperIndex });
            } else {
                int blockIndex = paletteIndex(palette, paletteIndexByString, idString);
                placements.add(new int[] { col, 0, rowZ, blockIndex });
            }
            Archetect.LOGGER.info("[AllBlocksSchematicGenerator][DIAG] row {} col {} = {}", row + 1, col + 1, idString);
            col++;
            if (col < ROW_LENGTH) {
                placements.add(new int[] { col, 0, rowZ, spacerIndex });
                col++;
            }
        }

        int width = ROW_LENGTH;
        int height = 2;
        // The last row sits at z = row*2. For example, with three rows (row=2) they use z 0, 2 and
        // 4, so length is 5.
        int length = row * 2 + 1;

        // Built only after the loop, once the length and the palette size are final.
        PackedBlockArray blocks = new PackedBlockArray(width * height * length, palette.size());
        // Air is filled in first, so every cell that gets no placement (odd rows, row tails, y=1
        // above single blocks) stays air.
        for (int i = 0; i < blocks.size(); i++) {
            blocks.set(i, airPaletteIndex);
        }
        for (int[] p : placements) {
            blocks.set(index(p[0], p[1], p[2], width, length), p[3]);
        }

        SchematicData data = new SchematicData(width, height, length, palette, blocks);
        data.setName("AllBlocks");
        data.setAuthor("Archetect");

        try {
            long start = System.currentTimeMillis();
            SchemWriter.write(data, outputPath);
            long elapsed = System.currentTimeMillis() - start;
            Archetect.LOGGER.info("[AllBlocksSchematicGenerator] wrote {} block(s) across {} row(s) of {} to {} in {} ms",
                    ids.size(), row + 1, ROW_LENGTH, outputPath, elapsed);
        } catch (IOException e) {
            // A write failure is only logged, and the caller gets no exception.
            Archetect.LOGGER.error("[AllBlocksSchematicGenerator] failed to write {}", outputPath, e);
        }
    }

    /**
     * Sort key for a block's grid position: a path starting with one of the
     * {@link #COLOR_PREFIXES} has that prefix moved to the end after a {@code "~"}, so every color
     * variant of a block sorts next to the others. Every other block keeps its plain path.
     */
    private static String groupingSortKey(Identifier id) {
        String path = id.getPath();
        for (String color : COLOR_PREFIXES) {
            // The length check leaves a non-empty remainder. For example, "red_wool" becomes
            // "wool~red". Because '~' sorts after letters and '_', plain "wool" comes before all
            // its color variants.
            if (path.startsWith(color + "_") && path.length() > color.length() + 1) {
                return path.substring(color.length() + 1) + "~" + color;
            }
        }
        return path;
    }

    /**
     * Builds a {@code ,name=max} suffix for every {@link IntegerProperty} on a block's default
     * state, each set to its highest possible value.
     */
    private static String maxIntegerPropertySuffix(BlockState defaultState) {
        StringBuilder suffix = new StringBuilder();
        for (Property<?> property : defaultState.getProperties()) {
            if (property instanceof IntegerProperty intProperty) {
                // For example, a property with values 0..7 gives ",age=7" when the property is
                // named age.
                int maxValue = Collections.max(intProperty.getPossibleValues());
                suffix.append(',').append(intProperty.getName()).append('=').append(maxValue);
            }
        }
        return suffix.toString();
    }

    private static int paletteIndex(List<String> palette, Map<String, Integer> paletteIndexByString, String blockState) {
        // Ids are handed out in first-seen order, and a repeated state string gets back its
        // existing id.
        return paletteIndexByString.computeIfAbsent(blockState, s -> {
            palette.add(s);
            return palette.size() - 1;
        });
    }

    private static int index(int x, int y, int z, int width, int length) {
        // x varies fastest, then z, then y. For example, with width 32 and length 5, (1,1,2) maps
        // to (1*5+2)*32+1 = 225.
        return (y * length + z) * width + x;
    }
}
