// Stand-in for Minecraft's LevelChunkSection (the game is not available here): a 16x16x16 cube of
// block states.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states = new PalettedContainer<>(Blocks.AIR.defaultBlockState());
    private int nonAir;

    public BlockState getBlockState(int x, int y, int z) {
        return states.get(x, y, z);
    }

    /**
     * Returns nothing in this stub, whereas Minecraft's setBlockState returns the state it
     * replaced.
     */
    public void setBlockState(int x, int y, int z, BlockState state) {
        nonAir += (state.isAir() ? 0 : 1) - (states.get(x, y, z).isAir() ? 0 : 1);
        states.set(x, y, z, state);
    }

    public boolean hasOnlyAir() {
        return nonAir == 0;
    }

    public PalettedContainer<BlockState> getStates() {
        return states;
    }
}
