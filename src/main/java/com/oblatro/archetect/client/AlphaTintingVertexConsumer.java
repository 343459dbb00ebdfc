/*
 * Wraps another VertexConsumer so that every colour reaching it, whether set per vertex or carried
 * by a baked quad, arrives with its alpha byte replaced by one fixed value while red, green and
 * blue pass through as given. Every other call is forwarded unchanged. Each builder method returns
 * this wrapper rather than the delegate's result, so a chain of calls keeps going through the
 * override. The only state that changes is the reused tinted instance, which each putBakedQuad
 * call overwrites.
 */
package com.oblatro.archetect.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.resources.model.geometry.BakedQuad;

/**
 * Forwards everything to another VertexConsumer, but with every colour's alpha replaced by one fixed
 * value, so whatever a renderer writes through it comes out at that opacity.
 */
final class AlphaTintingVertexConsumer implements VertexConsumer {
    private final VertexConsumer delegate;
    /** 0-255, already shifted into the alpha byte. */
    private final int alphaBits;
    /**
     * Reused for every quad: the delegate takes a quad's values while putBakedQuad runs and keeps
     * no reference, and the caller's own instance stays untouched.
     */
    private final QuadInstance tinted = new QuadInstance();

    AlphaTintingVertexConsumer(VertexConsumer delegate, int alpha) {
        this.delegate = delegate;
        // Masking to the low byte first keeps an out-of-range value from spilling into other bits.
        // 300 becomes 44, giving 0x2C000000, while 128 gives 0x80000000, a negative int.
        this.alphaBits = (alpha & 0xFF) << 24;
    }

    /**
     * Replaces the alpha byte rather than scaling it, like TranslucentEntityCollector.submitModel:
     * 0xFFFF8040 at alpha 128 becomes 0x80FF8040.
     */
    private int withAlpha(int argb) {
        return (argb & 0x00FFFFFF) | alphaBits;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        delegate.addVertex(x, y, z);
        // Returning this wrapper, not the delegate, makes the next chained setColor go through the
        // override too.
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        // The caller's alpha is ignored. The unsigned shift brings the fixed value back to 0-255,
        // where a signed shift would turn 0x80000000 into -128.
        delegate.setColor(red, green, blue, alphaBits >>> 24);
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) {
        delegate.setColor(withAlpha(argb));
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        delegate.setUv(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        delegate.setUv1(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        delegate.setUv2(u, v);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        delegate.setNormal(x, y, z);
        return this;
    }

    @Override
    public VertexConsumer setLineWidth(float width) {
        delegate.setLineWidth(width);
        return this;
    }

    /**
     * A whole quad takes its colour from the instance, which multiplies the quad's own vertex
     * colours. Handing the delegate a copy with the alpha replaced keeps the delegate's own quad
     * path (which need not go through setColor above) while the quad still ends up at the fixed
     * opacity.
     */
    @Override
    public void putBakedQuad(PoseStack.Pose pose, BakedQuad quad, QuadInstance instance) {
        // Only colour, light and overlay are copied. All three are set on every call, so none of
        // them carries over from the previous quad.
        tinted.setColor(withAlpha(instance.getColor()));
        tinted.setLightCoords(instance.getLightCoords());
        tinted.setOverlayCoords(instance.getOverlayCoords());
        delegate.putBakedQuad(pose, quad, tinted);
    }
}
