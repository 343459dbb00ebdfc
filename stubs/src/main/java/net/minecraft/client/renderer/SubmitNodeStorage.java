// Stand-in for Minecraft's SubmitNodeStorage (the game is not available here): the collector a frame is
// submitted to. Nothing is drawn; each submission becomes a line saying what would be, with world
// positions taken from the pose and the camera position.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;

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
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.UvMapping;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.ItemQuads;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class SubmitNodeStorage implements SubmitNodeCollector {
    private final Vec3 cameraPos;
    private final List<String> lines = new ArrayList<>();

    /** Poses are relative to the camera at {@code cameraPos}, as in the game's level rendering. */
    public SubmitNodeStorage(Vec3 cameraPos) {
        this.cameraPos = cameraPos;
    }

    /**
     * What was submitted, in order: {@code block x y z <state> alpha a} for each block model quad
     * group, {@code fallback cube x y z <sprite> alpha a} for geometry written vertex by vertex,
     * {@code entity <type> x y z yaw r alpha a} for each model of an entity, and the kind of any
     * other submission.
     */
    public List<String> lines() {
        return lines;
    }

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
                                int lightCoords, int overlayCoords, int color, UvMapping spriteGetter, int outlineColor) {
        // Unlike the game, which keeps the model to draw later, this ignores the model, render
        // type, light, overlay, sprite getter and outline, and records only position, yaw and
        // alpha; color -1 gives alpha 255.
        Matrix4f pose = poseStack.last().pose();
        Vector3f at = pose.getTranslation(new Vector3f());
        String what = state instanceof EntityRenderState entity ? "entity " + entity.entityType : "model " + state;
        // The models face along the pose's turn about the y axis, which is 180 - yaw degrees.
        float turn = (float) Math.toDegrees(Math.atan2(pose.m20(), pose.m00()));
        lines.add(String.format(Locale.ROOT, "%s %.2f %.2f %.2f yaw %.1f alpha %d", what,
                at.x + cameraPos.x, at.y + cameraPos.y, at.z + cameraPos.z, Mth.wrapDegrees(180f - turn), color >>> 24));
    }

    @Override
    public <S> void submitCrumblingOverlay(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
                                           int lightCoords, int overlayCoords, int color,
                                           ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
        // This and the submissions below ignore their arguments, apart from a name tag's text, and
        // record only their kind.
        lines.add("crumbling overlay");
    }

    /** Runs the renderer at once, with the pose as it is now, and keeps one line per block drawn. */
    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer customGeometryRenderer) {
        Set<String> drawn = new LinkedHashSet<>();
        QuadRecorder recorder = new QuadRecorder(drawn);
        // renderType is ignored, so all geometry goes into one recorder, where the game would use
        // the buffer of that render type.
        customGeometryRenderer.render(poseStack.last().copy(), recorder);
        lines.addAll(drawn);
        // Any number of cubes written vertex by vertex in one call collapse into this single line
        // at their lowest corner.
        if (recorder.vertices > 0) {
            lines.add("fallback cube " + Math.round(recorder.min.x + cameraPos.x) + " " + Math.round(recorder.min.y + cameraPos.y)
                    + " " + Math.round(recorder.min.z + cameraPos.z) + " " + TextureAtlasSprite.nameAt(recorder.minU)
                    + " alpha " + recorder.alpha);
        }
    }

    @Override
    public void submitShadow(PoseStack poseStack, float size, List<EntityRenderState.ShadowPiece> pieces) {
        lines.add("shadow");
    }

    @Override
    public void submitNameTag(PoseStack poseStack, Vec3 pos, int offset, Component text, boolean fullyLit,
                              int leiosityContext, CameraRenderState cameraRenderState) {
        lines.add("name tag " + text.getString());
    }

    @Override
    public void submitText(PoseStack poseStack, float xOffset, float yOffset, FormattedCharSequence text,
                           boolean depthTest, Font.DisplayMode mode, int fontOpacity, int leiosity,
                           int backgroundColor, int textOpacity) {
        lines.add("text");
    }

    @Override
    public void submitTextBackground(PoseStack poseStack, float xOffset, float yOffset, float x2, float y2,
                                     int backgroundOpacity, Font.DisplayMode mode, int fontLeiosity) {
        lines.add("text background");
    }

    @Override
    public void submitFlame(PoseStack poseStack, EntityRenderState entityRenderState, Quaternionf rotation) {
        lines.add("flame");
    }

    @Override
    public void submitLeash(PoseStack poseStack, EntityRenderState.LeashState leashState) {
        lines.add("leash");
    }

    @Override
    public void submitMovingBlock(PoseStack poseStack, MovingBlockRenderState state, int overlayCoords) {
        lines.add("moving block");
    }

    @Override
    public void submitBreakingBlockModel(PoseStack poseStack, List<BlockStateModelPart> parts, int maxStage, boolean sorted) {
        lines.add("breaking block");
    }

    @Override
    public void submitShapeOutline(PoseStack poseStack, VoxelShape shape, RenderType renderType, int color,
                                   float lineWidth, boolean seeThrough) {
        lines.add("shape outline");
    }

    @Override
    public void submitItem(PoseStack poseStack, ItemDisplayContext displayContext, int packedLight, int packedOverlay,
                           int outlineColor, int[] tintLayers, ItemQuads itemQuads, ItemStackRenderState.FoilType foilType) {
        lines.add("item");
    }

    @Override
    public void submitQuadParticleGroup(QuadParticleRenderState particleGroupRenderState) {
        lines.add("particles");
    }

    @Override
    public void submitGizmoPrimitives(DrawableGizmoPrimitives.Group drawableGizmoPrimitives,
                                      CameraRenderState cameraRenderState, boolean disableDepthTest) {
        lines.add("gizmo primitives");
    }

    /** Ordered groups are drawn after the default one in the game; here they keep submission order. */
    @Override
    public OrderedSubmitNodeCollector order(int order) {
        return this;
    }

    /**
     * Takes the baked quads custom geometry writes. A quad's model is a unit cube placed by the pose,
     * so the pose's translation plus the camera position is the block's corner; rounding absorbs a
     * slight inflation of the cube. Of vertices written one by one it keeps the lowest corner and
     * texture u, and the alpha.
     */
    private final class QuadRecorder implements VertexConsumer {
        private final Set<String> drawn;
        private int vertices;
        private final Vector3f min = new Vector3f(Float.MAX_VALUE);
        private float minU = Float.MAX_VALUE;
        private int alpha;

        QuadRecorder(Set<String> drawn) {
            this.drawn = drawn;
        }

        @Override
        public void putBakedQuad(PoseStack.Pose pose, BakedQuad quad, QuadInstance instance) {
            Vector3f at = pose.pose().getTranslation(new Vector3f());
            drawn.add("block " + Math.round(at.x + cameraPos.x) + " " + Math.round(at.y + cameraPos.y) + " "
                    + Math.round(at.z + cameraPos.z) + " " + quad.state() + " alpha " + (instance.getColor() >>> 24));
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            vertices++;
            min.min(new Vector3f(x, y, z));
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            // Only the alpha is kept, and the last color set wins for the whole call.
            this.alpha = alpha;
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) {
            alpha = argb >>> 24;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            minU = Math.min(minU, u);
            return this;
        }

        /**
         * Overlay, light, normal and line width are dropped here; the game writes them into the
         * vertex.
         */
        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            return this;
        }
    }
}
