// Stand-in for Blaze3D's RenderPipeline (not available here): a named pipeline, nothing is drawn.
package com.mojang.blaze3d.pipeline;

import net.minecraft.resources.Identifier;

public record RenderPipeline(Identifier location, boolean blending) {
    @Override
    public String toString() {
        return location.toString();
    }
}
