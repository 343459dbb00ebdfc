// Stand-in for Fabric API's LevelRenderContext (Fabric is not available here): what a level-render
// listener submits to, the pose stack (relative to the camera) and the camera.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;

public record LevelRenderContext(SubmitNodeCollector submitNodeCollector, PoseStack poseStack,
                                 CameraRenderState cameraRenderState) {
}
