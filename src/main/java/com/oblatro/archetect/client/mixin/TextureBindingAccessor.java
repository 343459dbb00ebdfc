package com.oblatro.archetect.client.mixin;

import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the texture of a {@code RenderSetup.TextureBinding}, the values of the map
 * {@link RenderSetupAccessor} returns.
 */
@Mixin(targets = "net.minecraft.client.renderer.rendertype.RenderSetup$TextureBinding")
public interface TextureBindingAccessor {

    /**
     * The record is package-private, so it is named by its binary name above and the mod only ever
     * holds its values as {@code Object}. Mixin generates this getter for the record's
     * {@code location} field.
     */
    @Accessor("location")
    Identifier archetect$location();
}
