package com.oblatro.archetect.client;

import com.oblatro.archetect.schematic.SchematicData;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.BambooSaplingBlock;
import net.minecraft.world.level.block.BaseCoralFanBlock;
import net.minecraft.world.level.block.BaseCoralWallFanBlock;
import net.minecraft.world.level.block.BigDripleafStemBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CakeBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.CandleCakeBlock;
import net.minecraft.world.level.block.CopperGolemStatueBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.FrogspawnBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LilyPadBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.WallSkullBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.RotationSegment;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side printer. Each tick it scans the loaded schematic within the player's reach for
 * positions whose world block doesn't match, and places at most one block per {@code
 * PrinterSettings.placeDelayTicks()} ticks with a regular {@code useItemOn}, selecting or fetching
 * the needed item into the hotbar first.
 */
final class PrinterEngine {

  /**
   * Half-open ranges: slots 5–8 receive fetched items, slots 9–35 are the main inventory.
   */
  private static final int FETCH_SLOT_START = 5;
  private static final int HOTBAR_END = 9;
  private static final int MAIN_INVENTORY_START = 9;
  private static final int MAIN_INVENTORY_END = 36;

  private static int cooldownTicks;

  // Client tick at which each hotbar slot was last used for a placement (for LRU slot choice).
  private static long tickCounter;
  /**
   * Indexed by hotbar slot 0–8; only 5–8 are read.
   */
  private static final long[] slotLastUsedTick = new long[HOTBAR_END];

  // Session stats, logged when the printer is switched off. Only unpaused time is counted.
  private static boolean sessionActive;
  private static long sessionLiveMillis;
  private static long lastLiveTickMillis;
  private static long sessionPlacementCount;

  /**
   * Cache key for the transform and bounds below; a null key forces a rebuild on the next scan.
   */
  private static BlockPos confirmedForAnchor;
  private static Rotation confirmedForRotation;
  private static Mirror confirmedForMirror;
  private static int localXFromDx;
  private static int localXFromDz;
  private static int localZFromDx;
  private static int localZFromDz;
  private static int schematicMinX;
  private static int schematicMinY;
  private static int schematicMinZ;
  private static int schematicMaxX;
  private static int schematicMaxY;
  private static int schematicMaxZ;
  private static SchematicData boundsForSchematic;

  // Max candidates tried per tick.
  private static final int PLACEMENT_PROBE_BUDGET = 32;
  // xyz + palette index per packed candidate.
  private static final int ELIGIBLE_STRIDE = 4;
  private static final int ELIGIBLE_BUFFER_INITIAL_CAPACITY = 2048;
  /**
   * Length is always a multiple of ELIGIBLE_STRIDE; candidate i occupies indices 4i to 4i+3.
   */
  private static int[] eligibleCandidates = new int[ELIGIBLE_BUFFER_INITIAL_CAPACITY];

  // When true the next probe starts at index 0; otherwise at a random index so targets that keep
  // failing don't block the rest. Set again after a placement or when nothing is eligible.
  private static boolean probeFromBottom = true;

  private PrinterEngine() {}

  static void register() {
    ClientTickEvents.END_CLIENT_TICK.register(PrinterEngine::onClientTick);
    ClientPlayConnectionEvents.DISCONNECT.register(
        (handler, client) -> {
          // Disconnect also switches the printer off, so the next connection starts with it
          // disabled.
          if (sessionActive) {
            sessionActive = false;
            logSessionSummary();
          }
          PrinterSettings.setEnabled(false);
          releaseSchematicState();
        });
  }

  static void onShutdown() {
    if (sessionActive) {
      sessionActive = false;
      logSessionSummary();
    }
    releaseSchematicState();
  }

  private static void releaseSchematicState() {
    confirmedForAnchor = null;
    confirmedForRotation = null;
    confirmedForMirror = null;
    boundsForSchematic = null;
    probeFromBottom = true;

    // Shrink from pathological peaks — subsequent schematics will re-grow as needed.
    if (eligibleCandidates.length > ELIGIBLE_BUFFER_INITIAL_CAPACITY) {
      eligibleCandidates = new int[ELIGIBLE_BUFFER_INITIAL_CAPACITY];
    }
  }

  private static void onClientTick(Minecraft mc) {
    tickCounter++;

    boolean enabled = PrinterSettings.enabled();
    // Counters reset on the first enabled tick. The summary is logged on the tick that sees the
    // printer disabled, on disconnect or on shutdown; sessionActive is cleared first, so each
    // session is logged once.
    if (enabled && !sessionActive) {
      sessionActive = true;
      sessionLiveMillis = 0L;
      lastLiveTickMillis = 0L;
      sessionPlacementCount = 0L;
    } else if (!enabled && sessionActive) {
      sessionActive = false;
      logSessionSummary();
    }

    // While disabled or hidden, placement caches are dropped every tick and cooldownTicks is not
    // counted down.
    if (!enabled || !SchematicPlacement.visible()) {
      EntityPrinterEngine.reset();
      releaseSchematicState();
      return;
    }

    ClientLevel level = mc.level;
    LocalPlayer player = mc.player;
    SchematicData schematic = SchematicGhostRenderer.loadedSchematic();
    if (level == null || player == null || schematic == null) {
      EntityPrinterEngine.reset();
      releaseSchematicState();
      return;
    }
    // Nothing happens while paused; gaps of a second or more between live ticks (e.g. after a
    // pause) are not counted as session time.
    if (mc.isPaused()) {
      return;
    }
    long nowMillis = System.currentTimeMillis();
    // A zero lastLiveTickMillis marks the first live tick of a session, which adds no time.
    if (lastLiveTickMillis != 0L) {
      long sinceLastLiveTick = nowMillis - lastLiveTickMillis;
      if (sinceLastLiveTick < 1_000L) {
        sessionLiveMillis += sinceLastLiveTick;
      }
    }
    lastLiveTickMillis = nowMillis;
    // Counted down only on live ticks that reach this point; disabled, hidden or paused ticks
    // return earlier and leave it unchanged. With a delay of 4, an action at tick T allows the
    // next at T+4, because the count reaches 0 here before that tick's scan runs.
    if (cooldownTicks > 0) {
      cooldownTicks--;
    }

    scanAndMaybePlace(mc, level, player, schematic);
    EntityPrinterEngine.scanAndMaybePlace(mc, level, player);
  }

  private static void logSessionSummary() {
    // Rounds to the nearest second: 1499 ms gives 1 s and 1500 ms gives 2 s.
    long durationSeconds = (sessionLiveMillis + 500L) / 1000L;
    ArchetectLog.log(
        "Printer session ended: "
            + sessionPlacementCount
            + " block(s) placed over "
            + durationSeconds
            + "s");
  }

