// Stand-in for Minecraft's BambooSaplingBlock (the game is not available here): a bamboo shoot.
package net.minecraft.world.level.block;

public class BambooSaplingBlock extends Block {
    public BambooSaplingBlock(Properties settings) {
        super(settings);
    }
}
