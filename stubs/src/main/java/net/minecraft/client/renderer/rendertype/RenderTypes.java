// Stand-in for Minecraft's RenderTypes (the game is not available here): the render types named, one
// per texture, made once as in the game.
package net.minecraft.client.renderer.rendertype;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final Map<Identifier, RenderType> ENTITY_TRANSLUCENT = new HashMap<>();

    private RenderTypes() {}

    /** Textured entity geometry, blended. */
    public static RenderType entityTranslucent(Identifier texture) {
        return ENTITY_TRANSLUCENT.computeIfAbsent(texture, id -> RenderType.create("entity_translucent",
                RenderSetup.builder(RenderPipelines.ENTITY_TRANSLUCENT)
                        .withTexture("Sampler0", id)
                        .useLightmap()
                        .useOverlay()
                        .affectsCrumbling()
                        .sortOnUpload()
                        .setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE)
                        .createRenderSetup()));
    }
}