  private static void scanAndMaybePlace(
      Minecraft mc, ClientLevel level, LocalPlayer player, SchematicData schematic) {
    BlockPos anchor = SchematicPlacement.anchor();
    Rotation rotation = SchematicPlacement.rotation();
    Mirror mirror = SchematicPlacement.mirror();

    // The schematic is compared by reference, so a newly loaded schematic object rebuilds the
    // bounds even at an unchanged placement. releaseSchematicState nulls the key, so the first
    // scan after a release always rebuilds both caches.
    if (!anchor.equals(confirmedForAnchor)
        || rotation != confirmedForRotation
        || mirror != confirmedForMirror
        || schematic != boundsForSchematic) {
      confirmedForAnchor = anchor;
      confirmedForRotation = rotation;
      confirmedForMirror = mirror;
      updateInverseTransform(rotation, mirror);
      updateSchematicWorldBounds(schematic, anchor, rotation, mirror);
    }

    // At most one placement per PrinterSettings.placeDelayTicks() ticks.
    if (cooldownTicks > 0) {
      return;
    }

    double reach = player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
    Vec3 eyePos = player.getEyePosition();
    scanReachBox(
        mc,
        level,
        player,
        schematic,
        anchor,
        eyePos,
        reach,
        reach * reach,
        SchematicPlacement.currentLayer(),
        ArchetectSettings.placeAdjacentOnly());
  }

  /**
   * Rebuild the world-to-schematic transform cached in {@code localX/Z*} from the given rotation
   * and mirror. Called only when the placement changes, since the transform depends only on
   * rotation and mirror.
   */
  private static void updateInverseTransform(Rotation rotation, Mirror mirror) {
    // Because undoing any rotation and mirror is linear in dx and dz, mapping the two unit deltas
    // gives the whole transform. Example: CLOCKWISE_90 with no mirror maps (1,0,0) to (0,-1) and
    // (0,0,1) to (1,0), so lx = dz and lz = -dx. Y is never changed, so dy needs no factors.
    BlockPos alongX = toSchematicLocal(1, 0, 0, rotation, mirror);
    BlockPos alongZ = toSchematicLocal(0, 0, 1, rotation, mirror);
    localXFromDx = alongX.getX();
    localZFromDx = alongX.getZ();
    localXFromDz = alongZ.getX();
    localZFromDz = alongZ.getZ();
  }

  private static void updateSchematicWorldBounds(
      SchematicData schematic, BlockPos anchor, Rotation rotation, Mirror mirror) {
    // Corner (0,0,0) and the far corner (width-1, height-1, length-1) land on opposite corners of
    // the placed box, so the per-axis min and max of the two give its world bounds. Example: a
    // 3x2x4 schematic at CLOCKWISE_90 sends (2,1,3) to (-3,1,2), so x spans anchor-3..anchor and z
    // anchor..anchor+2.
    BlockPos first =
        anchor.offset(StructureTemplate.transform(BlockPos.ZERO, mirror, rotation, BlockPos.ZERO));
    BlockPos last =
        anchor.offset(
            StructureTemplate.transform(
                new BlockPos(
                    schematic.getWidth() - 1, schematic.getHeight() - 1, schematic.getLength() - 1),
                mirror,
                rotation,
                BlockPos.ZERO));
    schematicMinX = Math.min(first.getX(), last.getX());
    schematicMinY = Math.min(first.getY(), last.getY());
    schematicMinZ = Math.min(first.getZ(), last.getZ());
    schematicMaxX = Math.max(first.getX(), last.getX());
    schematicMaxY = Math.max(first.getY(), last.getY());
    schematicMaxZ = Math.max(first.getZ(), last.getZ());
    boundsForSchematic = schematic;
  }

  /** Flat layout: {@code [x, y, z, paletteIndex]}; reuses {@link #eligibleCandidates} across ticks. */
  private static void scanReachBox(
      Minecraft mc,
      ClientLevel level,
      LocalPlayer player,
      SchematicData schematic,
      BlockPos anchor,
      Vec3 eyePos,
      double reach,
      double reachSq,
      int currentLayer,
      boolean placeAdjacentOnly) {
    if (boundsForSchematic != schematic) {
      return; // cache not ready yet
    }

    int width = schematic.getWidth();
    int height = schematic.getHeight();
    int length = schematic.getLength();

    // Reach is tested against block centres (wx + 0.5), hence the 0.5 shift. This box is only a
    // coarse cut clamped to the schematic; the exact sphere test below decides. Example: eye x
    // 10.3 and reach 4.5 give x from floor(5.3) = 5 to ceil(14.3) = 15.
    int minWX = Math.max(Mth.floor(eyePos.x - reach - 0.5), schematicMinX);
    int maxWX = Math.min(Mth.ceil(eyePos.x + reach - 0.5), schematicMaxX);
    int minWY = Math.max(Mth.floor(eyePos.y - reach - 0.5), schematicMinY);
    int maxWY = Math.min(Mth.ceil(eyePos.y + reach - 0.5), schematicMaxY);
    int minWZ = Math.max(Mth.floor(eyePos.z - reach - 0.5), schematicMinZ);
    int maxWZ = Math.min(Mth.ceil(eyePos.z + reach - 0.5), schematicMaxZ);

    int eligible = 0;
    BlockPos.MutableBlockPos scanPos = new BlockPos.MutableBlockPos();

    for (int wy = minWY; wy <= maxWY; wy++) {
      // Rotation and mirror leave Y unchanged, so a whole layer outside the schematic's height is
      // skipped before any x/z work.
      int dy = wy - anchor.getY();
      if (dy < 0 || dy >= height) {
        continue;
      }
      for (int wz = minWZ; wz <= maxWZ; wz++) {
        int dz = wz - anchor.getZ();
        for (int wx = minWX; wx <= maxWX; wx++) {
          int dx = wx - anchor.getX();
          // Inline-unroll of toSchematicLocal(dx, dz): only x,z are needed.
          int lx = localXFromDx * dx + localXFromDz * dz;
          if (lx < 0 || lx >= width) {
            continue;
          }
          int lz = localZFromDx * dx + localZFromDz * dz;
          if (lz < 0 || lz >= length) {
            continue;
          }
          int paletteIndex = schematic.getPaletteIndex(lx, dy, lz);
          BlockState targetState = SchematicGhostRenderer.resolvedState(paletteIndex);
          if (targetState == null) {
            continue; // palette failed to resolve
          }
          // Scratch mutable — one allocation per scan, reused across iterations.
          BlockState existing = level.getBlockState(scanPos.set(wx, wy, wz));
          if (statesMatchForPlacement(existing, targetState)) {
            continue;
          }
          // Currently-viewed Y-layer filter. -1 = no selection, place all layers.
          if (currentLayer != SchematicPlacement.ALL_LAYERS && dy != currentLayer) {
            continue;
          }
          // Exact sphere test from the eye to the block centre.
          double offX = (wx + 0.5) - eyePos.x;
          double offY = (wy + 0.5) - eyePos.y;
          double offZ = (wz + 0.5) - eyePos.z;
          if (offX * offX + offY * offY + offZ * offZ > reachSq) {
            continue;
          }
          // Non-replaceable blocks stay candidates (they may be broken in creative); replaceable
          // positions need an item that can place the target.
          if (existing.canBeReplaced() && !hasPlaceableItem(targetState)) {
            continue;
          }

          // Amortised doubling keeps appends at O(1).
          int slot = eligible * ELIGIBLE_STRIDE;
          // The buffer length starts at a multiple of ELIGIBLE_STRIDE and only doubles, so a full
          // buffer is caught by exact equality and a four-int record never straddles the end.
          if (slot == eligibleCandidates.length) {
            eligibleCandidates = Arrays.copyOf(eligibleCandidates, slot * 2);
          }
          eligibleCandidates[slot] = wx;
          eligibleCandidates[slot + 1] = wy;
          eligibleCandidates[slot + 2] = wz;
          eligibleCandidates[slot + 3] = paletteIndex;
          eligible++;
        }
      }
    }

    if (eligible == 0) {
      probeFromBottom = true; // nothing left to place — next tick starts from index 0
      return;
    }

    // Start at 0 (lowest layers first) after a placement or an empty scan; otherwise at a random
    // index so targets that keep failing rotate instead of blocking the rest.
    int start = probeFromBottom ? 0 : ThreadLocalRandom.current().nextInt(eligible);
    probeFromBottom = false;
    int probeCount = Math.min(PLACEMENT_PROBE_BUDGET, eligible);
    for (int i = 0; i < probeCount; i++) {
      // Indices wrap modulo eligible. With 100 candidates, start 90 and a budget of 32, the probe
      // visits 90–99 and then 0–21.
      int slot = ((start + i) % eligible) * ELIGIBLE_STRIDE;
      BlockState targetState = SchematicGhostRenderer.resolvedState(eligibleCandidates[slot + 3]);
      if (targetState == null) {
        continue; // palette entry didn't resolve; can't do anything for this cell
      }
      BlockPos worldPos =
          new BlockPos(
              eligibleCandidates[slot], eligibleCandidates[slot + 1], eligibleCandidates[slot + 2]);
      // Only position and palette index are stored per candidate, so the world state is read again
      // here.
      if (attemptPlaceAt(mc, level, player, worldPos, targetState, level.getBlockState(worldPos), eyePos, reachSq, placeAdjacentOnly)) {
        // Any sent action, placement or creative break, makes the next probe start from index 0.
        probeFromBottom = true;
        return;
      }
    }
  }

