// Stand-in for Minecraft's BakedQuad (the game is not available here): one face of a stand-in block
// model. It also keeps the state its model was made for, so a recorded frame can name the block drawn.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public record BakedQuad(Direction direction, TextureAtlasSprite sprite, BlockState state) {
}
