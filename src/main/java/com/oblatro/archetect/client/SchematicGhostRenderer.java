/*
 * Keeps the loaded schematic in static state and draws it as a see-through ghost at the
 * placement's anchor. Blocks and entities are submitted after entities every frame, and on each
 * client tick a box is added around every cell that should be air but holds a block. The palette
 * and the entities are resolved lazily. Every reader compares the cached record's schematic,
 * rotation and mirror, plus the level for entities, with the current ones and rebuilds on any
 * difference, so load and unload only need to clear the caches. Drawing and the air highlight
 * share one walk over the visible cells, which applies the layer, the mirror and rotation and the
 * render distance.
 */
package com.oblatro.archetect.client;

import com.oblatro.archetect.schematic.CapturedEntity;
import com.oblatro.archetect.schematic.SchematicData;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Holds the loaded schematic and draws it as a translucent ghost at its placement. The palette and
 * the ghost entities are resolved for the current mirror and rotation, on first use after either
 * changes, and are shared with the printer and the materials list, which compare the world against
 * them.
 */
final class SchematicGhostRenderer {
    /**
     * The pipeline TranslucentEntityCollector builds blended variants of entity render types on. It
     * must sample the texture, overlay and lightmap that entity models are drawn with, so it is the
     * game's own blended entity pipeline.
     */
    static final RenderPipeline GHOST_HIGHLIGHT_PIPELINE = RenderPipelines.ENTITY_TRANSLUCENT;

    /** Block and sky light at full strength, so the ghost stays visible in the dark. */
    private static final int FULL_BRIGHT = 0xF000F0;
    /** The overlay coordinates of "no hurt flash, no white flash". */
    private static final int NO_OVERLAY = 0xA0000;
    /** TranslucentEntityCollector ignores tints, so the ghost's blocks take none. */
    private static final int[] NO_TINTS = new int[0];
    /** Ghost entities never move, so any point between two ticks draws them the same. */
    private static final float PARTIAL_TICK = 1.0f;
    /**
     * How far each step of the z-fight offset setting (0-10) grows a ghost block on every side. At
     * 10 its faces sit 0.01 outside those of a real block in the same cell, enough to win the depth
     * test without visibly changing its size.
     */
    private static final double Z_FIGHT_STEP = 0.001;
    /**
     * The fallback cube's faces: the normal, then the four corners counter-clockwise seen from
     * outside, starting at the top left of the face's texture.
     */
    private static final int[][] CUBE_FACES = {
            {0, -1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 1},
            {0, 1, 0, 0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0},
            {0, 0, -1, 1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0},
            {0, 0, 1, 0, 1, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1},
            {-1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1},
            {1, 0, 0, 1, 1, 1, 1, 0, 1, 1, 0, 0, 1, 1, 0}};
    /**
     * The outline and the fill use the same colour; the fill has a low alpha byte so the world
     * block inside stays visible.
     */
    private static final GizmoStyle AIR_HIGHLIGHT_STYLE = GizmoStyle.strokeAndFill(0xFFFF4040, 2.0f, 0x30FF4040);

    /**
     * Written on the client thread. Volatile so that a reader elsewhere sees either the old or the new
     * value whole; the resolved records below carry the key they were made for.
     */
    private static volatile SchematicData schematic;
    /**
     * Null until first resolved and again after load or unload. Always replaced whole, never
     * changed in place.
     */
    private static volatile ResolvedPalette palette;
    /**
     * Follows the same lifecycle as palette, with the level as part of its key.
     */
    private static volatile ResolvedEntities entities;

    private SchematicGhostRenderer() {}

    /**
     * One entity of the loaded schematic. {@code entity} is made from the captured NBT and keeps the
     * captured position and facing, since the printer derives the schematic-local block from them;
     * {@code relX/relY/relZ} and {@code yaw} are the placed position relative to the anchor and the
     * placed yaw, after mirror and rotation.
     */
    record GhostEntity(CapturedEntity original, Entity entity, double relX, double relY, double relZ, float yaw) {}

