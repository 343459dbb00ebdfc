// Stand-in for Minecraft's WallTorchBlock (the game is not available here): a torch on the side of a block, facing out of the clicked face.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class WallTorchBlock extends Block {
    public WallTorchBlock(Properties settings) {
        super(settings, BlockStateProperties.HORIZONTAL_FACING);
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction face = context.getClickedFace();
        // Only the clicked face is used, with no support check, while Minecraft's WallTorchBlock
        // tries each horizontal looking direction that can hold it.
        return face.getAxis() == Direction.Axis.Y ? null : defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, face);
    }
}
