/*
 * Wraps another SubmitNodeCollector and makes entity geometry draw see-through at a fixed opacity.
 * Model, custom-geometry and block-model submissions get a blended variant of their render type
 * and a colour whose alpha byte comes from the opacity; all other submissions are forwarded to the
 * delegate unchanged. Blended variants are built once per original render type and kept in a
 * static cache shared by every instance. They are built from the original's primary texture, which
 * is read through the mixin accessors, on the ghost highlight pipeline.
 */
package com.oblatro.archetect.client;

import com.oblatro.archetect.client.mixin.RenderSetupAccessor;
import com.oblatro.archetect.client.mixin.RenderTypeInvoker;
import com.oblatro.archetect.client.mixin.TextureBindingAccessor;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.gizmos.DrawableGizmoPrimitives;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.UvMapping;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.ItemQuads;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;

final class TranslucentEntityCollector implements SubmitNodeCollector {
    /**
     * Maps each original render type to the type to draw with. An original that already blends, or
     * has no texture, maps to itself, so later lookups skip the rebuild too. Nothing in this class
     * removes entries.
     */
    private static final Map<RenderType, RenderType> TRANSLUCENT_VARIANT_CACHE = new HashMap<>();

    private final SubmitNodeCollector delegate;
    /**
     * Opacity scaled to a 0–255 alpha byte for percentages 0–100, e.g. 50% gives round(127.5) =
     * 128 and 100% gives 255.
     */
    private final int alpha;

