// Stand-in for Minecraft's RenderType (the game is not available here): a named render setup. It
// implements the mod's accessor itself, standing for the game after Mixin ran.
package net.minecraft.client.renderer.rendertype;

import com.oblatro.archetect.client.mixin.RenderTypeInvoker;

public class RenderType implements RenderTypeInvoker {
    private final String name;
    private final RenderSetup state;

    private RenderType(String name, RenderSetup state) {
        this.name = name;
        this.state = state;
    }

    static RenderType create(String name, RenderSetup state) {
        return new RenderType(name, state);
    }

    /** Whether its pipeline blends with what is behind it (translucent). */
    public boolean hasBlending() {
        return state.pipeline.blending();
    }

    @Override
    public RenderSetup archetect$getState() {
        return state;
    }

    @Override
    public String toString() {
        return name;
    }
}
