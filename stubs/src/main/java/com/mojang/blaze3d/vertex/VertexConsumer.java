// Stand-in for Blaze3D's VertexConsumer (not available here): the vertex setters a wrapping consumer
// implements, and whole baked quads. Nothing is drawn, so a quad is handed on whole rather than
// written out as four vertices.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.resources.model.geometry.BakedQuad;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setColor(int argb);

    VertexConsumer setUv(float u, float v);

    /** The overlay coordinates. */
    VertexConsumer setUv1(int u, int v);

    /** The light coordinates. */
    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    VertexConsumer setLineWidth(float width);

    void putBakedQuad(PoseStack.Pose pose, BakedQuad quad, QuadInstance instance);
}
