// Stand-in for Minecraft's BlockStateModelPart (the game is not available here): one part of a baked
// block model.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

public interface BlockStateModelPart {
    /** The quads culled with the face {@code side}; null asks for the quads never culled. */
    List<BakedQuad> getQuads(Direction side);
}
