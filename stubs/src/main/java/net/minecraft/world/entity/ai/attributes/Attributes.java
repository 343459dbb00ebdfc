// Stand-in for Minecraft's Attributes (the game is not available here): the player's two reach values.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class Attributes {
    public static final Holder<Attribute> BLOCK_INTERACTION_RANGE =
        new Holder<>(Identifier.withDefaultNamespace("block_interaction_range"), new Attribute(4.5));
    public static final Holder<Attribute> ENTITY_INTERACTION_RANGE =
        new Holder<>(Identifier.withDefaultNamespace("entity_interaction_range"), new Attribute(3.0));

    private Attributes() {}
}
