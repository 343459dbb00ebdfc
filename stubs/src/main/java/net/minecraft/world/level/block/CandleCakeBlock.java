// Stand-in for Minecraft's CandleCakeBlock (the game is not available here): a cake with one candle on it.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;

public class CandleCakeBlock extends Block {
    private static final Map<CandleBlock, CandleCakeBlock> BY_CANDLE = new HashMap<>();

    /**
     * No lit property here, unlike Minecraft's CandleCakeBlock, whose states carry whether the
     * candle burns.
     */
    public CandleCakeBlock(CandleBlock candle, Properties settings) {
        super(settings);
        BY_CANDLE.put(candle, this);
    }

    public static BlockState byCandle(CandleBlock candle) {
        return BY_CANDLE.get(candle).defaultBlockState();
    }
}