    TranslucentEntityCollector(SubmitNodeCollector delegate, int opacityPercent) {
        this.delegate = delegate;
        this.alpha = Math.round(opacityPercent / 100f * 255f);
    }

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack,
                                RenderType renderType, int lightCoords, int overlayCoords, int color,
                                UvMapping spriteGetter, int outlineColor) {
        RenderType swapped = translucentVariant(renderType);
        // Keeps the caller's RGB bits and replaces only the top byte with the alpha, e.g. color
        // 0xFFFFFFFF with alpha 128 becomes 0x80FFFFFF.
        int tintedColor = (color & 0x00FFFFFF) | (alpha << 24);
        delegate.submitModel(model, state, poseStack, swapped, lightCoords, overlayCoords, tintedColor, spriteGetter, outlineColor);
    }

    @Override
    public <S> void submitCrumblingOverlay(Model<? super S> model, S state, PoseStack poseStack,
                                RenderType renderType, int lightCoords, int overlayCoords,
                                int color, ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
        // Crumbling overlays keep their original render type and colour; they are not made
        // translucent.
        delegate.submitCrumblingOverlay(model, state, poseStack, renderType, lightCoords, overlayCoords, color, crumblingOverlay);
    }

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType,
                                     SubmitNodeCollector.CustomGeometryRenderer customGeometryRenderer) {
        RenderType swapped = translucentVariant(renderType);
        // The caller's renderer never sees the delegate's consumer directly: every vertex it
        // writes goes through an AlphaTintingVertexConsumer built with this collector's alpha.
        delegate.submitCustomGeometry(poseStack, swapped, (pose, inner) -> {
            customGeometryRenderer.render(pose, new AlphaTintingVertexConsumer(inner, alpha));
        });
    }

    @Override
    public void submitShadow(PoseStack poseStack, float size, List<EntityRenderState.ShadowPiece> pieces) {
        delegate.submitShadow(poseStack, size, pieces);
    }

    @Override
    public void submitNameTag(PoseStack poseStack, Vec3 pos, int offset, Component text,
                              boolean fullyLit, int leiosityContext, CameraRenderState cameraRenderState) {
        delegate.submitNameTag(poseStack, pos, offset, text, fullyLit, leiosityContext, cameraRenderState);
    }

    @Override
    public void submitText(PoseStack poseStack, float xOffset, float yOffset, FormattedCharSequence text,
                           boolean depthTest, Font.DisplayMode mode, int fontOpacity, int leiosity,
                           int backgroundColor, int textOpacity) {
        delegate.submitText(poseStack, xOffset, yOffset, text, depthTest, mode, fontOpacity, leiosity, backgroundColor, textOpacity);
    }

    @Override
    public void submitTextBackground(PoseStack poseStack, float xOffset, float yOffset, float x2, float y2,
                                     int backgroundOpacity, Font.DisplayMode mode, int fontLeiosity) {
        delegate.submitTextBackground(poseStack, xOffset, yOffset, x2, y2, backgroundOpacity, mode, fontLeiosity);
    }

    @Override
    public void submitFlame(PoseStack poseStack, EntityRenderState entityRenderState, Quaternionf rotation) {
        delegate.submitFlame(poseStack, entityRenderState, rotation);
    }

    @Override
    public void submitLeash(PoseStack poseStack, EntityRenderState.LeashState leashState) {
        delegate.submitLeash(poseStack, leashState);
    }

    @Override
    public void submitMovingBlock(PoseStack poseStack, MovingBlockRenderState state, int overlayCoords) {
        delegate.submitMovingBlock(poseStack, state, overlayCoords);
    }

    // Emits the block model's quads through submitCustomGeometry so they get the translucent
    // render type and the alpha tint like every other geometry.
    public void submitBlockModel(PoseStack poseStack, RenderType renderType, List<BlockStateModelPart> parts,
                                 int[] tints, int lightCoords, int overlayCoords, int outlineColor) {
        // One QuadInstance is shared by every quad of every part. Its colour -1 (all bits set,
        // 0xFFFFFFFF) leaves quad colours untinted here, so alpha comes only from the wrapping
        // consumer.
        QuadInstance quadInstance = new QuadInstance();
        quadInstance.setLightCoords(lightCoords);
        quadInstance.setColor(-1);
        quadInstance.setOverlayCoords(overlayCoords);
        // Calls this collector's own submitCustomGeometry, not the delegate's, so block quads get
        // the same swapped render type and alpha wrapping as other geometry.
        submitCustomGeometry(poseStack, renderType, (pose, consumer) -> {
            for (BlockStateModelPart part : parts) {
                // Each part's quads are gathered per face direction first, then the ones with no
                // face direction via getQuads(null) below, so every quad of the part is emitted
                // once.
                for (net.minecraft.core.Direction value : net.minecraft.core.Direction.values()) {
                    for (BakedQuad quad : part.getQuads(value)) {
                        consumer.putBakedQuad(pose, quad, quadInstance);
                    }
                }
                for (BakedQuad unassignedQuad : part.getQuads(null)) {
                    consumer.putBakedQuad(pose, unassignedQuad, quadInstance);
                }
            }
        });
    }

    @Override
    public void submitBreakingBlockModel(PoseStack poseStack, List<BlockStateModelPart> parts,
                                         int maxStage, boolean sorted) {
        delegate.submitBreakingBlockModel(poseStack, parts, maxStage, sorted);
    }

    @Override
    public void submitShapeOutline(PoseStack poseStack, VoxelShape shape, RenderType renderType,
                                   int color, float lineWidth, boolean seeThrough) {
        delegate.submitShapeOutline(poseStack, shape, renderType, color, lineWidth, seeThrough);
    }

    @Override
    public void submitItem(PoseStack poseStack, ItemDisplayContext displayContext, int packedLight,
                           int packedOverlay, int outlineColor, int[] tintLayers,
                           ItemQuads itemQuads, ItemStackRenderState.FoilType foilType) {
        delegate.submitItem(poseStack, displayContext, packedLight, packedOverlay, outlineColor, tintLayers, itemQuads, foilType);
    }

    @Override
    public void submitQuadParticleGroup(QuadParticleRenderState particleGroupRenderState) {
        delegate.submitQuadParticleGroup(particleGroupRenderState);
    }

    @Override
    public void submitGizmoPrimitives(DrawableGizmoPrimitives.Group drawableGizmoPrimitives,
                                      CameraRenderState cameraRenderState,
                                      boolean disableDepthTest) {
        delegate.submitGizmoPrimitives(drawableGizmoPrimitives, cameraRenderState, disableDepthTest);
    }

    @Override
    public OrderedSubmitNodeCollector order(int order) {
        // The returned collector is the delegate's own, so anything submitted through it is drawn
        // without the translucent swap.
        return delegate.order(order);
    }

    /**
     * An original that already has blending is returned as is. Otherwise it is rebuilt on the
     * ghost highlight pipeline with its primary texture in Sampler0, plus lightmap, overlay,
     * crumbling, upload sorting and outline support. If no texture can be found, the original is
     * kept.
     */
    private static RenderType translucentVariant(RenderType original) {
        RenderType cached = TRANSLUCENT_VARIANT_CACHE.get(original);
        if (cached != null) {
            return cached;
        }
        RenderType result = original;
        if (!original.hasBlending()) {
            Identifier texture = primaryTexture(original);
            if (texture != null) {
                RenderSetup state = RenderSetup.builder(SchematicGhostRenderer.GHOST_HIGHLIGHT_PIPELINE)
                        .withTexture("Sampler0", texture)
                        .useLightmap()
                        .useOverlay()
                        .affectsCrumbling()
                        .sortOnUpload()
                        .setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE)
                        .createRenderSetup();
                // The name embeds the texture identifier, so originals sharing a texture produce
                // separately created types with the same name.
                result = RenderTypeInvoker.archetect$create("archetect_ghost_entity_" + texture, state);
            }
        }
        TRANSLUCENT_VARIANT_CACHE.put(original, result);
        return result;
    }

    /**
     * Reads the render type's setup and its texture bindings through the mixin accessors. It
     * prefers the "Sampler0" binding, otherwise takes whichever binding the map iterates first,
     * and returns null when the setup binds no textures.
     */
    static Identifier primaryTexture(RenderType renderType) {
        RenderSetup state = ((RenderTypeInvoker) renderType).archetect$getState();
        Map<String, ?> textures = ((RenderSetupAccessor) state).archetect$getTextures();
        Object binding = textures.get("Sampler0");
        if (binding == null && !textures.isEmpty()) {
            binding = textures.values().iterator().next();
        }
        return binding == null ? null : ((TextureBindingAccessor) binding).archetect$location();
    }
}
