// Stand-in for Minecraft's BlockPlaceContext (the game is not available here): who places what,
// against which face, looking which way.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext {
    private final Player player;
    private final InteractionHand hand;
    private final ItemStack stack;
    private final BlockHitResult hit;

    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        this.player = player;
        this.hand = hand;
        this.stack = stack;
        this.hit = hit;
    }

    public Direction getClickedFace() {
        return hit.getDirection();
    }

    /** The clicked block when it can be replaced, else its neighbour on the clicked face. */
    public BlockPos getClickedPos() {
        // Replaceability here ignores the held item; the game asks the clicked state with this
        // context, so a slab can be placed into a slab.
        return player.level().getBlockState(hit.getBlockPos()).canBeReplaced()
            ? hit.getBlockPos() : hit.getBlockPos().relative(hit.getDirection());
    }

    /** The horizontal direction the player faces. */
    public Direction getHorizontalDirection() {
        return Direction.fromYRot(player.getYRot());
    }

    /** A click on a ceiling, or on the upper half of a side. */
    public boolean isUpperHalfClick() {
        Direction face = getClickedFace();
        return face == Direction.DOWN
            || (face != Direction.UP && hit.getLocation().y - getClickedPos().getY() > 0.5);
    }
}