    /** The palette turned for one mirror and rotation; {@code air} marks the air entries. */
    private record ResolvedPalette(SchematicData data, Rotation rotation, Mirror mirror,
                                   BlockState[] states, boolean[] air) {}

    /** Entities belong to the level they were made in, so the level is part of the key. */
    private record ResolvedEntities(SchematicData data, Rotation rotation, Mirror mirror, ClientLevel level,
                                    List<GhostEntity> ghosts) {}

    /**
     * The index is raw, so each visitor must bounds-check it against its own resolved arrays.
     */
    @FunctionalInterface
    private interface CellVisitor {
        void visit(int paletteIndex, BlockPos world);
    }

    static void register() {
        // The two handlers are independent, and each checks the level, visibility and the loaded
        // schematic on its own.
        LevelRenderEvents.AFTER_ENTITIES.register(SchematicGhostRenderer::render);
        // Air highlights are boxes, which like the selection outline are collected each tick.
        ClientTickEvents.END_CLIENT_TICK.register(SchematicGhostRenderer::highlightAir);
    }

    /** Shows {@code data}; its palette and entities are resolved on first use. */
    static void load(SchematicData data) {
        schematic = data;
        palette = null;
        entities = null;
    }

    static void unload() {
        // Clearing schematic alone already makes every reader return nothing; the caches are
        // cleared so they keep no reference to the old data.
        schematic = null;
        palette = null;
        entities = null;
    }

    /** Null when nothing is loaded. */
    static SchematicData loadedSchematic() {
        return schematic;
    }

    /** 0 when nothing is loaded. */
    static int loadedHeight() {
        // The volatile is read once into a local, so an unload between the null check and the call
        // cannot cause a null dereference.
        SchematicData data = schematic;
        return data == null ? 0 : data.getHeight();
    }

    /**
     * The block state of palette entry {@code paletteIndex} after the current mirror and rotation.
     * Null for air, for entries that do not parse as a block state of this game (such as the
     * {@code archetect:unspecified} gap marker), for an index outside the palette and when nothing
     * is loaded. The printer calls this for every cell it scans, so after the first call it is an
     * array lookup.
     */
    static BlockState resolvedState(int paletteIndex) {
        ResolvedPalette resolved = currentPalette();
        // An index outside the palette returns null instead of throwing.
        if (resolved == null || paletteIndex < 0 || paletteIndex >= resolved.states().length) {
            return null;
        }
        return resolved.states()[paletteIndex];
    }

    /**
     * The loaded schematic's entities for the current mirror, rotation and level; empty when nothing
     * is loaded or there is no level. Entities whose type this game does not know are left out.
     */
    static List<GhostEntity> resolvedGhostEntities() {
        // Each volatile and setting is read once, so the key that is compared is the same key that
        // is stored, even if the placement changes during the call.
        SchematicData data = schematic;
        ClientLevel level = Minecraft.getInstance().level;
        if (data == null || level == null) {
            return List.of();
        }
        Rotation rotation = SchematicPlacement.rotation();
        Mirror mirror = SchematicPlacement.mirror();
        ResolvedEntities resolved = entities;
        // Keys are compared by identity. Loading the same schematic object again keeps the cache,
        // while an equal but separate object, or a new ClientLevel, forces a rebuild.
        if (resolved == null || resolved.data() != data || resolved.rotation() != rotation
                || resolved.mirror() != mirror || resolved.level() != level) {
            resolved = new ResolvedEntities(data, rotation, mirror, level,
                    makeGhostEntities(data, level, rotation, mirror));
            // Published only after it is fully built, so a reader never sees a half-made list.
            entities = resolved;
        }
        return resolved.ghosts();
    }