  /**
   * Dispatch to the per-block-type placement attempt. Returns true if an action was sent; a sent
   * action sets {@link #cooldownTicks} to {@code PrinterSettings.placeDelayTicks()}.
   */
  private static boolean attemptPlaceAt(
      Minecraft mc,
      ClientLevel level,
      LocalPlayer player,
      BlockPos worldPos,
      BlockState targetState,
      BlockState existing,
      Vec3 eyePos,
      double reachSq,
      boolean placeAdjacentOnly) {
    // The candle cake and potted plant branches run before the replaceability check below because
    // they also act on an existing cake or empty pot, which that check would turn away.
    if (targetState.getBlock() instanceof CandleCakeBlock candleCakeBlock) {
      return recordPlacement(tryPlaceCandleCake(mc, level, player, worldPos, candleCakeBlock, existing, eyePos, reachSq));
    }
    if (targetState.getBlock() instanceof FlowerPotBlock flowerPotBlock
        && flowerPotBlock.getPotted() != Blocks.AIR) {
      return recordPlacement(
          tryPlacePottedPlant(mc, level, player, worldPos, flowerPotBlock, existing, eyePos, reachSq));
    }
    // Lily pads and frogspawn go on water: aim at the water below and use the item.
    if (targetState.getBlock() instanceof LilyPadBlock
        || targetState.getBlock() instanceof FrogspawnBlock) {
      // This branch does not look at the block currently at worldPos.
      return recordPlacement(
          attemptPlaceOnWaterPlacement(mc, player, targetState.getBlock().asItem(), worldPos, eyePos, reachSq));
    }
    // Big dripleaf stems are placed with a big dripleaf item.
    if (targetState.getBlock() instanceof BigDripleafStemBlock) {
      return recordPlacement(attemptBigDripleafStemPlacement(
          mc, level, player, worldPos, targetState, eyePos, reachSq, placeAdjacentOnly));
    }
    // Attached stems have no item; plant the seed of the matching unattached stem instead.
    if (targetState.getBlock() == Blocks.ATTACHED_MELON_STEM
        || targetState.getBlock() == Blocks.ATTACHED_PUMPKIN_STEM) {
      boolean isMelon = targetState.getBlock() == Blocks.ATTACHED_MELON_STEM;
      Item seedItem = isMelon ? Items.MELON_SEEDS : Items.PUMPKIN_SEEDS;
      Block unattachedStem = isMelon ? Blocks.MELON_STEM : Blocks.PUMPKIN_STEM;
      return recordPlacement(attemptAttachedStemSeedPlacement(
          mc, level, player, worldPos, seedItem, unattachedStem, eyePos, reachSq, placeAdjacentOnly));
    }
    // Copper golem statues: poses other than standing need an item carrying the pose.
    if (targetState.getBlock() instanceof CopperGolemStatueBlock) {
      return recordPlacement(attemptCopperGolemStatuePlacement(
          mc, level, player, worldPos, targetState, eyePos, reachSq, placeAdjacentOnly));
    }
    // A block of the target type with differing properties is never broken, so it stays a
    // candidate but yields no action. A creative break sets the cooldown directly and is not added
    // to sessionPlacementCount.
    if (!existing.canBeReplaced()) {
      // Occupied: with infinite materials, start breaking a block of the wrong type; otherwise
      // give up on this position.
      if (player.hasInfiniteMaterials()
          && existing.getBlock() != targetState.getBlock()) {
        if (mc.gameMode.startDestroyBlock(worldPos, Direction.UP)) {
          cooldownTicks = PrinterSettings.placeDelayTicks();
          return true;
        }
      }
      return false;
    }
    // Bamboo saplings take Items.BAMBOO here; hasPlaceableItem accepts them on the same basis and
    // must stay in step.
    Item requiredItem =
        targetState.getBlock() instanceof BambooSaplingBlock
            ? Items.BAMBOO
            : targetState.getBlock().asItem();
    if (requiredItem == Items.AIR) {
      return false;
    }
    // A one-item stack used only to predict the placed state; the real stack comes from the
    // resolved hotbar slot.
    ItemStack previewStack = new ItemStack(requiredItem);
    PlacementCandidate candidate =
        findClickableHitResult(level, worldPos, targetState, player, previewStack, eyePos, reachSq, placeAdjacentOnly);
    if (candidate == null) {
      return false;
    }
    // The slot is resolved only after a click is found, because resolving may swap or create
    // items.
    int hotbarSlot = resolveHotbarSlot(mc, player, requiredItem);
    if (hotbarSlot < 0) {
      return false;
    }
    boolean placed =
        candidate.requiredLook() == null
            ? attemptPlacement(mc, player, candidate.hitResult(), hotbarSlot)
            : attemptPlacementFacing(mc, player, candidate.hitResult(), hotbarSlot, candidate.requiredLook());
    if (placed) {
      // Only this path stamps the LRU tick; slots used by the special-case paths keep their older
      // stamp.
      slotLastUsedTick[hotbarSlot] = tickCounter;
    }
    return recordPlacement(placed);
  }

