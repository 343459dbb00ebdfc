// Stand-in for Minecraft's StairBlock (the game is not available here): stairs, facing the way the player looks, upside down when placed against a ceiling or the upper half of a side.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.StairsShape;

public class StairBlock extends Block {
    public StairBlock(Properties settings) {
        super(settings, BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.HALF, BlockStateProperties.STAIRS_SHAPE,
            BlockStateProperties.WATERLOGGED);
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
            .setValue(BlockStateProperties.HALF, Half.BOTTOM).setValue(BlockStateProperties.STAIRS_SHAPE, StairsShape.STRAIGHT)
            .setValue(BlockStateProperties.WATERLOGGED, false));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The shape stays straight and the stairs stay dry here, while Minecraft's StairBlock
        // works out the shape from neighboring stairs and waterlogs in water.
        return defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, context.getHorizontalDirection())
            .setValue(BlockStateProperties.HALF, context.isUpperHalfClick() ? Half.TOP : Half.BOTTOM);
    }
}
