/*
 * Builds a schematic of an inclusive box by walking every cell in y, z, x order and turning each
 * block state into its serialized string. Each distinct string gets a palette index in order of
 * first appearance. A cell is read from the live level when its chunk is loaded and otherwise from
 * the chunk cache for the current server and dimension; a cell neither source knows becomes the
 * unspecified marker. Once the palette is complete, the indices are packed at the width its size
 * needs, and the world version and the non-player entities in the box are attached.
 */
package com.oblatro.archetect.client;

import com.oblatro.archetect.client.cache.ChunkCacheReader;
import com.oblatro.archetect.client.cache.ServerIdentity;
import com.oblatro.archetect.schematic.CapturedEntity;
import com.oblatro.archetect.schematic.PackedBlockArray;
import com.oblatro.archetect.schematic.SchematicData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.SharedConstants;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Copies a selected region into a {@link SchematicData}: blocks of loaded chunks come from the
 * level, the rest from the chunk cache, and the entities inside the box come along with their full
 * saved NBT.
 */
final class SchematicCapture {
    private SchematicCapture() {}

    /**
     * Captures the inclusive box {@code min}..{@code max}. Runs on the client thread, after the
     * Save screen's coverage gate found every chunk column loaded or cached.
     *
     * @throws IllegalArgumentException for a box too large to index
     */
    static SchematicData capture(ClientLevel level, BlockPos min, BlockPos max) {
        // Sides are inclusive, so min x 10 and max x 12 give a width of 3. The method requires min
        // to be no greater than max on every axis.
        int width = max.getX() - min.getX() + 1;
        int height = max.getY() - min.getY() + 1;
        int length = max.getZ() - min.getZ() + 1;
        // The writers of .schem, .schematic and .archetect refuse sides past 32767 themselves;
        // .litematic has no such bound, so only the volume, one int index per block, is checked here.
        long volume = (long) width * height * length;
        // The product is taken in long so it cannot wrap. For example, 2000 × 384 × 3000 is
        // 2,304,000,000, which is past 2,147,483,647 and is refused here rather than overflowing
        // the array size.
        if (volume > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("selection of " + volume + " blocks is too large to address");
        }

        // Built once per capture and consulted only for cells whose chunk the level does not hold.
        ChunkCacheReader cache = new ChunkCacheReader(ServerIdentity.current(), level.dimension(),
                level.registryAccess().lookupOrThrow(Registries.BLOCK));
        List<String> palette = new ArrayList<>();
        Map<String, Integer> paletteIds = new HashMap<>();
        // One int per cell holds its palette index until the palette size is known.
        int[] ids = new int[(int) volume];
        int i = 0;
        // The y, z, x order with x innermost, matching SchematicData's index order.
        for (int y = min.getY(); y <= max.getY(); y++) {
            for (int z = min.getZ(); z <= max.getZ(); z++) {
                for (int x = min.getX(); x <= max.getX(); x++) {
                    String state = stateAt(level, cache, x, y, z);
                    // A new state is appended to the palette and mapped to its position, so the
                    // first distinct state gets 0 and the next gets 1, while a repeated state
                    // reuses its index. The palette and paletteIds therefore always agree.
                    ids[i++] = paletteIds.computeIfAbsent(state, s -> {
                        palette.add(s);
                        return palette.size() - 1;
                    });
                }
            }
        }
        // Packed only now, once the palette size is final.
        PackedBlockArray blocks = new PackedBlockArray(ids.length, palette.size());
        // The indices are copied in the order they were written, so entry j of the packed array is
        // still the j-th cell of the scan.
        for (int j = 0; j < ids.length; j++) {
            blocks.set(j, ids[j]);
        }
        SchematicData data = new SchematicData(width, height, length, palette, blocks);
        data.setDataVersion(SharedConstants.WORLD_VERSION);
        data.setEntities(captureEntities(level, min, max));
        return data;
    }

    /**
     * Sources are tried in a fixed order: outside the build height, then the loaded chunk, then
     * the cache, then the unspecified marker. The shift by 4 floors negative coordinates, so x =
     * -1 falls in chunk -1, not 0.
     */
    private static String stateAt(ClientLevel level, ChunkCacheReader cache, int x, int y, int z) {
        // The coverage gate works per chunk column, so heights outside the world are air, not gaps.
        if (level.isOutsideBuildHeight(y)) {
            return "minecraft:air";
        }
        // A chunk the level holds right now wins over anything cached for the same cell.
        if (level.getChunkSource().getChunkNow(x >> 4, z >> 4) != null) {
            return BlockStateParser.serialize(level.getBlockState(new BlockPos(x, y, z)));
        }
        BlockState cached = cache.resolve(x, y, z);
        // A cell the cache does not know is stored as UNSPECIFIED rather than guessed as air.
        return cached == null ? SchematicData.UNSPECIFIED : BlockStateParser.serialize(cached);
    }

    /**
     * Positions are relative to {@code min}; the NBT keeps the world position, which the printer
     * uses to find the block a hanging entity is attached to.
     */
    private static List<CapturedEntity> captureEntities(ClientLevel level, BlockPos min, BlockPos max) {
        List<CapturedEntity> entities = new ArrayList<>();
        // The box ends at max + 1 on each axis, so an entity anywhere inside the last block is
        // included; with max x 12, an entity at x 12.7 is captured.
        AABB box = new AABB(min.getX(), min.getY(), min.getZ(), max.getX() + 1, max.getY() + 1, max.getZ() + 1);
        // Players, including the one capturing, are never saved into the schematic.
        for (Entity entity : level.getEntities((Entity) null, box, e -> !(e instanceof Player))) {
            entities.add(captured(entity, min));
        }
        return entities;
    }

    /** One entity as the Save screen keeps it: its position relative to {@code min}, its full NBT. */
    static CapturedEntity captured(Entity entity, BlockPos min) {
        // The offsets stay fractional: an entity at x 105.5 with min x 100 is stored at 5.5. Yaw
        // and pitch are kept unchanged.
        return new CapturedEntity(entity.getType().id().toString(),
                entity.getX() - min.getX(), entity.getY() - min.getY(), entity.getZ() - min.getZ(),
                entity.getYRot(), entity.getXRot(), entity.saveWithId());
    }
}
