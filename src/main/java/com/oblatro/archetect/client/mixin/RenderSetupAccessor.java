/*
 * Mixin accessor that exposes RenderSetup's private textures map by casting a RenderSetup to this
 * interface.
 */
package com.oblatro.archetect.client.mixin;

import java.util.Map;

import net.minecraft.client.renderer.rendertype.RenderSetup;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes {@link RenderSetup}'s private {@code textures} map.
 */
@Mixin(RenderSetup.class)
public interface RenderSetupAccessor {

    /**
     * Mixin generates the body, and the string must match the field's name.
     */
    @Accessor("textures")
    Map<String, ?> archetect$getTextures();
}
