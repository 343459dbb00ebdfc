package com.oblatro.archetect.client;

import com.oblatro.archetect.schematic.CapturedEntity;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.BlockAttachedEntity;
import net.minecraft.world.entity.decoration.Cushion;
import net.minecraft.world.entity.decoration.GlowItemFrame;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.decoration.painting.Painting;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Entity counterpart of {@link PrinterEngine}. Instead of working from the
 * crosshair, it resolves every ghost entity's world position from the
 * placement anchor, rotation and mirror, and per entity type either places a
 * missing entity or edits an existing real counterpart where a real
 * interaction can reach the wanted state. Mismatches that no real
 * interaction can fix are reported through {@link #blockedEntities()}.
 *
 * At most one action is performed per tick, and actions respect the
 * printer's place delay.
 */
final class EntityPrinterEngine {

    private static int cooldownTicks;
    /**
     * The map is replaced whole on every scan and never edited after being stored. Volatile makes
     * each new map visible to readers on other threads.
     */
    private static volatile Map<CapturedEntity, String> blockedEntities = Collections.emptyMap();

    private EntityPrinterEngine() {
    }

    static Map<CapturedEntity, String> blockedEntities() {
        return blockedEntities;
    }

    /**
     * Only the reported map is cleared. Any pending cooldown still runs down.
     */
    static void reset() {
        blockedEntities = Collections.emptyMap();
    }

    static void scanAndMaybePlace(Minecraft mc, ClientLevel level, LocalPlayer player) {
        // The cooldown counts down once per scan, even when there are no ghosts, so the place
        // delay keeps running while nothing is in view.
        if (cooldownTicks > 0) {
            cooldownTicks--;
        }

        List<SchematicGhostRenderer.GhostEntity> ghosts = SchematicGhostRenderer.resolvedGhostEntities();
        if (ghosts.isEmpty()) {
            // Clearing here keeps reasons from an earlier placement from lingering once no ghosts
            // remain.
            blockedEntities = Collections.emptyMap();
            return;
        }

        double blockReach = player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
        double blockReachSq = blockReach * blockReach;
        double entityReach = player.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE);
        double entityReachSq = entityReach * entityReach;
        Vec3 eyePos = player.getEyePosition();
        BlockPos anchor = SchematicPlacement.anchor();
        Rotation rotation = SchematicPlacement.rotation();
        Mirror mirror = SchematicPlacement.mirror();

        Map<CapturedEntity, String> blocked = new HashMap<>();
        // A one-element array lets every handler both see and set the shared "already acted" flag.
        // That keeps the whole scan to at most one action per tick.
        boolean[] actedThisTick = {false};

        for (SchematicGhostRenderer.GhostEntity ghost : ghosts) {
            double worldX = anchor.getX() + ghost.relX();
            double worldY = anchor.getY() + ghost.relY();
            double worldZ = anchor.getZ() + ghost.relZ();
            Vec3 worldPos = new Vec3(worldX, worldY, worldZ);

            // Only consider ghosts within the longer of the two reach ranges,
            // plus a margin, since the actual click target (support block,
            // wall face, real entity) may lie a bit off the ghost position.
            if (eyePos.distanceToSqr(worldPos) > Math.max(blockReachSq, entityReachSq) + 9.0) {
                continue;
            }

            Entity target = ghost.entity();
            String reason;
            if (target instanceof Cushion cushionTarget) {
                reason = handleCushion(mc, level, player, ghost, cushionTarget, anchor, rotation, mirror, eyePos, blockReachSq, actedThisTick);
            } else if (target instanceof ItemFrame frameTarget) {
                reason = handleItemFrame(mc, level, player, ghost, frameTarget, anchor, rotation, mirror, eyePos, blockReachSq, entityReachSq, actedThisTick);
            } else if (target instanceof Painting paintingTarget) {
                reason = handlePainting(mc, level, player, ghost, paintingTarget, anchor, rotation, mirror, eyePos, blockReachSq, actedThisTick);
            } else if (target instanceof ArmorStand standTarget) {
                reason = handleArmorStand(mc, level, player, ghost, standTarget, worldPos, eyePos, blockReachSq, entityReachSq, actedThisTick);
            } else {
                // Other entity types are neither placed nor reported.
                continue;
            }
            if (reason != null) {
                // Entries are keyed by the captured entity, not the transformed ghost.
                blocked.put(ghost.original(), reason);
            }
        }

        // Ghosts skipped for distance drop out of the map, so only in-range mismatches are
        // reported.
        blockedEntities = blocked;
    }

    // --- Cushion: fills-only (no interaction can recolor one once placed) ---

    private static String handleCushion(Minecraft mc, ClientLevel level, LocalPlayer player,
                                        SchematicGhostRenderer.GhostEntity ghost, Cushion targetCushion,
                                        BlockPos anchor, Rotation rotation, Mirror mirror,
                                        Vec3 eyePos, double blockReachSq, boolean[] actedThisTick) {
        Attachment attachment = resolveAttachment(ghost, anchor, rotation, mirror);
        if (attachment == null) {
            return null;
        }
        // Step back against the facing to reach the supporting block. For the UP fallback this is
        // the block below.
        BlockPos supportPos = attachment.blockPos().relative(attachment.facing().getOpposite());

        Vec3 cushionPos = new Vec3(anchor.getX() + ghost.relX(), anchor.getY() + ghost.relY(), anchor.getZ() + ghost.relZ());
        Entity real = findRealCounterpart(level, targetCushion.getType(), cushionPos, 1.0);
        // A counterpart is present, so no placement happens. A matching color means done; a wrong
        // one can only be reported.
        if (real instanceof Cushion realCushion) {
            // Already exists — interaction can't change its color afterward.
            if (realCushion.getColor() != targetCushion.getColor()) {
                return "wrong cushion color present (" + realCushion.getColor() + ", wants " + targetCushion.getColor() + ") - no real interaction can recolor/replace it";
            }
            return null;
        }

        if (actedThisTick[0] || cooldownTicks > 0) {
            return null;
        }
        if (level.getBlockState(supportPos).canBeReplaced()) {
            // An absent support is not reported as blocked; the ghost waits until the block
            // exists.
            return null; // Block wasn't placed yet either — nothing to attach to.
        }
        // Click the centre of the support block's top face.
        Vec3 clickPos = Vec3.atCenterOf(supportPos).add(0.0, 0.5, 0.0);
        if (eyePos.distanceToSqr(clickPos) > blockReachSq) {
            return null;
        }

        Item item = (Item) Items.CUSHION.pick(targetCushion.getColor());
        int hotbarSlot = PrinterEngine.resolveHotbarSlot(mc, player, item);
        if (hotbarSlot < 0) {
            return null;
        }

        BlockHitResult hitResult = new BlockHitResult(clickPos, Direction.UP, supportPos, false);
        // Cooldown and the acted flag are set only when the click succeeds, so a failed attempt is
        // retried next tick.
        if (attemptUseItemOn(mc, player, hitResult, hotbarSlot)) {
            actedThisTick[0] = true;
            cooldownTicks = PrinterSettings.placeDelayTicks();
        }
        return null;
    }

    // --- Item frame: interaction-reachable (rotation, insert into empty frame) + fills-only (whole frame) ---

    private static String handleItemFrame(Minecraft mc, ClientLevel level, LocalPlayer player,
                                          SchematicGhostRenderer.GhostEntity ghost, ItemFrame targetFrame,
                                          BlockPos anchor, Rotation rotation, Mirror mirror,
                                          Vec3 eyePos, double blockReachSq, double entityReachSq, boolean[] actedThisTick) {
        Attachment attachment = resolveAttachment(ghost, anchor, rotation, mirror);
        if (attachment == null) {
            return null;
        }

        Vec3 framePos = new Vec3(anchor.getX() + ghost.relX(), anchor.getY() + ghost.relY(), anchor.getZ() + ghost.relZ());
        Entity real = findRealCounterpart(level, targetFrame.getType(), framePos, 1.0);
        if (real instanceof ItemFrame realFrame) {
            ItemStack targetItem = targetFrame.getItem();
            ItemStack realItem = realFrame.getItem();

            // This must come before the match check below. Otherwise an empty real frame would be
            // reported as holding the wrong item, when it can still be filled.
            if (!targetItem.isEmpty() && realItem.isEmpty()) {
                // Can insert into an EMPTY frame via plain interaction.
                if (actedThisTick[0] || cooldownTicks > 0) {
                    return null;
                }
                // Reach to an existing entity is measured against entity reach, while new
                // placements use block reach.
                if (eyePos.distanceToSqr(realFrame.position()) > entityReachSq) {
                    return null;
                }
                // The exact stack: a plain one of the same item would be held for good as wrong.
                int hotbarSlot = resolveExactStackHotbarSlot(mc, player, targetItem);
                if (hotbarSlot < 0) {
                    return null;
                }
                if (attemptInteract(mc, player, realFrame, hotbarSlot)) {
                    actedThisTick[0] = true;
                    cooldownTicks = PrinterSettings.placeDelayTicks();
                }
                return null;
            }

            // ItemStack.matches compares whole stacks, so the same item with different components
            // still counts as wrong.
            if (!targetItem.isEmpty() && !ItemStack.matches(realItem, targetItem)) {
                // Exact stack match required; a frame already holding a
                // different stack can't be fixed by interacting with it.
                return "wrong item held (" + realItem.getItem() + ", wants " + targetItem.getItem() + ") - real interaction can only insert into an EMPTY frame, never swap/remove one already holding an item";
            }

            if (targetItem.isEmpty() && !realItem.isEmpty()) {
                return "unwanted item present (" + realItem.getItem() + ") - real interaction can't remove it";
            }

            // Same item held: a rotation mismatch can still be fixed by
            // interacting, which rotates the displayed item one step.
            if (!targetItem.isEmpty() && realFrame.getRotation() != targetFrame.getRotation()) {
                if (actedThisTick[0] || cooldownTicks > 0) {
                    return null;
                }
                if (eyePos.distanceToSqr(realFrame.position()) > entityReachSq) {
                    return null;
                }
                // Rotating needs no specific item, so the current selection is kept.
                int hotbarSlot = player.getInventory().getSelectedSlot(); // any item works for rotation
                if (attemptInteract(mc, player, realFrame, hotbarSlot)) {
                    actedThisTick[0] = true;
                    cooldownTicks = PrinterSettings.placeDelayTicks();
                }
            }
            return null;
        }

        // Doesn't exist at all — place a new frame on the wall face; its
        // item and rotation are synced on later ticks.
        if (actedThisTick[0] || cooldownTicks > 0) {
            return null;
        }
        BlockPos wallPos = attachment.blockPos().relative(attachment.facing().getOpposite());
        // A missing wall means nothing to hang on yet; this is skipped silently, not reported.
        if (level.getBlockState(wallPos).canBeReplaced()) {
            return null;
        }
        Vec3 clickPos = wallFaceClickPos(wallPos, attachment.facing());
        if (eyePos.distanceToSqr(clickPos) > blockReachSq) {
            return null;
        }

        // The frame item follows the captured frame class, so a glow frame is placed for a glow
        // ghost.
        Item frameItem = targetFrame instanceof GlowItemFrame ? Items.GLOW_ITEM_FRAME : Items.ITEM_FRAME;
        int hotbarSlot = PrinterEngine.resolveHotbarSlot(mc, player, frameItem);
        if (hotbarSlot < 0) {
            return null;
        }
        BlockHitResult hitResult = new BlockHitResult(clickPos, attachment.facing(), wallPos, false);
        if (attemptUseItemOn(mc, player, hitResult, hotbarSlot)) {
            actedThisTick[0] = true;
            cooldownTicks = PrinterSettings.placeDelayTicks();
        }
        return null;
    }

    // --- Painting: fills-only-by-variant (no interaction can change variant once placed) ---

    private static String handlePainting(Minecraft mc, ClientLevel level, LocalPlayer player,
                                         SchematicGhostRenderer.GhostEntity ghost, Painting targetPainting,
                                         BlockPos anchor, Rotation rotation, Mirror mirror,
                                         Vec3 eyePos, double blockReachSq, boolean[] actedThisTick) {
        Attachment attachment = resolveAttachment(ghost, anchor, rotation, mirror);
        if (attachment == null) {
            return null;
        }

        Vec3 paintingPos = new Vec3(anchor.getX() + ghost.relX(), anchor.getY() + ghost.relY(), anchor.getZ() + ghost.relZ());
        // Paintings can be larger than one block, so their reported position
        // may sit further from the captured one — use a looser tolerance.
        Entity real = findRealCounterpart(level, targetPainting.getType(), paintingPos, 1.5);
        if (real instanceof Painting realPainting) {
            if (!realPainting.getVariant().equals(targetPainting.getVariant())) {
                return "wrong painting variant present (" + realPainting.getVariant() + ", wants " + targetPainting.getVariant() + ") - no real interaction can replace an already-placed painting";
            }
            return null;
        }

        if (actedThisTick[0] || cooldownTicks > 0) {
            return null;
        }
        BlockPos wallPos = attachment.blockPos().relative(attachment.facing().getOpposite());
        if (level.getBlockState(wallPos).canBeReplaced()) {
            return null;
        }
        Vec3 clickPos = wallFaceClickPos(wallPos, attachment.facing());
        if (eyePos.distanceToSqr(clickPos) > blockReachSq) {
            return null;
        }

        // Build a painting stack with the SPECIFIC captured variant
        // (not a blank painting) so what gets placed matches what was
        // scanned.
        ItemStack paintingStack = new ItemStack(Items.PAINTING);
        // The placed painting takes its variant from this component, so only a stack carrying
        // exactly this variant is selected below.
        paintingStack.set(DataComponents.PAINTING_VARIANT, targetPainting.getVariant());

        int hotbarSlot = resolveExactStackHotbarSlot(mc, player, paintingStack);
        if (hotbarSlot < 0) {
            return null;
        }

        BlockHitResult hitResult = new BlockHitResult(clickPos, attachment.facing(), wallPos, false);
        if (attemptUseItemOn(mc, player, hitResult, hotbarSlot)) {
            actedThisTick[0] = true;
            cooldownTicks = PrinterSettings.placeDelayTicks();
        }
        return null;
    }

    // --- Armor stand: interaction-reachable (equipping empty slots) +
    //     blocked (pose, flags, facing yaw, unwanted items), plus
    //     fills-only (whole stand, at the right position) if absent

    private static final List<EquipmentSlot> ARMOR_STAND_SLOTS = List.of(
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET,
            EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND);

    // Yaw is compared within a tolerance rather than exactly, since the
    // placed stand's facing is snapped and float values aren't exact.
    private static final float YAW_TOLERANCE_DEGREES = 5.0f;

    private static String handleArmorStand(Minecraft mc, ClientLevel level, LocalPlayer player,
                                           SchematicGhostRenderer.GhostEntity ghost, ArmorStand targetStand,
                                           Vec3 worldPos, Vec3 eyePos, double blockReachSq, double entityReachSq,
                                           boolean[] actedThisTick) {
        Entity real = findRealCounterpart(level, targetStand.getType(), worldPos, 1.0);
        if (real instanceof ArmorStand realStand) {
            StringBuilder blockedReason = null;

            // Pose and flags have no interactive control on a built stand —
            // same status as cushion color / painting variant.
            if (!realStand.getArmorStandPose().equals(targetStand.getArmorStandPose())
                    || realStand.isSmall() != targetStand.isSmall()
                    || realStand.isMarker() != targetStand.isMarker()
                    || realStand.showArms() != targetStand.showArms()
                    || realStand.showBasePlate() != targetStand.showBasePlate()) {
                // Any pose or flag difference is reported once, without naming which one differs.
                blockedReason = new StringBuilder("pose/flags don't match captured state - no real interaction can set limb pose or Small/Marker/ShowArms/NoBasePlate");
            }

            // Facing is fixed at placement time from the player's yaw, so a
            // mismatch on an existing stand can only be reported.
            float yawDiff = Mth.wrapDegrees(realStand.getYRot() - ghost.yaw());
            // Mth.wrapDegrees folds the difference into [-180, 180), e.g. real 178° against ghost
            // -179° gives 357 and wraps to -3, which is within tolerance.
            if (Math.abs(yawDiff) > YAW_TOLERANCE_DEGREES) {
                if (blockedReason == null) {
                    blockedReason = new StringBuilder();
                } else {
                    blockedReason.append("; ");
                }
                blockedReason.append("facing is off by ").append(Math.round(Math.abs(yawDiff))).append("° - placement yaw comes from the player's own look direction, not settable via real interaction afterward");
            }

            // Equipment: missing items are equipped by interacting with the
            // stand while holding the exact captured stack; unwanted items
            // and offhand items that can't go into the offhand are reported.
            boolean equippedThisTick = false;
            // The loop continues after an equip, so reasons for the remaining slots are still
            // gathered on the same tick.
            for (EquipmentSlot slot : ARMOR_STAND_SLOTS) {
                ItemStack targetItem = targetStand.getItemBySlot(slot);
                ItemStack realItem = realStand.getItemBySlot(slot);
                if (ItemStack.matches(realItem, targetItem)) {
                    continue;
                }

                if (targetItem.isEmpty()) {
                    // Unwanted real item where there should be none — not
                    // attempted.
                    if (blockedReason == null) {
                        blockedReason = new StringBuilder();
                    } else {
                        blockedReason.append("; ");
                    }
                    blockedReason.append("unwanted ").append(slot).append(" item (").append(realItem.getItem()).append(") - would need an empty-hand click at an exact position, not attempted");
                    continue;
                }

                // Interacting places an item into the slot its own equipment slot names. A target
                // can only be filled when that slot is the target's own.
                if (!player.getEquipmentSlotForItem(targetItem).equals(slot)) {
                    // Interacting would equip this item into a different
                    // slot, so this slot can't be filled this way.
                    if (blockedReason == null) {
                        blockedReason = new StringBuilder();
                    } else {
                        blockedReason.append("; ");
                    }
                    blockedReason.append("captured ").append(slot).append(" item (").append(targetItem.getItem()).append(") has no EQUIPPABLE ").append(slot).append(" component - can't be equipped there via real interaction");
                    continue;
                }

                // Attempt at most one equip per tick.
                if (equippedThisTick || actedThisTick[0] || cooldownTicks > 0) {
                    continue;
                }
                if (eyePos.distanceToSqr(realStand.position()) > entityReachSq) {
                    continue;
                }
                int hotbarSlot = resolveExactStackHotbarSlot(mc, player, targetItem);
                if (hotbarSlot < 0) {
                    continue;
                }
                if (attemptInteract(mc, player, realStand, hotbarSlot)) {
                    equippedThisTick = true;
                    actedThisTick[0] = true;
                    cooldownTicks = PrinterSettings.placeDelayTicks();
                }
            }

            return blockedReason == null ? null : blockedReason.toString();
        }

        // Doesn't exist at all — place a new one on top of the support block,
        // with the player's yaw forced so the stand gets the captured facing.
        if (actedThisTick[0] || cooldownTicks > 0) {
            return null;
        }
        // The 0.01 lift keeps a stand at y 64.0 (or 63.9999 from float error) inside block 64, so
        // the support is block 63 and not the one beneath it.
        BlockPos supportPos = BlockPos.containing(worldPos.x, worldPos.y + 0.01, worldPos.z).below();
        if (level.getBlockState(supportPos).canBeReplaced()) {
            return null;
        }
        // Click the centre of the support block's top face.
        Vec3 clickPos = Vec3.atCenterOf(supportPos).add(0.0, 0.5, 0.0);
        if (eyePos.distanceToSqr(clickPos) > blockReachSq) {
            return null;
        }
        int hotbarSlot = PrinterEngine.resolveHotbarSlot(mc, player, Items.ARMOR_STAND);
        if (hotbarSlot < 0) {
            return null;
        }
        BlockHitResult hitResult = new BlockHitResult(clickPos, Direction.UP, supportPos, false);

        float desiredPlayerYaw = playerYawForTargetStandYaw(ghost.yaw());
        // Facing is set only at placement, so the player's yaw is overridden for this click.
        if (attemptUseItemOnFacing(mc, player, hitResult, hotbarSlot, desiredPlayerYaw)) {
            actedThisTick[0] = true;
            cooldownTicks = PrinterSettings.placeDelayTicks();
        }
        return null;
    }

    // --- Shared placement-geometry helpers ---

    private record Attachment(BlockPos blockPos, Direction facing) {
    }

    /**
     * Resolves the world block position and facing of a block-attached ghost
     * entity, applying the placement's mirror, rotation and anchor. Returns
     * null for entities that aren't block-attached.
     */
    private static Attachment resolveAttachment(SchematicGhostRenderer.GhostEntity ghost, BlockPos anchor,
                                                Rotation rotation, Mirror mirror) {
        if (ghost.entity() instanceof BlockAttachedEntity attached) {
            // Recover the schematic-local block position from the captured
            // world position and the captured relative offset.
            CapturedEntity original = ghost.original();
            Vec3 capturedWorldPos = attached.position();
            BlockPos capturedWorldBlockPos = attached.getPos();
            int offsetX = (int) Math.round(capturedWorldPos.x - original.x());
            int offsetY = (int) Math.round(capturedWorldPos.y - original.y());
            int offsetZ = (int) Math.round(capturedWorldPos.z - original.z());
            // Recover the schematic-local block from the captured offset, e.g. entity x 12.5 with
            // captured x 2.5 gives offset 10, so block x 12 becomes local x 2. Rounding absorbs
            // the fractional placement of the hanging entity inside its block.
            BlockPos rawLocal = new BlockPos(capturedWorldBlockPos.getX() - offsetX, capturedWorldBlockPos.getY() - offsetY, capturedWorldBlockPos.getZ() - offsetZ);
            BlockPos transformedLocal = StructureTemplate.transform(rawLocal, mirror, rotation, BlockPos.ZERO);
            BlockPos worldBlockPos = anchor.offset(transformedLocal);

            // An attached entity without a direction falls back to
            // Direction.UP, i.e. resting on the block below.
            Direction capturedFacing = attached instanceof HangingEntity hanging ? hanging.getDirection() : Direction.UP;
            // Mirror is applied before rotation, the same order StructureTemplate.transform uses
            // for the position above, so block and facing stay consistent under any Rotation and
            // Mirror pair.
            Direction worldFacing = rotation.rotate(mirror.mirror(capturedFacing));
            return new Attachment(worldBlockPos, worldFacing);
        }
        return null;
    }

    /**
     * Click point on the face of {@code wallPos} that points in
     * {@code facing}.
     */
    private static Vec3 wallFaceClickPos(BlockPos wallPos, Direction facing) {
        // Offset half a block from the centre toward the face, e.g. wall (0, 64, 0) facing NORTH
        // gives (0.5, 64.5, 0.0).
        return Vec3.atCenterOf(wallPos).add(facing.getStepX() * 0.5, facing.getStepY() * 0.5, facing.getStepZ() * 0.5);
    }

    /**
     * Nearest real entity of {@code type} to {@code worldPos} whose squared
     * distance is below {@code toleranceSq}, searched within a 1.5-block box
     * around the position; null if none. Ghost entities are never actually
     * placed, so real counterparts are matched by position.
     */
    static Entity findRealCounterpart(ClientLevel level, EntityType<?> type, Vec3 worldPos, double toleranceSq) {
        // The box is a coarse pre-filter. The distance check below picks the nearest candidate
        // within tolerance.
        AABB searchBox = new AABB(worldPos.x - 1.5, worldPos.y - 1.5, worldPos.z - 1.5, worldPos.x + 1.5, worldPos.y + 1.5, worldPos.z + 1.5);
        Entity best = null;
        double bestDistSq = toleranceSq;
        // Matching is by exact entity type, so a plain item frame never counts as the counterpart
        // of a glow frame.
        for (Entity candidate : level.getEntities((Entity) null, searchBox, e -> e.getType() == type)) {
            double distSq = candidate.position().distanceToSqr(worldPos);
            // The comparison is strict, so a candidate exactly at the tolerance is rejected. A
            // tolerance of 1.0 accepts distances under 1 block, and 1.5 accepts under about 1.22.
            // Both fit inside the ±1.5 search box.
            if (distSq < bestDistSq) {
                bestDistSq = distSq;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Like {@link PrinterEngine#resolveHotbarSlot} but matched by the exact
     * stack (same item and components, whatever the count), not just item
     * type — needed for painting variants, armor-stand equipment and frame
     * items. In creative mode a copy of the stack is put
     * into the hotbar. Returns -1 if no matching stack can be selected.
     */
    private static int resolveExactStackHotbarSlot(Minecraft mc, LocalPlayer player, ItemStack targetStack) {
        Inventory inventory = player.getInventory();
        // Hotbar slots 0 to 8 are checked first, so an exact stack already there is used without
        // moving anything.
        for (int i = 0; i < 9; i++) {
            if (ItemStack.isSameItemSameComponents(inventory.getItem(i), targetStack)) {
                return i;
            }
        }
        // Only the first exact match in the main inventory (slots 9 to 35) is tried. When it can't
        // be brought to the hotbar, -1 is returned without looking at later matches.
        for (int i = 9; i < 36; i++) {
            if (ItemStack.isSameItemSameComponents(inventory.getItem(i), targetStack)) {
                int hotbarSlot = PrinterEngine.resolveHotbarSlot(mc, player, targetStack.getItem());
                // The type-only lookup may bring in a different stack of the same item, such as
                // another painting variant, so the slot is checked again for an exact match. If it
                // fails, nothing is selected this tick.
                if (hotbarSlot >= 0 && ItemStack.isSameItemSameComponents(inventory.getItem(hotbarSlot), targetStack)) {
                    return hotbarSlot;
                }
                return -1;
            }
        }
        // Only players with infinite materials get a fresh copy. Otherwise -1 means the stack
        // isn't available.
        if (player.hasInfiniteMaterials()) {
            int hotbarSlot = PrinterEngine.resolveHotbarSlot(mc, player, targetStack.getItem());
            if (hotbarSlot < 0) {
                return -1;
            }
            ItemStack exact = targetStack.copy();
            inventory.setItem(hotbarSlot, exact);
            // Creative slot numbers count the player's inventory menu, where hotbar slot n sits at
            // 36 + n, e.g. hotbar slot 2 is 38. This syncs the copied stack to the server.
            mc.gameMode.handleCreativeModeItemAdd(exact, 36 + hotbarSlot);
            return hotbarSlot;
        }
        return -1;
    }

    /**
     * Real block-click placement with the given hotbar slot selected.
     * Returns true if the interaction succeeded.
     */
    private static boolean attemptUseItemOn(Minecraft mc, LocalPlayer player, BlockHitResult hitResult, int hotbarSlot) {
        return PrinterEngine.withHotbarSlotSelected(player, hotbarSlot, () -> {
            InteractionResult result = mc.gameMode.useItemOn(player, InteractionHand.MAIN_HAND, hitResult);
            if (result instanceof InteractionResult.Success success) {
                // The swing is played locally only when the result marks it as predicted, matching
                // an ordinary click.
                if (success.swingSource() == InteractionResult.SwingSource.PREDICTED) {
                    player.swing(InteractionHand.MAIN_HAND, player.getMainHandItem().getInteractAnimation(), false);
                }
                return true;
            }
            return false;
        });
    }

    /**
     * Player yaw that makes a newly placed armor stand face
     * {@code targetStandYaw}: the target yaw is snapped to 45° steps and
     * turned around by 180°, since a placed stand faces the player.
     */
    private static float playerYawForTargetStandYaw(float targetStandYaw) {
        // Stand yaw snaps to 45° steps and is turned around, e.g. target 100° gives 2.22, which
        // rounds to 2, then 90°, plus 180 gives 270 and wraps to -90°. Target -170° gives -3.78,
        // which rounds to -4, then -180°, and +180 gives 0°.
        float bucket = Mth.wrapDegrees(targetStandYaw) / 45.0f;
        float snapped = Math.round(bucket) * 45.0f;
        return Mth.wrapDegrees(snapped + 180.0f);
    }

    /**
     * Variant of {@link #attemptUseItemOn} that forces the player's yaw to
     * {@code desiredPlayerYaw} for the duration of the placement.
     */
    private static boolean attemptUseItemOnFacing(Minecraft mc, LocalPlayer player, BlockHitResult hitResult,
                                                  int hotbarSlot, float desiredPlayerYaw) {
        return PrinterEngine.withPlayerYawForced(player, desiredPlayerYaw, () ->
                attemptUseItemOn(mc, player, hitResult, hotbarSlot));
    }

    /**
     * Real entity interaction with the given hotbar slot selected — same
     * idea as {@code attemptUseItemOn} but {@code MultiPlayerGameMode.interact}
     * instead of {@code useItemOn}. Uses the entity's own position as the hit
     * point rather than ray-casting. Returns true if the interaction
     * succeeded.
     */
    private static boolean attemptInteract(Minecraft mc, LocalPlayer player, Entity target, int hotbarSlot) {
        return PrinterEngine.withHotbarSlotSelected(player, hotbarSlot, () -> {
            Vec3 hitLocation = target.position();
            EntityHitResult hitResult = new EntityHitResult(target, hitLocation);
            // Same success and swing handling as block placement.
            InteractionResult result = mc.gameMode.interact(player, target, hitResult, InteractionHand.MAIN_HAND);
            if (result instanceof InteractionResult.Success success) {
                if (success.swingSource() == InteractionResult.SwingSource.PREDICTED) {
                    player.swing(InteractionHand.MAIN_HAND, player.getMainHandItem().getInteractAnimation(), false);
                }
                return true;
            }
            return false;
        });
    }
}
