// Stand-in for Minecraft's EntityRenderDispatcher (the game is not available here): takes an entity's
// render state and submits it as one model, turned to the entity's yaw, drawn with its texture.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    /** Block and sky light at full strength, packed as the lightmap reads them. */
    private static final int FULL_BRIGHT = 0xF000F0;
    /** The overlay coordinates of "no hurt flash, no white flash". */
    private static final int NO_OVERLAY = 0xA0000;

    private final Model<EntityRenderState> model = new Model<>();

    /**
     * Unlike the game, whose renderers fill the state with values interpolated by partialTick,
     * this copies only the type and current yaw and ignores partialTick.
     */
    public <E extends Entity> EntityRenderState extractEntity(E entity, float partialTick) {
        EntityRenderState state = new EntityRenderState();
        state.entityType = entity.getType();
        state.yRot = entity.getYRot();
        return state;
    }

    /**
     * Submits the entity at {@code (x, y, z)} relative to the pose. The model faces the entity's yaw
     * the way the game's renderers turn it, by 180 - yaw degrees about the y axis. The stand-in's
     * render types already blend, so a translucent collector keeps them.
     */
    public <S extends EntityRenderState> void submit(S renderState, CameraRenderState cameraRenderState,
                                                     double x, double y, double z,
                                                     PoseStack poseStack, SubmitNodeCollector nodeCollector) {
        // cameraRenderState is unused. One shared model with full light and no overlay stands in
        // for the entity's own renderer.
        Identifier id = renderState.entityType.id();
        Identifier texture = Identifier.fromNamespaceAndPath(id.getNamespace(), "textures/entity/" + id.getPath() + ".png");
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        poseStack.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180.0 - renderState.yRot)));
        nodeCollector.submitModel(model, renderState, poseStack, RenderTypes.entityTranslucent(texture),
                FULL_BRIGHT, NO_OVERLAY, -1, null, 0);
        poseStack.popPose();
    }
}
