// Stand-in for Minecraft's set of baked block state models (the game is not available here): every
// state gets a cube with one quad a face, textured with a block atlas sprite named after its block,
// which is also its particle sprite. Chests and beds, which the game draws with block-entity renderers,
// get a model with no quads and only that particle sprite.
package net.minecraft.client.resources.model;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class BlockStateModelSet {
    /** Made once for each state, as the game bakes each model once. */
    private final Map<BlockState, BlockStateModel> models = new HashMap<>();
    private static final Set<String> NO_GEOMETRY = Set.of("minecraft:chest", "minecraft:red_bed");

    public BlockStateModel get(BlockState state) {
        return models.computeIfAbsent(state, BlockStateModelSet::cube);
    }

    private static BlockStateModel cube(BlockState state) {
        Identifier block = state.getBlock().getId();
        TextureAtlasSprite sprite = new TextureAtlasSprite(TextureAtlas.LOCATION_BLOCKS,
                new SpriteContents(Identifier.fromNamespaceAndPath(block.getNamespace(), "block/" + block.getPath()), 16, 16));
        Map<Direction, List<BakedQuad>> faces = new EnumMap<>(Direction.class);
        for (Direction face : Direction.values()) {
            faces.put(face, NO_GEOMETRY.contains(block.toString()) ? List.of() : List.of(new BakedQuad(face, sprite, state)));
        }
        return new Cube(new Part(faces), new Material(sprite));
    }

    private record Cube(BlockStateModelPart part, Material particleMaterial) implements BlockStateModel {
        @Override
        public void collectParts(RandomSource random, List<BlockStateModelPart> out) {
            out.add(part);
        }
    }

    private record Part(Map<Direction, List<BakedQuad>> faces) implements BlockStateModelPart {
        @Override
        public List<BakedQuad> getQuads(Direction side) {
            // Every quad here is a face quad, so the game's unculled list, asked for with null, is
            // always empty.
            return side == null ? List.of() : faces.get(side);
        }
    }
}
