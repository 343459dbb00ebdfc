// Stand-in for Minecraft's BlockStateModel (the game is not available here): the baked model of one
// block state.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.Material;
import net.minecraft.util.RandomSource;

public interface BlockStateModel {
    /** Adds the parts to draw; {@code random} picks among weighted variants. */
    void collectParts(RandomSource random, List<BlockStateModelPart> out);

    /** The texture of the block's breaking particles. */
    Material particleMaterial();
}
