// Stand-in for Minecraft's CandleBlock (the game is not available here): a candle.
package net.minecraft.world.level.block;

public class CandleBlock extends Block {
    /**
     * No state properties here, unlike Minecraft's CandleBlock, which has a candle count, lit and
     * waterlogged.
     */
    public CandleBlock(Properties settings) {
        super(settings);
    }
}
