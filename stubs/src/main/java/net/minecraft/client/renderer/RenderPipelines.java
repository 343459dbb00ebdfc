// Stand-in for Minecraft's RenderPipelines (the game is not available here): the pipelines named.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

public final class RenderPipelines {
    public static final RenderPipeline GUI_TEXTURED = new RenderPipeline(Identifier.withDefaultNamespace("pipeline/gui_textured"), true);
    /** Textured entity geometry with overlay and lightmap, blended. */
    public static final RenderPipeline ENTITY_TRANSLUCENT = new RenderPipeline(Identifier.withDefaultNamespace("pipeline/entity_translucent"), true);

    private RenderPipelines() {}
}
