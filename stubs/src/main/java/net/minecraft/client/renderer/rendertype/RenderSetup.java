// Stand-in for Minecraft's RenderSetup (the game is not available here): the pipeline and textures of a
// render type. It implements the mod's accessors itself, standing for the game after Mixin ran.
package net.minecraft.client.renderer.rendertype;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.oblatro.archetect.client.mixin.RenderSetupAccessor;
import com.oblatro.archetect.client.mixin.TextureBindingAccessor;

import net.minecraft.resources.Identifier;

public class RenderSetup implements RenderSetupAccessor {
    final RenderPipeline pipeline;
    private final Map<String, TextureBinding> textures;

    private RenderSetup(RenderPipeline pipeline, Map<String, TextureBinding> textures) {
        this.pipeline = pipeline;
        this.textures = textures;
    }

    public static Builder builder(RenderPipeline pipeline) {
        return new Builder(pipeline);
    }

    @Override
    public Map<String, ?> archetect$getTextures() {
        return textures;
    }

    /** A texture bound to a sampler. */
    record TextureBinding(Identifier location) implements TextureBindingAccessor {
        @Override
        public Identifier archetect$location() {
            return location;
        }
    }

    public enum OutlineProperty {
        NONE, IS_OUTLINE, AFFECTS_OUTLINE
    }

    /**
     * Keeps the pipeline and the textures by sampler name. Nothing is drawn here, so lightmap,
     * overlay, crumbling, sorting and outline only hand the builder back.
     */
    public static final class Builder {
        private final RenderPipeline pipeline;
        private final Map<String, TextureBinding> textures = new LinkedHashMap<>();

        private Builder(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public Builder withTexture(String sampler, Identifier texture) {
            textures.put(sampler, new TextureBinding(texture));
            return this;
        }

        public Builder useLightmap() {
            return this;
        }

        public Builder useOverlay() {
            return this;
        }

        public Builder affectsCrumbling() {
            return this;
        }

        public Builder sortOnUpload() {
            return this;
        }

        public Builder setOutline(OutlineProperty property) {
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(pipeline, new LinkedHashMap<>(textures));
        }
    }
}
