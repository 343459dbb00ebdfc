// Stand-in for Minecraft's ModelManager (the game is not available here): hands out the block state
// models.
package net.minecraft.client.resources.model;

public class ModelManager {
    private final BlockStateModelSet blockStateModelSet = new BlockStateModelSet();

    public BlockStateModelSet getBlockStateModelSet() {
        return blockStateModelSet;
    }
}
