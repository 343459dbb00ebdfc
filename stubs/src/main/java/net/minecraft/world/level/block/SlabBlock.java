// Stand-in for Minecraft's SlabBlock (the game is not available here): a slab, the top half when placed against a ceiling or the upper half of a side.
package net.minecraft.world.level.block;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.SlabType;

public class SlabBlock extends Block {
    public SlabBlock(Properties settings) {
        super(settings, BlockStateProperties.SLAB_TYPE, BlockStateProperties.WATERLOGGED);
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.SLAB_TYPE, SlabType.BOTTOM)
            .setValue(BlockStateProperties.WATERLOGGED, false));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Never a double slab or waterlogged here, while Minecraft's SlabBlock merges into a slab
        // already in place and waterlogs in water.
        return defaultBlockState().setValue(BlockStateProperties.SLAB_TYPE, context.isUpperHalfClick() ? SlabType.TOP : SlabType.BOTTOM);
    }
}
