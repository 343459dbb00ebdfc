// Stand-in for Minecraft's ChestBlock (the game is not available here): a chest facing the player.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;

public class ChestBlock extends Block {
    public ChestBlock(Properties settings) {
        super(settings, BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.CHEST_TYPE, BlockStateProperties.WATERLOGGED);
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
            .setValue(BlockStateProperties.CHEST_TYPE, ChestType.SINGLE).setValue(BlockStateProperties.WATERLOGGED, false));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Always a single, dry chest here, while Minecraft's ChestBlock may pair with a
        // neighboring chest and waterlogs when placed in water.
        return defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, context.getHorizontalDirection().getOpposite());
    }
}