    /** Null when nothing is loaded; resolved again when the schematic, rotation or mirror changed. */
    private static ResolvedPalette currentPalette() {
        SchematicData data = schematic;
        if (data == null) {
            return null;
        }
        // Nothing tells this class about a turn or flip, so the key is compared on every call.
        Rotation rotation = SchematicPlacement.rotation();
        Mirror mirror = SchematicPlacement.mirror();
        ResolvedPalette resolved = palette;
        if (resolved == null || resolved.data() != data || resolved.rotation() != rotation
                || resolved.mirror() != mirror) {
            resolved = resolvePalette(data, rotation, mirror);
            palette = resolved;
        }
        return resolved;
    }

    /**
     * Builds two arrays parallel to the palette: states holds the turned state of each solid
     * entry, and air flags the air entries. An entry that fails to parse stays null in states and
     * false in air, so it is neither drawn nor highlighted, and resolvedState returns null for it.
     */
    private static ResolvedPalette resolvePalette(SchematicData data, Rotation rotation, Mirror mirror) {
        List<String> entries = data.getPalette();
        BlockState[] states = new BlockState[entries.size()];
        boolean[] air = new boolean[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            BlockState parsed;
            try {
                // Blocks are built in, so the game's block registry parses them in any level.
                parsed = BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK, entries.get(i), false).blockState();
            } catch (CommandSyntaxException e) {
                // Both slots keep their defaults, null and false.
                continue;
            }
            // Air, cave air and void air all stay null: the materials list counts no air, and the
            // printer must not break world blocks standing in schematic air.
            if (parsed.isAir()) {
                air[i] = true;
                continue;
            }
            // Mirror first, then rotation, the order StructureTemplate.transform moves the positions.
            states[i] = parsed.mirror(mirror).rotate(rotation);
        }
        return new ResolvedPalette(data, rotation, mirror, states, air);
    }

    /**
     * Entries without NBT, or whose NBT names no type this game can create, are skipped, so the
     * result can be shorter than the captured list. The returned list is unmodifiable.
     */
    private static List<GhostEntity> makeGhostEntities(SchematicData data, ClientLevel level,
                                                       Rotation rotation, Mirror mirror) {
        List<GhostEntity> ghosts = new ArrayList<>();
        for (CapturedEntity captured : data.getEntities()) {
            if (captured.nbt() == null) {
                continue;
            }
            // Made in the level but never added to it, so the printer's search for real entities
            // does not find the ghosts.
            Optional<Entity> entity = EntityType.create(captured.nbt(), level);
            if (entity.isEmpty()) {
                continue;
            }
            // The entity counterpart of the block transform, so entities stay with their blocks.
            Vec3 placed = StructureTemplate.transform(new Vec3(captured.x(), captured.y(), captured.z()),
                    mirror, rotation, BlockPos.ZERO);
            // The transform pivots on the origin, so the result stays relative to the anchor,
            // which is added only when drawing.
            ghosts.add(new GhostEntity(captured, entity.get(), placed.x, placed.y, placed.z,
                    placedYaw(captured.yaw(), mirror, rotation)));
        }
        return List.copyOf(ghosts);
    }

    /**
     * Turns a yaw (0 facing south, 90 west) the way the blocks turn: FRONT_BACK mirrors x, so west
     * becomes east (-yaw); LEFT_RIGHT mirrors z, so south becomes north (180 - yaw); each clockwise
     * quarter turn adds 90 (south to west).
     */
    private static float placedYaw(float yaw, Mirror mirror, Rotation rotation) {
        // Example: yaw 90 (west) under FRONT_BACK becomes -90 (east), and CLOCKWISE_90 then adds
        // 90 to give 0 (south). Under LEFT_RIGHT with COUNTERCLOCKWISE_90, a yaw of 30 gives 150 +
        // 270 = 420, which wraps to 60.
        float mirrored = switch (mirror) {
            case NONE -> yaw;
            case FRONT_BACK -> -yaw;
            case LEFT_RIGHT -> 180f - yaw;
        };
        // A counter-clockwise quarter turn is written as three clockwise ones; wrapDegrees brings
        // the sum back into the -180 to 180 range.
        float turn = switch (rotation) {
            case NONE -> 0f;
            case CLOCKWISE_90 -> 90f;
            case CLOCKWISE_180 -> 180f;
            case COUNTERCLOCKWISE_90 -> 270f;
        };
        return Mth.wrapDegrees(mirrored + turn);
    }

    /**
     * Visits the cells the ghost shows, with their world positions after {@code resolved}'s mirror
     * and rotation: all layers or only the current one, and only cells whose centre lies within the
     * render distance setting of {@code viewer}.
     */
    private static void forEachVisibleCell(ResolvedPalette resolved, Vec3 viewer, CellVisitor visitor) {
        SchematicData data = resolved.data();
        BlockPos anchor = SchematicPlacement.anchor();
        int minY = 0;
        int maxY = data.getHeight() - 1;
        int layer = SchematicPlacement.currentLayer();
        // With one layer chosen, only that layer is walked. If the layer is at or above the
        // schematic's height, maxY falls below minY and the loop visits nothing; for example,
        // height 5 and layer 7 give minY 7 and maxY 4.
        if (layer != SchematicPlacement.ALL_LAYERS) {
            // A layer above a newly loaded, lower schematic shows nothing, as the printer places
            // nothing there.
            minY = layer;
            maxY = Math.min(layer, maxY);
        }
        // Squared distances are compared with the squared range, so no square root is taken per
        // cell.
        double range = ArchetectSettings.renderDistanceBlocks();
        double rangeSq = range * range;
        for (int y = minY; y <= maxY; y++) {
            // Mirror and rotation never move a cell up or down, so a whole layer out of range is
            // skipped at once.
            double dy = anchor.getY() + y + 0.5 - viewer.y;
            if (dy * dy > rangeSq) {
                continue;
            }
            // The loops run in schematic space, and each cell is turned into world space on its
            // own, so the order in which world positions are visited changes with the rotation.
            for (int z = 0; z < data.getLength(); z++) {
                for (int x = 0; x < data.getWidth(); x++) {
                    // The turned offset pivots on the origin and can be negative for a rotated or
                    // mirrored schematic; the anchor is added afterwards.
                    BlockPos world = anchor.offset(StructureTemplate.transform(
                            new BlockPos(x, y, z), resolved.mirror(), resolved.rotation(), BlockPos.ZERO));
                    // Distance is measured to the cell's centre, hence the 0.5.
                    double dx = world.getX() + 0.5 - viewer.x;
                    double dz = world.getZ() + 0.5 - viewer.z;
                    if (dx * dx + dy * dy + dz * dz > rangeSq) {
                        continue;
                    }
                    // The palette index is looked up with the untransformed local coordinates;
                    // only the world position is turned.
                    visitor.visit(data.getPaletteIndex(x, y, z), world);
                }
            }
        }
    }

    /**
     * Submits every shown ghost cell whose world block does not already match it, then the ghost
     * entities, all through a TranslucentEntityCollector at the opacity setting.
     */
    private static void render(LevelRenderContext context) {
        // Runs every frame and reads the world block in every visible cell, so its cost grows with
        // the visible volume.
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || !SchematicPlacement.visible()) {
            return;
        }
        ResolvedPalette resolved = currentPalette();
        if (resolved == null) {
            return;
        }
        // A fresh collector each frame wraps this frame's submit collector at the current opacity.
        TranslucentEntityCollector collector =
                new TranslucentEntityCollector(context.submitNodeCollector(), ArchetectSettings.ghostOpacityPercent());
        PoseStack poseStack = context.poseStack();
        Vec3 camera = context.cameraRenderState().pos;
        // Already blended, so the collector keeps it and only applies the alpha.
        RenderType renderType = RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS);
        // Example: an offset setting of 10 gives 0.01, so the cube spans -0.01 to 1.01 within its
        // cell.
        float inflation = (float) (ArchetectSettings.zFightOffset() * Z_FIGHT_STEP);
        BlockState[] states = resolved.states();

        forEachVisibleCell(resolved, camera, (paletteIndex, world) -> {
            // An index past the resolved array is treated like air and draws nothing.
            BlockState ghost = paletteIndex < states.length ? states[paletteIndex] : null;
            if (ghost == null) {
                return;
            }
            // The printer's test, so a cell disappears exactly when the printer counts it as placed.
            if (PrinterEngine.statesMatchForPlacement(level.getBlockState(world), ghost)) {
                return;
            }
            BlockStateModel model = mc.getModelManager().getBlockStateModelSet().get(ghost);
            // A new list per block: the collector draws the parts after this callback returns.
            List<BlockStateModelPart> parts = new ArrayList<>();
            // Seeded by position, so a block with weighted variants keeps its variant every frame.
            model.collectParts(RandomSource.create(world.hashCode()), parts);

            // Each cell pushes and pops its own pose, so translations never build up from one cell
            // to the next.
            poseStack.pushPose();
            // The pose is relative to the camera. The inflation grows the cube about its centre.
            poseStack.translate(world.getX() - camera.x - inflation, world.getY() - camera.y - inflation,
                    world.getZ() - camera.z - inflation);
            if (inflation > 0f) {
                // Shifting by -inflation and then scaling by 1 + 2 × inflation maps 0..1 onto
                // -inflation..1 + inflation. At 0.01 the far corner lands at -0.01 + 1.02 = 1.01.
                float scale = 1f + 2f * inflation;
                poseStack.scale(scale, scale, scale);
            }
            // Chooses between the model's own quads and the textured fallback cube.
            if (BlockRenderAudit.hasGeometry(parts)) {
                collector.submitBlockModel(poseStack, renderType, parts, NO_TINTS, FULL_BRIGHT, NO_OVERLAY, 0);
            } else {
                // Blocks drawn by block-entity renderers (chests, beds) have no quads to show.
                TextureAtlasSprite sprite = model.particleMaterial().sprite();
                // The sprite is read now and captured by the lambda, because the collector runs
                // the geometry later.
                collector.submitCustomGeometry(poseStack, renderType, (pose, consumer) -> fallbackCube(pose, consumer, sprite));
            }
            poseStack.popPose();
        });

        renderEntities(mc, context, collector, camera);
    }

    /** A unit cube placed by {@code pose}, each face the whole sprite, lit like the other ghost blocks. */
    private static void fallbackCube(PoseStack.Pose pose, VertexConsumer consumer, TextureAtlasSprite sprite) {
        // Corner by corner, the UVs are U0/V0, U0/V1, U1/V1 and U1/V0, in the same order as the
        // corners in each CUBE_FACES row.
        float[] us = {sprite.getU0(), sprite.getU0(), sprite.getU1(), sprite.getU1()};
        float[] vs = {sprite.getV0(), sprite.getV1(), sprite.getV1(), sprite.getV0()};
        // Each row holds 15 ints: three for the normal, then three per corner starting at index 3,
        // so corner c begins at 3 + 3c.
        for (int[] face : CUBE_FACES) {
            // The normal is turned by the pose without its translation and then renormalised,
            // since the z-fight scale would otherwise change its length.
            Vector3f normal = pose.pose().transformDirection(face[0], face[1], face[2], new Vector3f()).normalize();
            for (int corner = 0; corner < 4; corner++) {
                Vector3f at = pose.pose().transformPosition(
                        face[3 + 3 * corner], face[4 + 3 * corner], face[5 + 3 * corner], new Vector3f());
                // -1 is opaque white, so the sprite's colours are not tinted. Light and overlay
                // are split into their low and high 16 bits; FULL_BRIGHT gives 240 and 240.
                consumer.addVertex(at.x, at.y, at.z)
                        .setColor(-1)
                        .setUv(us[corner], vs[corner])
                        .setUv1(NO_OVERLAY & 0xFFFF, NO_OVERLAY >>> 16)
                        .setUv2(FULL_BRIGHT & 0xFFFF, FULL_BRIGHT >>> 16)
                        .setNormal(normal.x, normal.y, normal.z);
            }
        }
    }

    /**
     * Submits the ghost entities on the shown layers within the render distance. Each is drawn from
     * its own captured state and turned by the pose to its placed yaw, so the shared entity is never
     * rotated itself.
     */
    private static void renderEntities(Minecraft mc, LevelRenderContext context,
                                       TranslucentEntityCollector collector, Vec3 camera) {
        // Reuses the cached entities unless the key changed, so after the first frame this is a
        // lookup.
        List<GhostEntity> ghosts = resolvedGhostEntities();
        if (ghosts.isEmpty()) {
            return;
        }
        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        PoseStack poseStack = context.poseStack();
        BlockPos anchor = SchematicPlacement.anchor();
        int layer = SchematicPlacement.currentLayer();
        double range = ArchetectSettings.renderDistanceBlocks();
        for (GhostEntity ghost : ghosts) {
            // An entity belongs to the layer of the cell its position is in; y never changes under
            // mirror and rotation.
            if (layer != SchematicPlacement.ALL_LAYERS && Mth.floor(ghost.relY()) != layer) {
                continue;
            }
            // Unlike blocks, the distance is taken to the entity's own position rather than to a
            // cell centre, using the same camera-relative offsets the pose is translated by.
            double x = anchor.getX() + ghost.relX() - camera.x;
            double y = anchor.getY() + ghost.relY() - camera.y;
            double z = anchor.getZ() + ghost.relZ() - camera.z;
            if (x * x + y * y + z * z > range * range) {
                continue;
            }
            EntityRenderState state = dispatcher.extractEntity(ghost.entity(), PARTIAL_TICK);
            poseStack.pushPose();
            poseStack.translate(x, y, z);
            // Renderers turn a model by 180 - yaw about y, so turning the pose by captured - placed
            // makes the captured model face the placed yaw.
            poseStack.mulPose(new Quaternionf().rotationY(
                    (float) Math.toRadians(ghost.entity().getYRot() - ghost.yaw())));
            // The position offsets are zero because the pose already carries the position.
            dispatcher.submit(state, context.cameraRenderState(), 0, 0, 0, poseStack, collector);
            poseStack.popPose();
        }
    }

    /**
     * With the highlight air setting on, boxes each shown cell that is air in the schematic but holds
     * a block in the world, i.e. a block the finished build would not have.
     */
    private static void highlightAir(Minecraft mc) {
        // Runs once per client tick, not once per frame, and adds boxes only to the collection
        // opened below.
        ClientLevel level = mc.level;
        if (!ArchetectSettings.highlightAir() || level == null || mc.player == null || !SchematicPlacement.visible()) {
            return;
        }
        // Like the selection outline, gizmos are only collected while the tick rate runs normally.
        if (!level.tickRateManager().runsNormally()) {
            return;
        }
        ResolvedPalette resolved = currentPalette();
        if (resolved == null) {
            return;
        }
        boolean[] air = resolved.air();
        double inflation = ArchetectSettings.zFightOffset() * Z_FIGHT_STEP;
        // Closing the temporary collection when the walk ends hands every cuboid added inside it
        // to this tick's gizmos.
        try (Gizmos.TemporaryCollection ignored = mc.collectPerTickGizmos()) {
            // The tick has no camera; the player's eyes are where the camera usually is.
            forEachVisibleCell(resolved, mc.player.getEyePosition(), (paletteIndex, world) -> {
                // Only entries that parsed as air are flagged, so an unparsed entry is never
                // highlighted. Because the world test uses isAir, cave air in the world counts as
                // empty.
                if (paletteIndex < air.length && air[paletteIndex] && !level.getBlockState(world).isAir()) {
                    // The box grows by the same inflation as the ghost blocks, so its faces sit
                    // just outside the world block's faces.
                    Gizmos.cuboid(new AABB(
                            world.getX() - inflation, world.getY() - inflation, world.getZ() - inflation,
                            world.getX() + 1 + inflation, world.getY() + 1 + inflation, world.getZ() + 1 + inflation
                    ), AIR_HIGHLIGHT_STYLE);
                }
            });
        }
    }
}
