// Stand-in for Minecraft's HorizontalDirectionalBlock (the game is not available here): a block facing one of the four horizontal directions, placed facing the player.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Here every subclass gets facing, a north default and player-facing placement; in Minecraft this
 * class is abstract and leaves those to its subclasses.
 */
public class HorizontalDirectionalBlock extends Block {
    public static final Property<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    public HorizontalDirectionalBlock(Properties settings, Property<?>... more) {
        super(settings, with(FACING, more));
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    static Property<?>[] with(Property<?> first, Property<?>... more) {
        Property<?>[] all = new Property<?>[more.length + 1];
        all[0] = first;
        System.arraycopy(more, 0, all, 1, more.length);
        return all;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }
}
