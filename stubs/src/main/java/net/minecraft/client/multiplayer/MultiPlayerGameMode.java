// Stand-in for Minecraft's MultiPlayerGameMode (the game is not available here): the player's clicks
// as the game carries them out. Use and attack ask the Fabric callbacks first, as Fabric's hooks do.
// A block item puts its block's placement state on the clicked block (when replaceable) or its
// neighbour and uses one item outside creative; frame, painting, stand and cushion items place their
// entity (a stand turned to face the player); using an item on a frame or stand puts it there;
// creative attacks clear the block.
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.Cushion;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        for (UseBlockCallback callback : UseBlockCallback.EVENT.listeners()) {
            InteractionResult result = callback.interact(player, minecraft.level, hand, hit);
            if (result != InteractionResult.PASS) {
                return result;
            }
        }
        ItemStack stack = player.getItemInHand(hand);
        if (stack.isEmpty()) {
            return InteractionResult.PASS;
        }
        BlockPos target = hit.getBlockPos().relative(hit.getDirection());
        Entity placed = null;
        if (stack.is(Items.ITEM_FRAME) || stack.is(Items.GLOW_ITEM_FRAME) || stack.is(Items.PAINTING)) {
            if (stack.is(Items.PAINTING) && hit.getDirection().getAxis() == Direction.Axis.Y) {
                return InteractionResult.FAIL;
            }
            HangingEntity hanging = stack.is(Items.PAINTING) ? EntityType.PAINTING.create(minecraft.level)
                : (stack.is(Items.ITEM_FRAME) ? EntityType.ITEM_FRAME : EntityType.GLOW_ITEM_FRAME).create(minecraft.level);
            hanging.hang(target, hit.getDirection());
            if (stack.get(DataComponents.PAINTING_VARIANT) != null && hanging instanceof net.minecraft.world.entity.decoration.painting.Painting painting) {
                painting.setVariant(stack.get(DataComponents.PAINTING_VARIANT));
            }
            placed = hanging;
        } else if (stack.is(Items.ARMOR_STAND)) {
            ArmorStand stand = EntityType.ARMOR_STAND.create(minecraft.level);
            stand.setPos(target.getX() + 0.5, target.getY(), target.getZ() + 0.5);
            stand.setYRot(Math.round(Mth.wrapDegrees(player.getYRot() - 180f) / 45f) * 45f);
            placed = stand;
        } else if (stack.getItem().getId().getPath().endsWith("_cushion")) {
            Cushion cushion = EntityType.CUSHION.create(minecraft.level);
            String color = stack.getItem().getId().getPath().replace("_cushion", "");
            cushion.setColor(DyeColor.valueOf(color.toUpperCase(java.util.Locale.ROOT)));
            cushion.setPos(target.getX() + 0.5, target.getY(), target.getZ() + 0.5);
            cushion.setAttachment(target);
            placed = cushion;
        }
        if (placed != null) {
            // The entity goes straight into the client level. In the game the client only sends
            // the click, and the server spawns the entity.
            minecraft.level.addFreshEntity(placed);
            useOne(player, stack);
            return InteractionResult.SUCCESS;
        }
        if (!(stack.getItem() instanceof BlockItem blockItem)) {
            return InteractionResult.PASS;
        }
        BlockPlaceContext context = new BlockPlaceContext(player, hand, stack, hit);
        BlockPos pos = context.getClickedPos();
        BlockState state = blockItem.getBlock().getStateForPlacement(context);
        // Only replaceability of the clicked position is checked. The game's BlockItem also
        // refuses a state that cannot survive there or that an entity would collide with.
        if (state == null || !minecraft.level.getBlockState(pos).canBeReplaced()) {
            return InteractionResult.FAIL;
        }
        BlockItemStateProperties properties = stack.get(DataComponents.BLOCK_STATE);
        if (properties != null) {
            state = properties.apply(state);
        }
        minecraft.level.setBlock(pos, state);
        state.getBlock().setPlacedBy(minecraft.level, pos, state);
        useOne(player, stack);
        return InteractionResult.SUCCESS;
    }

    /** Using an item in the air: nothing the stand-in's items do. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** An empty frame takes the held item, a filled one turns it; a stand wears the held item. */
    public InteractionResult interact(Player player, Entity target, EntityHitResult hit, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (target instanceof ItemFrame frame) {
            if (!frame.getItem().isEmpty()) {
                frame.setRotation(frame.getRotation() + 1);
                return InteractionResult.SUCCESS;
            }
            if (stack.isEmpty()) {
                return InteractionResult.PASS;
            }
            frame.setItem(stack.copyWithCount(1));
            useOne(player, stack);
            return InteractionResult.SUCCESS;
        }
        if (target instanceof ArmorStand stand && !stack.isEmpty()) {
            var slot = stand.getEquipmentSlotForItem(stack);
            if (!stand.getItemBySlot(slot).isEmpty()) {
                return InteractionResult.PASS;
            }
            stand.setItemSlot(slot, stack.copyWithCount(1));
            useOne(player, stack);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    /** Creative clears the block at once; survival only starts breaking it. */
    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        LocalPlayer player = minecraft.player;
        for (AttackBlockCallback callback : AttackBlockCallback.EVENT.listeners()) {
            if (callback.interact(player, minecraft.level, InteractionHand.MAIN_HAND, pos, face) != InteractionResult.PASS) {
                return false;
            }
        }
        if (player.hasInfiniteMaterials()) {
            minecraft.level.setBlock(pos, Blocks.AIR.defaultBlockState());
        }
        return true;
    }

    /** Creative inventory: menu slot 36 + n is hotbar slot n. */
    public void handleCreativeModeItemAdd(ItemStack stack, int menuSlot) {
        if (menuSlot >= 36 && menuSlot < 45) {
            // The stack goes straight into the local inventory, with no game-mode check. The game
            // only sends it to the server, and only when the player has infinite materials.
            minecraft.player.getInventory().setItem(menuSlot - 36, stack);
        }
    }

    /** A number-key swap between a menu slot (9-35 main, 36-44 hotbar) and hotbar slot {@code button}. */
    public void handleContainerInput(int containerId, int slot, int button, ContainerInput input, Player player) {
        // Only a swap does anything here, and nothing is sent. The game carries out every input
        // type on the open menu and sends the click to the server.
        if (input != ContainerInput.SWAP) {
            return;
        }
        int inventorySlot = slot >= 36 ? slot - 36 : slot;
        var inventory = player.getInventory();
        ItemStack moved = inventory.getItem(inventorySlot);
        inventory.setItem(inventorySlot, inventory.getItem(button));
        inventory.setItem(button, moved);
    }

    private static void useOne(Player player, ItemStack stack) {
        if (!player.hasInfiniteMaterials()) {
            stack.shrink(1);
        }
    }
}
