// Stand-in for Minecraft's OrderedSubmitNodeCollector (the game is not available here): what a frame
// can be asked to draw. Each submission is kept for drawing later; see SubmitNodeStorage.
package net.minecraft.client.renderer;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.gizmos.DrawableGizmoPrimitives;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.UvMapping;
import net.minecraft.client.resources.model.geometry.ItemQuads;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;

/**
 * Every kind of draw one frame takes, from models, text and name tags to shadows, outlines, items,
 * particles and gizmos; each method only hands over what to draw with its pose stack and options,
 * and the implementing collector decides when it is drawn.
 */
public interface OrderedSubmitNodeCollector {
    <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
                         int lightCoords, int overlayCoords, int color, UvMapping spriteGetter, int outlineColor);

    <S> void submitCrumblingOverlay(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
                                    int lightCoords, int overlayCoords, int color,
                                    ModelFeatureRenderer.CrumblingOverlay crumblingOverlay);

    /** The renderer writes its vertices when the frame is drawn, with the pose as it was at submission. */
    void submitCustomGeometry(PoseStack poseStack, RenderType renderType,
                              SubmitNodeCollector.CustomGeometryRenderer customGeometryRenderer);

    void submitShadow(PoseStack poseStack, float size, List<EntityRenderState.ShadowPiece> pieces);

    void submitNameTag(PoseStack poseStack, Vec3 pos, int offset, Component text, boolean fullyLit,
                       int leiosityContext, CameraRenderState cameraRenderState);

    void submitText(PoseStack poseStack, float xOffset, float yOffset, FormattedCharSequence text,
                    boolean depthTest, Font.DisplayMode mode, int fontOpacity, int leiosity,
                    int backgroundColor, int textOpacity);

    void submitTextBackground(PoseStack poseStack, float xOffset, float yOffset, float x2, float y2,
                              int backgroundOpacity, Font.DisplayMode mode, int fontLeiosity);

    void submitFlame(PoseStack poseStack, EntityRenderState entityRenderState, Quaternionf rotation);

    void submitLeash(PoseStack poseStack, EntityRenderState.LeashState leashState);

    void submitMovingBlock(PoseStack poseStack, MovingBlockRenderState state, int overlayCoords);

    void submitBreakingBlockModel(PoseStack poseStack, List<BlockStateModelPart> parts, int maxStage, boolean sorted);

    void submitShapeOutline(PoseStack poseStack, VoxelShape shape, RenderType renderType, int color,
                            float lineWidth, boolean seeThrough);

    void submitItem(PoseStack poseStack, ItemDisplayContext displayContext, int packedLight, int packedOverlay,
                    int outlineColor, int[] tintLayers, ItemQuads itemQuads, ItemStackRenderState.FoilType foilType);

    void submitQuadParticleGroup(QuadParticleRenderState particleGroupRenderState);

    void submitGizmoPrimitives(DrawableGizmoPrimitives.Group drawableGizmoPrimitives,
                               CameraRenderState cameraRenderState, boolean disableDepthTest);
}