  /**
   * Mirror of the per-block-type branches in {@link #attemptPlaceAt} — whether some item could
   * place {@code targetState}. Used by the scan to skip replaceable positions with no item.
   */
  private static boolean hasPlaceableItem(BlockState targetState) {
    Block block = targetState.getBlock();
    // Placed as a cake, then a candle.
    if (block instanceof CandleCakeBlock) {
      return true;
    }
    // Placed with a big dripleaf item.
    if (block instanceof BigDripleafStemBlock) {
      return true;
    }
    // attemptPlaceAt always uses Items.BAMBOO for bamboo saplings.
    if (block instanceof BambooSaplingBlock) {
      return true;
    }
    // Attached stems: placed from seeds — see attemptPlaceAt.
    if (block == Blocks.ATTACHED_MELON_STEM || block == Blocks.ATTACHED_PUMPKIN_STEM) {
      return true;
    }
    // Potted plants: placed as a pot, then the plant.
    if (block instanceof FlowerPotBlock flowerPotBlock
        && flowerPotBlock.getPotted() != Blocks.AIR) {
      return true;
    }
    return block.asItem() != Items.AIR;
  }

  /** Bumps the session counter and stamps the per-block cooldown on a successful dispatch. */
  private static boolean recordPlacement(boolean placed) {
    if (placed) {
      sessionPlacementCount++;
      cooldownTicks = PrinterSettings.placeDelayTicks();
    }
    return placed;
  }

  /**
   * A hit to click for a placement. {@code requiredLook} is null when the player's current look
   * already yields the target state; otherwise it is the look to force while placing.
   */
  private record PlacementCandidate(BlockHitResult hitResult, PlayerLook requiredLook) {}

  private record PlayerLook(float yaw, float pitch) {}

  /**
   * Collect reachable clicks on the six neighbours of {@code target}, closest to {@code eyePos}
   * first. Returns the first hit whose placement with the current look predicts {@code
   * targetState}; failing that, the first hit for which one of the canonical looks (or, for
   * ROTATION_16 blocks, one of the 16 rotation segments) predicts it. Returns null otherwise.
   */
  private static PlacementCandidate findClickableHitResult(
      ClientLevel level,
      BlockPos target,
      BlockState targetState,
      LocalPlayer player,
      ItemStack previewStack,
      Vec3 eyePos,
      double reachSq,
      boolean placeAdjacentOnly) {
    // At most 6 faces.
    BlockHitResult[] candidates = new BlockHitResult[6];
    int candidateCount = 0;

    for (Direction dir : Direction.values()) {
      BlockPos neighborPos = target.relative(dir);
      BlockState neighborState = level.getBlockState(neighborPos);
      // A click on a replaceable neighbour would place into the neighbour's own cell instead of
      // target, so only non-replaceable neighbours are used as supports.
      if (neighborState.canBeReplaced()) {
        continue;
      }
      // With placeAdjacentOnly, don't build off blocks that contradict the schematic.
      if (placeAdjacentOnly && isUnverifiedStructure(neighborPos, neighborState)) {
        continue;
      }
      // The face points from the neighbour toward target, so the placement lands at
      // neighbourPos.relative(face), which is target.
      Direction faceTowardTarget = dir.getOpposite();
      // Skip faces the block can't be placed from: floor skulls and floor coral fans need a
      // vertical face, wall skulls and coral wall fans a horizontal one.
      if (targetState.getBlock() instanceof SkullBlock && faceTowardTarget.getAxis() != Direction.Axis.Y) {
        continue;
      }
      if (targetState.getBlock() instanceof WallSkullBlock && faceTowardTarget.getAxis() == Direction.Axis.Y) {
        continue;
      }
      if (targetState.getBlock() instanceof BaseCoralWallFanBlock && faceTowardTarget.getAxis() == Direction.Axis.Y) {
        continue;
      }
      // The exclusion keeps wall fans, which are also BaseCoralFanBlock instances, out of the
      // floor-fan rule.
      if (targetState.getBlock() instanceof BaseCoralFanBlock
          && !(targetState.getBlock() instanceof BaseCoralWallFanBlock)
          && faceTowardTarget.getAxis() != Direction.Axis.Y) {
        continue;
      }
      int neighborX = neighborPos.getX();
      int neighborY = neighborPos.getY();
      int neighborZ = neighborPos.getZ();
      Vec3 clickPos;
      // Blocks with a top/bottom half (slabs, stairs, trapdoors): click the upper or lower part
      // of a side face to pick the half.
      if (dir.getAxis() != Direction.Axis.Y
          && targetState.hasProperty(BlockStateProperties.HALF)) {
        boolean wantsTop = targetState.getValue(BlockStateProperties.HALF) == Half.TOP;
        // x and z are the midpoint of the two centres, which is the shared face. Example:
        // neighbour x 10 and target x 11 give 11.0. On a side face, 0.75 or 0.25 above the
        // neighbour's base lands in the upper or lower half.
        clickPos = new Vec3(
            (neighborX + 0.5 + target.getX() + 0.5) * 0.5,
            neighborY + (wantsTop ? 0.75 : 0.25),
            (neighborZ + 0.5 + target.getZ() + 0.5) * 0.5);
      } else {
        clickPos = new Vec3(
            (neighborX + 0.5 + target.getX() + 0.5) * 0.5,
            (neighborY + 0.5 + target.getY() + 0.5) * 0.5,
            (neighborZ + 0.5 + target.getZ() + 0.5) * 0.5);
      }
      // Reach is checked against the click point, not the block centre.
      double distSq = eyePos.distanceToSqr(clickPos);
      if (distSq > reachSq) {
        continue;
      }
      candidates[candidateCount++] = new BlockHitResult(clickPos, faceTowardTarget, neighborPos, false);
    }

    if (candidateCount == 0) {
      return null;
    }
    // Sort closest-first; insertion sort keeps equally distant hits in face order.
    for (int i = 1; i < candidateCount; i++) {
      BlockHitResult key = candidates[i];
      double keyDist = eyePos.distanceToSqr(key.getLocation());
      int j = i - 1;
      while (j >= 0 && eyePos.distanceToSqr(candidates[j].getLocation()) > keyDist) {
        candidates[j + 1] = candidates[j];
        j--;
      }
      candidates[j + 1] = key;
    }

    // First pass: the closest hit whose placement with the current look predicts the target.
    for (int i = 0; i < candidateCount; i++) {
      if (predictsTarget(targetState, player, previewStack, candidates[i])) {
        return new PlacementCandidate(candidates[i], null);
      }
    }

    // Second pass: for look-dependent targets, try the canonical looks on each hit, closest first.
    for (int i = 0; i < candidateCount; i++) {
      PlayerLook requiredLook = resolveRequiredLook(targetState, player, previewStack, candidates[i]);
      if (requiredLook != null) {
        return new PlacementCandidate(candidates[i], requiredLook);
      }
    }
    return null;
  }

