/*
 * Audits how each registered block's default state would render on the client by collecting its
 * baked model parts and testing them for quads. Blocks with quads only add to a counter. The rest
 * are split by whether their particle sprite comes from the block atlas, and in-atlas ones also
 * log the sprite's name and size. The three tallies go to the client log as lists and come back as
 * a one-line summary string.
 */
package com.oblatro.archetect.client;

import com.oblatro.archetect.Archetect;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Checks every registered block's default state on the client: whether its model has any baked
 * geometry, and for blocks without geometry, whether the particle sprite lives in the block
 * atlas. Results are written to the client log and summarised in the returned message.
 */
final class BlockRenderAudit {
    /**
     * Fixed seed, so any random part choice inside collectParts repeats identically from run to
     * run.
     */
    private static final long MODEL_SEED = 42L;

    private BlockRenderAudit() {}

    static String run() {
        Minecraft mc = Minecraft.getInstance();
        List<Identifier> ids = new ArrayList<>(BuiltInRegistries.BLOCK.keySet());
        // Sorting by each id's string form keeps the logged lists in the same order every run.
        ids.sort((a, b) -> a.toString().compareTo(b.toString()));

        int normalCount = 0;
        List<String> inAtlasNoGeometry = new ArrayList<>();
        List<String> wrongAtlasNoGeometry = new ArrayList<>();

        for (Identifier id : ids) {
            Block block = BuiltInRegistries.BLOCK.getValue(id);
            BlockState state = block.defaultBlockState();
            // Air states are skipped entirely and appear in none of the three tallies.
            if (state.isAir()) continue;

            BlockStateModel model = mc.getModelManager().getBlockStateModelSet().get(state);
            List<BlockStateModelPart> parts = new ArrayList<>();
            // A new RandomSource per block means a block's parts never depend on how many draws
            // earlier blocks used.
            model.collectParts(RandomSource.create(MODEL_SEED), parts);

            if (hasGeometry(parts)) {
                normalCount++;
                continue;
            }

            // Only blocks without any quads reach this point, and their particle sprite is what
            // gets judged.
            TextureAtlasSprite particleSprite = model.particleMaterial().sprite();
            if (particleSprite.atlasLocation().equals(TextureAtlas.LOCATION_BLOCKS)) {
                inAtlasNoGeometry.add(id.toString());
                Archetect.LOGGER.info("[BlockRenderAudit][DIAG] {} particle sprite name={} size={}x{}",
                    id, particleSprite.contents().name(),
                    particleSprite.contents().width(), particleSprite.contents().height());
            } else {
                // The atlas location is kept in the entry so the log shows where the sprite
                // actually lives.
                wrongAtlasNoGeometry.add(id + " (particle sprite atlas: " + particleSprite.atlasLocation() + ")");
            }
        }

        Archetect.LOGGER.info("[BlockRenderAudit] {} normal (baked-quad) block(s)", normalCount);
        Archetect.LOGGER.info("[BlockRenderAudit] {} no-geometry block(s) with an IN-ATLAS particle sprite (fallback cube should look reasonable): {}",
            inAtlasNoGeometry.size(), inAtlasNoGeometry);
        Archetect.LOGGER.info("[BlockRenderAudit] {} no-geometry block(s) with a WRONG-ATLAS particle sprite (fallback cube currently shows the missing-texture placeholder): {}",
            wrongAtlasNoGeometry.size(), wrongAtlasNoGeometry);
        // The three counts add up to the non-air blocks; the id lists appear only in the log.
        return "Audit done: " + normalCount + " normal, " + inAtlasNoGeometry.size() + " no-geometry/in-atlas, "
            + wrongAtlasNoGeometry.size() + " no-geometry/wrong-atlas (see the client log for the full lists)";
    }

    /** Also the ghost's test for drawing its fallback cube instead of the model. */
    static boolean hasGeometry(List<BlockStateModelPart> parts) {
        // A block counts as having geometry if any part has quads on any side or unculled.
        for (BlockStateModelPart part : parts) {
            // Direction.values() covers all six faces, and the first non-empty face list ends the
            // search.
            for (Direction dir : Direction.values()) {
                if (!part.getQuads(dir).isEmpty()) {
                    return true;
                }
            }
            // A null side asks for the part's quads that belong to no face.
            if (!part.getQuads(null).isEmpty()) {
                return true;
            }
        }
        // Reached when parts is empty or no part has quads on any side.
        return false;
    }
}
