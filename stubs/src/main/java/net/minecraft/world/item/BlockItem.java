// Stand-in for Minecraft's BlockItem (the game is not available here): an item that places a block.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    /** Also the item of {@code alsoFor} (a wall torch gives the torch item back). */
    public BlockItem(Block block, Block... alsoFor) {
        this.block = block;
        BY_BLOCK.put(block, this);
        for (Block other : alsoFor) {
            BY_BLOCK.put(other, this);
        }
    }

    public Block getBlock() {
        return block;
    }
}