  /**
   * True when {@code worldPos} lies inside the schematic, the schematic has a resolved block there,
   * and {@code worldState} doesn't match it. False outside the schematic or when no schematic is
   * loaded.
   */
  private static boolean isUnverifiedStructure(BlockPos worldPos, BlockState worldState) {
    SchematicData schematic = SchematicGhostRenderer.loadedSchematic();
    if (schematic == null || confirmedForAnchor == null) {
      return false; // no schematic loaded, can't classify — be permissive
    }
    int dx = worldPos.getX() - confirmedForAnchor.getX();
    int dy = worldPos.getY() - confirmedForAnchor.getY();
    int dz = worldPos.getZ() - confirmedForAnchor.getZ();
    int lx = localXFromDx * dx + localXFromDz * dz;
    int lz = localZFromDx * dx + localZFromDz * dz;
    if (lx < 0 || lx >= schematic.getWidth()
        || dy < 0 || dy >= schematic.getHeight()
        || lz < 0 || lz >= schematic.getLength()) {
      return false; // outside the schematic
    }
    BlockState targetState = SchematicGhostRenderer.resolvedState(schematic.getPaletteIndex(lx, dy, lz));
    if (targetState == null) {
      return false; // palette failed to resolve
    }
    return !statesMatchForPlacement(worldState, targetState);
  }

  /**
   * Map a world delta from the anchor to a schematic-local delta. The placement transform mirrors
   * first, then rotates; to reverse it, undo the rotation first, then the mirror.
   */
  private static BlockPos toSchematicLocal(
      int dx, int dy, int dz, Rotation rotation, Mirror mirror) {
    int unrotatedX;
    int unrotatedZ;
    switch (rotation) {
      case CLOCKWISE_90:
        unrotatedX = dz;
        unrotatedZ = -dx;
        break;
      case CLOCKWISE_180:
        unrotatedX = -dx;
        unrotatedZ = -dz;
        break;
      case COUNTERCLOCKWISE_90:
        unrotatedX = -dz;
        unrotatedZ = dx;
        break;
      case NONE:
      default:
        unrotatedX = dx;
        unrotatedZ = dz;
        break;
    }
    BlockPos unmirrored;
    switch (mirror) {
      case LEFT_RIGHT:
        unmirrored = new BlockPos(unrotatedX, dy, -unrotatedZ);
        break;
      case FRONT_BACK:
        unmirrored = new BlockPos(-unrotatedX, dy, unrotatedZ);
        break;
      case NONE:
      default:
        unmirrored = new BlockPos(unrotatedX, dy, unrotatedZ);
        break;
    }
    return unmirrored;
  }

  private static boolean predictsTarget(
      BlockState targetState, LocalPlayer player, ItemStack previewStack, BlockHitResult hitResult) {
    BlockPlaceContext context = new BlockPlaceContext(player, InteractionHand.MAIN_HAND, previewStack, hitResult);
    // A null prediction, where the block refuses this placement, counts as no match.
    BlockState predicted = targetState.getBlock().getStateForPlacement(context);
    return predicted != null && statesMatchForPlacement(predicted, targetState);
  }

  /**
   * Yaw 0, 90, 180 and 270 are the four horizontal directions; pitch -90 looks straight up and 90
   * straight down.
   */
  private static final PlayerLook[] CANONICAL_LOOKS =
      new PlayerLook[] {
        new PlayerLook(0f, 0f),
        new PlayerLook(90f, 0f),
        new PlayerLook(180f, 0f),
        new PlayerLook(270f, 0f),
        new PlayerLook(0f, -90f),
        new PlayerLook(0f, 90f)
      };

  /**
   * Try each canonical player look against the supplied hit and return the first that predicts
   * {@code targetState}; for blocks with ROTATION_16, also try each rotation segment's yaw. The
   * player's original look is restored before returning.
   */
  private static PlayerLook resolveRequiredLook(
      BlockState targetState,
      LocalPlayer player,
      ItemStack previewStack,
      BlockHitResult hitResult) {
    // Only the current rotation is changed here and no packet is sent; predictions read the
    // player's look, and the finally block restores it even if a prediction throws.
    float originalYRot = player.getYRot();
    float originalXRot = player.getXRot();
    try {
      for (PlayerLook look : CANONICAL_LOOKS) {
        player.setYRot(look.yaw());
        player.setXRot(look.pitch());
        if (predictsTarget(targetState, player, previewStack, hitResult)) {
          return look;
        }
      }
      if (targetState.hasProperty(BlockStateProperties.ROTATION_16)) {
        // Segment yaws are tried only after the six canonical looks, so a canonical look wins when
        // both predict the target.
        for (int segment = 0; segment <= RotationSegment.getMaxSegmentIndex(); segment++) {
          PlayerLook look = new PlayerLook(RotationSegment.convertToDegrees(segment), 0f);
          player.setYRot(look.yaw());
          player.setXRot(look.pitch());
          if (predictsTarget(targetState, player, previewStack, hitResult)) {
            return look;
          }
        }
      }
      return null;
    } finally {
      player.setYRot(originalYRot);
      player.setXRot(originalXRot);
    }
  }

  /**
   * Plant the seed for an attached stem target, choosing the click by predicting the default state
   * of the unattached stem.
   */
  private static boolean attemptAttachedStemSeedPlacement(
      Minecraft mc,
      ClientLevel level,
      LocalPlayer player,
      BlockPos worldPos,
      Item seedItem,
      Block unattachedStem,
      Vec3 eyePos,
      double reachSq,
      boolean placeAdjacentOnly) {
    BlockState existing = level.getBlockState(worldPos);
    if (!existing.canBeReplaced()) {
      return false;
    }
    // The click is chosen as if placing the plain unattached stem; the position stays a candidate
    // until the world state matches the attached target.
    ItemStack previewStack = new ItemStack(seedItem);
    PlacementCandidate candidate =
        findClickableHitResult(level, worldPos, unattachedStem.defaultBlockState(), player, previewStack, eyePos, reachSq, placeAdjacentOnly);
    if (candidate == null) {
      return false;
    }
    int hotbarSlot = resolveHotbarSlot(mc, player, seedItem);
    if (hotbarSlot < 0) {
      return false;
    }
    return candidate.requiredLook() == null
        ? attemptPlacement(mc, player, candidate.hitResult(), hotbarSlot)
        : attemptPlacementFacing(mc, player, candidate.hitResult(), hotbarSlot, candidate.requiredLook());
  }

