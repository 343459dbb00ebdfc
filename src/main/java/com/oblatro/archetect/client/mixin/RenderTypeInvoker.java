package com.oblatro.archetect.client.mixin;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the {@link RenderType#create} factory method and a render type's private
 * {@code state}.
 */
@Mixin(RenderType.class)
public interface RenderTypeInvoker {

    @Invoker("create")
    static RenderType archetect$create(String name, RenderSetup state) {
        // Never runs: Mixin replaces this body with a call to RenderType.create, so reaching it
        // means the mixin wasn't applied.
        throw new AssertionError();
    }

    @Accessor("state")
    RenderSetup archetect$getState();
}
