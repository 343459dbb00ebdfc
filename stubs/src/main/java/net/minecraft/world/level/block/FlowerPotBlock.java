// Stand-in for Minecraft's FlowerPotBlock (the game is not available here): a flower pot holding a plant block, or air when empty.
package net.minecraft.world.level.block;

public class FlowerPotBlock extends Block {
    private final Block potted;

    public FlowerPotBlock(Block potted, Properties settings) {
        super(settings);
        this.potted = potted;
    }

    public Block getPotted() {
        return potted;
    }
}