  /**
   * Place a copper golem statue. The click is chosen by predicting the target in the standing
   * pose; a standing target uses the plain item, any other pose a creative-made item whose {@code
   * BLOCK_STATE} component carries the pose.
   */
  private static boolean attemptCopperGolemStatuePlacement(
      Minecraft mc,
      ClientLevel level,
      LocalPlayer player,
      BlockPos worldPos,
      BlockState targetState,
      Vec3 eyePos,
      double reachSq,
      boolean placeAdjacentOnly) {
    BlockState existing = level.getBlockState(worldPos);
    if (!existing.canBeReplaced()) {
      return false;
    }
    Item requiredItem = targetState.getBlock().asItem();
    if (requiredItem == Items.AIR) {
      return false;
    }
    CopperGolemStatueBlock.Pose targetPose = targetState.getValue(CopperGolemStatueBlock.POSE);
    // The click is chosen as if placing a standing statue; any other pose comes only from the
    // item's BLOCK_STATE component.
    BlockState predictionTarget = targetState.setValue(
        CopperGolemStatueBlock.POSE, CopperGolemStatueBlock.Pose.STANDING);
    ItemStack previewStack = new ItemStack(requiredItem);
    PlacementCandidate candidate =
        findClickableHitResult(level, worldPos, predictionTarget, player, previewStack, eyePos, reachSq, placeAdjacentOnly);
    if (candidate == null) {
      return false;
    }
    int hotbarSlot = targetPose == CopperGolemStatueBlock.Pose.STANDING
        ? resolveHotbarSlot(mc, player, requiredItem)
        : resolveHotbarSlotForPose(mc, player, requiredItem, BlockItemStateProperties.EMPTY.with(
            CopperGolemStatueBlock.POSE, targetPose));
    if (hotbarSlot < 0) {
      return false;
    }
    return candidate.requiredLook() == null
        ? attemptPlacement(mc, player, candidate.hitResult(), hotbarSlot)
        : attemptPlacementFacing(mc, player, candidate.hitResult(), hotbarSlot, candidate.requiredLook());
  }

  /**
   * Puts a new stack of {@code item} with the given {@code BLOCK_STATE} component into a hotbar
   * slot chosen by {@link #chooseTargetSlot}, overwriting it. Only with infinite materials and the
   * player's own inventory menu open; otherwise -1.
   */
  private static int resolveHotbarSlotForPose(
      Minecraft mc, LocalPlayer player, Item item, BlockItemStateProperties blockState) {
    // Unlike resolveHotbarSlot, this never reuses a stack already in the hotbar and never moves
    // the slot's old stack; each call overwrites the chosen slot with a fresh stack.
    if (player.containerMenu != player.inventoryMenu || !player.hasInfiniteMaterials()) {
      return -1;
    }
    int targetSlot = chooseTargetSlot(player.getInventory());
    if (targetSlot < 0) {
      return -1;
    }
    ItemStack stack = new ItemStack(item);
    stack.set(DataComponents.BLOCK_STATE, blockState);
    player.getInventory().setItem(targetSlot, stack);
    // Creative item add takes inventory-menu slot numbers, where hotbar slot 0 is 36; slot 5
    // becomes 41. The local setItem comes first so the main hand already holds the new stack for a
    // placement in this same tick.
    mc.gameMode.handleCreativeModeItemAdd(stack, 36 + targetSlot);
    return targetSlot;
  }

  /**
   * Compute the yaw/pitch pair for looking from {@code from} toward {@code to}. Used by
   * place-on-water placement to face the water surface.
   */
  private static float[] lookAt(Vec3 from, Vec3 to) {
    double dx = to.x - from.x;
    double dy = to.y - from.y;
    double dz = to.z - from.z;
    double horizontalDist = Math.sqrt(dx * dx + dz * dz);
    // Pitch negated because MC's pitch positive = look down.
    float pitch = (float) -(Math.atan2(dy, horizontalDist) * 180.0 / Math.PI);
    // Yaw 0 faces +z: for dx 0 and dz 1, atan2 gives 90, and 90 minus 90 is 0. For a target
    // straight below, atan2(-1, 0) gives -90, negated to a pitch of 90.
    float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90F;
    return new float[] { yaw, pitch };
  }

  /**
   * Property names ignored when comparing states for placement: mostly values the surroundings or
   * later interaction decide rather than the placement click.
   *
   * <p>Tracked by property name rather than identity so any block with a matching property is
   * covered without an enumerated block list.
   */
  private static final Set<String> WORLD_DERIVED_PROPERTY_NAMES =
      Set.of("distance", "waterlogged", "persistent", "snowy",
          "occupied", "powered", "lit", "triggered",
          "extended", "short",
          "locked", "signal_fire", "moisture",
          "hatch", "eggs", "pickles", "berries", "charges", "note", "bites", "conditional",
          "in_wall", "attached", "disarmed", "eye",
          "has_bottle_0", "has_bottle_1", "has_bottle_2", "has_book", "has_record",
          "age", "stage", "hinge",
          // Connection and side properties.
          "north", "east", "south", "west", "up", "down",
          "north_wall", "east_wall", "south_wall", "west_wall",
          "north_redstone", "east_redstone", "south_redstone", "west_redstone",
          "power");

