// Stand-in for Minecraft's TorchBlock (the game is not available here): a standing torch; its item makes a wall torch when a side is clicked.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;

public class TorchBlock extends Block {
    public TorchBlock(Properties settings) {
        super(settings);
    }

    /**
     * Minecraft leaves the wall-torch choice to the torch item, not to this block.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction face = context.getClickedFace();
        if (face == Direction.UP) {
            return defaultBlockState();
        }
        return face == Direction.DOWN ? null : Blocks.WALL_TORCH.getStateForPlacement(context);
    }
}
