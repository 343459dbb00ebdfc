// Stand-in for Minecraft's CakeBlock (the game is not available here): a cake with its bites.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

public class CakeBlock extends Block {
    public static final Property<Integer> BITES = BlockStateProperties.BITES;

    public CakeBlock(Properties settings) {
        super(settings, BITES);
        registerDefaultState(defaultBlockState().setValue(BITES, 0));
    }
}