  /**
   * True iff both states are the same block and agree on every property not named in {@link
   * #WORLD_DERIVED_PROPERTY_NAMES}. Identical state instances short-circuit.
   */
  static boolean statesMatchForPlacement(BlockState predicted, BlockState target) {
    if (predicted == target) {
      return true;
    }
    if (predicted.getBlock() != target.getBlock()) {
      return false;
    }
    // Both states share a block and therefore a property set, so getValue on predicted always
    // finds each property of target. An ignored name is skipped for every block that has a
    // property of that name.
    for (Property<?> property : target.getProperties()) {
      if (WORLD_DERIVED_PROPERTY_NAMES.contains(property.getName())) {
        continue;
      }
      if (!predicted.getValue(property).equals(target.getValue(property))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Place a lily pad, frogspawn or similar block on water. {@code worldPos} is the final block
   * position; the player is turned to face the centre of {@code worldPos.below()} and {@code
   * gameMode.useItem} is called instead of {@code useItemOn}.
   */
  private static boolean attemptPlaceOnWaterPlacement(
      Minecraft mc, LocalPlayer player, Item item, BlockPos worldPos, Vec3 eyePos, double reachSq) {
    // The item is used toward the block below, so reach is measured to that block's centre rather
    // than to worldPos.
    BlockPos waterPos = worldPos.below();
    Vec3 waterCenter = Vec3.atCenterOf(waterPos);
    // Straight-line reach from eye to water-block center.
    if (eyePos.distanceToSqr(waterCenter) > reachSq) {
      return false;
    }
    // Resolve the hotbar slot (may swap or create items) before forcing look and selection.
    int hotbarSlot = resolveHotbarSlot(mc, player, item);
    if (hotbarSlot < 0) {
      return false;
    }
    float[] look = lookAt(eyePos, waterCenter);
    return withPlayerLookForced(player, look[0], look[1], () ->
        withHotbarSlotSelected(player, hotbarSlot, () -> {
          // useItem rather than useItemOn: no hit is built here, and the forced look decides where
          // the item is used.
          InteractionResult result = mc.gameMode.useItem(player, InteractionHand.MAIN_HAND);
          if (result instanceof InteractionResult.Success success) {
            if (success.swingSource() == InteractionResult.SwingSource.PREDICTED) {
              player.swing(
                  InteractionHand.MAIN_HAND, player.getMainHandItem().getInteractAnimation(), false);
            }
            return true;
          }
          return false;
        }));
  }

  /**
   * Place a big dripleaf stem target with a big dripleaf item. The click is chosen by predicting a
   * big dripleaf with the stem's waterlogged and facing values.
   */
  private static boolean attemptBigDripleafStemPlacement(
      Minecraft mc,
      ClientLevel level,
      LocalPlayer player,
      BlockPos worldPos,
      BlockState stemTargetState,
      Vec3 eyePos,
      double reachSq,
      boolean placeAdjacentOnly) {
    BlockState existing = level.getBlockState(worldPos);
    if (!existing.canBeReplaced()) {
      return false;
    }
    // getValue needs both WATERLOGGED and FACING to be present on the stem state.
    BlockState leafTargetState = Blocks.BIG_DRIPLEAF.defaultBlockState()
        .setValue(BlockStateProperties.WATERLOGGED, stemTargetState.getValue(BlockStateProperties.WATERLOGGED))
        .setValue(HorizontalDirectionalBlock.FACING,
            stemTargetState.getValue(HorizontalDirectionalBlock.FACING));
    ItemStack previewStack = new ItemStack(Items.BIG_DRIPLEAF);
    PlacementCandidate candidate =
        findClickableHitResult(level, worldPos, leafTargetState, player, previewStack, eyePos, reachSq, placeAdjacentOnly);
    if (candidate == null) {
      return false;
    }
    int hotbarSlot = resolveHotbarSlot(mc, player, Items.BIG_DRIPLEAF);
    if (hotbarSlot < 0) {
      return false;
    }
    return candidate.requiredLook() == null
        ? attemptPlacement(mc, player, candidate.hitResult(), hotbarSlot)
        : attemptPlacementFacing(mc, player, candidate.hitResult(), hotbarSlot, candidate.requiredLook());
  }

  /** On an uneaten cake, use the matching candle on it; otherwise place a cake first. */
  private static boolean tryPlaceCandleCake(
      Minecraft mc,
      ClientLevel level,
      LocalPlayer player,
      BlockPos worldPos,
      CandleCakeBlock candleCakeBlock,
      BlockState existing,
      Vec3 eyePos,
      double reachSq) {
    // Only an uneaten cake takes the candle. A cake with bites fails the replaceability check
    // below, so this returns false and the position stays a candidate.
    if (existing.getBlock() == Blocks.CAKE
        && existing.getValue(CakeBlock.BITES) == 0) {
      Item candleItem = candleItemFor(candleCakeBlock);
      if (candleItem == null) {
        return false;
      }
      int hotbarSlot = resolveHotbarSlot(mc, player, candleItem);
      if (hotbarSlot < 0) {
        return false;
      }
      Vec3 clickPos = Vec3.atCenterOf(worldPos);
      if (eyePos.distanceToSqr(clickPos) > reachSq) {
        return false;
      }
      // The candle is used on the cake itself, so the hit is the cake's own block, clicked on its
      // top face at the centre.
      BlockHitResult hitResult = new BlockHitResult(clickPos, Direction.UP, worldPos, false);
      return attemptPlacement(mc, player, hitResult, hotbarSlot);
    }
    if (!existing.canBeReplaced()) {
      return false;
    }
    PlacementCandidate candidate =
        findClickableHitResult(level, worldPos, Blocks.CAKE.defaultBlockState(), player, new ItemStack(Items.CAKE), eyePos, reachSq, ArchetectSettings.placeAdjacentOnly());
    if (candidate == null) {
      return false;
    }
    int hotbarSlot = resolveHotbarSlot(mc, player, Items.CAKE);
    if (hotbarSlot < 0) {
      return false;
    }
    return candidate.requiredLook() == null
        ? attemptPlacement(mc, player, candidate.hitResult(), hotbarSlot)
        : attemptPlacementFacing(mc, player, candidate.hitResult(), hotbarSlot, candidate.requiredLook());
  }

  /** On an empty flower pot, use the plant on it; otherwise place an empty pot first. */
  private static boolean tryPlacePottedPlant(
      Minecraft mc,
      ClientLevel level,
      LocalPlayer player,
      BlockPos worldPos,
      FlowerPotBlock flowerPotBlock,
      BlockState existing,
      Vec3 eyePos,
      double reachSq) {
    if (existing.getBlock() == Blocks.FLOWER_POT) {
      // A potted block whose plant has no item cannot be filled.
      Item plantItem = flowerPotBlock.getPotted().asItem();
      if (plantItem == Items.AIR) {
        return false;
      }
      int hotbarSlot = resolveHotbarSlot(mc, player, plantItem);
      if (hotbarSlot < 0) {
        return false;
      }
      Vec3 clickPos = Vec3.atCenterOf(worldPos);
      if (eyePos.distanceToSqr(clickPos) > reachSq) {
        return false;
      }
      // The plant is used on the pot itself, so the hit is the pot's own block, top face, centre.
      BlockHitResult hitResult = new BlockHitResult(clickPos, Direction.UP, worldPos, false);
      return attemptPlacement(mc, player, hitResult, hotbarSlot);
    }
    if (!existing.canBeReplaced()) {
      return false;
    }
    PlacementCandidate candidate =
        findClickableHitResult(level, worldPos, Blocks.FLOWER_POT.defaultBlockState(), player, new ItemStack(Items.FLOWER_POT), eyePos, reachSq, ArchetectSettings.placeAdjacentOnly());
    if (candidate == null) {
      return false;
    }
    int hotbarSlot = resolveHotbarSlot(mc, player, Items.FLOWER_POT);
    if (hotbarSlot < 0) {
      return false;
    }
    return candidate.requiredLook() == null
        ? attemptPlacement(mc, player, candidate.hitResult(), hotbarSlot)
        : attemptPlacementFacing(mc, player, candidate.hitResult(), hotbarSlot, candidate.requiredLook());
  }

  private static Item candleItemFor(CandleCakeBlock candleCakeBlock) {
    // Walks the whole item registry on every call and returns the first candle item whose candle
    // cake is this block, or null if none is.
    for (Item item : BuiltInRegistries.ITEM) {
      if (item instanceof BlockItem blockItem
          && blockItem.getBlock() instanceof CandleBlock candleBlock
          && CandleCakeBlock.byCandle(candleBlock).getBlock() == candleCakeBlock) {
        return item;
      }
    }
    return null;
  }

  /**
   * Finds or prepares a hotbar slot holding {@code item}, in priority order:
   *
   * <ol> <li>Already in hotbar slots 0–8.
   *   <li>Another menu than the player's inventory is open → -1.
   *   <li>In main inventory slots 9–35 → swap it into a slot from {@link #chooseTargetSlot}.
   *   <li>Not in inventory without infinite materials → -1.
   *   <li>Infinite materials → create it in the hotbar via {@link #materializeIntoHotbar}.
   * </ol>
   */
  static int resolveHotbarSlot(Minecraft mc, LocalPlayer player, Item item) {
    Inventory inventory = player.getInventory();

    // All nine hotbar slots are searched; a matching stack in slots 0–4 is used where it is and
    // never moved.
    for (int slot = 0; slot < HOTBAR_END; slot++) {
      ItemStack stack = inventory.getItem(slot);
      if (!stack.isEmpty() && stack.getItem() == item) {
        return slot;
      }
    }

    // Inventory slot indices only map onto the player's own inventory menu.
    if (player.containerMenu != player.inventoryMenu) {
      return -1;
    }

    int mainSlot = findInMainInventory(inventory, item);
    if (mainSlot >= 0) {
      int targetSlot = chooseTargetSlot(inventory);
      if (targetSlot < 0) {
        return -1;
      }
      // Number-key style swap of the main-inventory stack into the hotbar slot.
      mc.gameMode.handleContainerInput(
          player.inventoryMenu.containerId, mainSlot, targetSlot, ContainerInput.SWAP, player);
      return targetSlot;
    }

    // Not in inventory and no infinite materials — nothing to place with.
    if (!player.hasInfiniteMaterials()) {
      return -1;
    }

    int targetSlot = chooseTargetSlot(inventory);
    if (targetSlot < 0) {
      return -1;
    }
    if (materializeIntoHotbar(mc, player, item, targetSlot)) {
      return targetSlot;
    }
    return -1;
  }

  private static int findInMainInventory(Inventory inventory, Item item) {
    for (int slot = MAIN_INVENTORY_START; slot < MAIN_INVENTORY_END; slot++) {
      ItemStack stack = inventory.getItem(slot);
      if (!stack.isEmpty() && stack.getItem() == item) {
        return slot;
      }
    }
    return -1;
  }

  /**
   * Picks one of hotbar slots 5-8 for a fetched item: the first empty one, otherwise the one least
   * recently used for a placement.
   */
  private static int chooseTargetSlot(Inventory inventory) {
    // Only slots 5–8 receive fetched or created items; slots 0–4 are never chosen here.
    for (int i = FETCH_SLOT_START; i < HOTBAR_END; i++) {
      if (inventory.getItem(i).isEmpty()) {
        return i;
      }
    }
    // No empty slot — LRU by last-use tick. Seeded from FETCH_SLOT_START so the LRU initial
    // value is a real candidate.
    int lruSlot = FETCH_SLOT_START;
    for (int i = FETCH_SLOT_START + 1; i < HOTBAR_END; i++) {
      if (slotLastUsedTick[i] < slotLastUsedTick[lruSlot]) {
        lruSlot = i;
      }
    }
    return lruSlot;
  }

  private static int findEmptyMainInventorySlot(Inventory inventory) {
    for (int slot = MAIN_INVENTORY_START; slot < MAIN_INVENTORY_END; slot++) {
      if (inventory.getItem(slot).isEmpty()) {
        return slot;
      }
    }
    return -1;
  }

  /**
   * Put a new stack of {@code item} into {@code hotbarSlot} via the creative inventory. If the slot
   * is occupied, its stack is first swapped into an empty main-inventory slot when one exists;
   * otherwise it is overwritten.
   */
  private static boolean materializeIntoHotbar(
      Minecraft mc, LocalPlayer player, Item item, int hotbarSlot) {
    Inventory inventory = player.getInventory();
    // When no main slot is free, the displaced stack is overwritten by the new one.
    boolean displaced = !inventory.getItem(hotbarSlot).isEmpty();
    if (displaced) {
      int emptyMainSlot = findEmptyMainInventorySlot(inventory);
      if (emptyMainSlot >= 0) {
        mc.gameMode.handleContainerInput(
            player.inventoryMenu.containerId, emptyMainSlot, hotbarSlot, ContainerInput.SWAP, player);
      }
    }
    ItemStack newStack = new ItemStack(item);
    inventory.setItem(hotbarSlot, newStack);
    // Same menu numbering as in resolveHotbarSlotForPose: hotbar slot n is menu slot 36 + n.
    mc.gameMode.handleCreativeModeItemAdd(newStack, 36 + hotbarSlot);
    return true;
  }

  /** Like {@link #attemptPlacement}, with the player's look forced to {@code requiredLook}. */
  private static boolean attemptPlacementFacing(
      Minecraft mc, LocalPlayer player, BlockHitResult hitResult, int hotbarSlot, PlayerLook requiredLook) {
    return withPlayerLookForced(player, requiredLook.yaw(), requiredLook.pitch(), () -> attemptPlacement(mc, player, hitResult, hotbarSlot));
  }

  /**
   * Perform a right-click placement against {@code hitResult} with {@code hotbarSlot} selected. The
   * player's look is not changed here.
   */
  private static boolean attemptPlacement(
      Minecraft mc, LocalPlayer player, BlockHitResult hitResult, int hotbarSlot) {
    return withHotbarSlotSelected(player, hotbarSlot, () -> {
      InteractionResult result = mc.gameMode.useItemOn(player, InteractionHand.MAIN_HAND, hitResult);
      // Swing locally only when the success was predicted on the client.
      if (result instanceof InteractionResult.Success success) {
        if (success.swingSource() == InteractionResult.SwingSource.PREDICTED) {
          player.swing(InteractionHand.MAIN_HAND, player.getMainHandItem().getInteractAnimation(), false);
        }
        return true;
      }
      return false;
    });
  }

  /**
   * Select {@code hotbarSlot} for the duration of {@code action}, then restore the original slot.
   */
  static boolean withHotbarSlotSelected(
      LocalPlayer player, int hotbarSlot, BooleanSupplier action) {
    Inventory inventory = player.getInventory();
    int originalSlot = inventory.getSelectedSlot();
    // The slot is restored only if it was changed, and the finally block restores it even when
    // action throws.
    boolean slotChanged = hotbarSlot != originalSlot;
    if (slotChanged) {
      inventory.setSelectedSlot(hotbarSlot);
    }
    try {
      return action.getAsBoolean();
    } finally {
      if (slotChanged) {
        inventory.setSelectedSlot(originalSlot);
      }
    }
  }

  /** Like {@link #withPlayerLookForced}, forcing only the yaw and keeping the current pitch. */
  static boolean withPlayerYawForced(
      LocalPlayer player, float desiredYaw, BooleanSupplier action) {
    return withPlayerLookForced(player, desiredYaw, player.getXRot(), action);
  }

  /**
   * Force yaw and pitch (including the previous-tick values) and send the rotation to the server,
   * run {@code action}, then restore the original look and send it again.
   */
  static boolean withPlayerLookForced(
      LocalPlayer player,
      float desiredYaw,
      float desiredPitch,
      BooleanSupplier action) {
    float originalYRot = player.getYRot();
    float originalYRotO = player.yRotO;
    float originalXRot = player.getXRot();
    float originalXRotO = player.xRotO;
    player.setYRot(desiredYaw);
    // Previous-tick rotations are set as well, and all four values are restored afterwards.
    player.yRotO = desiredYaw;
    player.setXRot(desiredPitch);
    player.xRotO = desiredPitch;
    // The rotation packet goes out before the action so the server already has this look when it
    // handles the use packet that follows; packets on one connection keep their send order.
    player.connection.send(
        new ServerboundMovePlayerPacket.Rot(
            desiredYaw, desiredPitch, player.onGround(), player.horizontalCollision));
    try {
      return action.getAsBoolean();
    } finally {
      player.setYRot(originalYRot);
      player.yRotO = originalYRotO;
      player.setXRot(originalXRot);
      player.xRotO = originalXRotO;
      // The original look is sent again so the server ends with the player's own rotation.
      // onGround and horizontalCollision are passed as they are at this moment.
      player.connection.send(
          new ServerboundMovePlayerPacket.Rot(
              originalYRot, originalXRot, player.onGround(), player.horizontalCollision));
    }
  }
}
