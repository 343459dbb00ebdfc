// Stand-in for Minecraft's EntityRenderState (the game is not available here): what a frame needs of
// an entity, taken from it by EntityRenderDispatcher.extractEntity.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.EntityType;

public class EntityRenderState {
    public EntityType<?> entityType;
    public float yRot;

    /** One patch of an entity's shadow; passed through only. */
    public static class ShadowPiece {
    }

    /** A leash drawn from the entity; passed through only. */
    public static class LeashState {
    }
}
