// Stand-in for Minecraft's EntityType (the game is not available here): the kinds of entity the mod
// handles, each made from its id.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.Cushion;
import net.minecraft.world.entity.decoration.GlowItemFrame;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.decoration.painting.Painting;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    private static final Map<Identifier, EntityType<?>> BY_ID = new LinkedHashMap<>();

    public static final EntityType<ItemFrame> ITEM_FRAME = register("item_frame", ItemFrame::new);
    public static final EntityType<GlowItemFrame> GLOW_ITEM_FRAME = register("glow_item_frame", GlowItemFrame::new);
    public static final EntityType<Painting> PAINTING = register("painting", Painting::new);
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", ArmorStand::new);
    public static final EntityType<Cushion> CUSHION = register("cushion", Cushion::new);
    public static final EntityType<Player> PLAYER = register("player", null);

    private final Identifier id;
    private final BiFunction<EntityType<T>, Level, T> factory;

    private EntityType(Identifier id, BiFunction<EntityType<T>, Level, T> factory) {
        this.id = id;
        this.factory = factory;
    }

    private static <T extends Entity> EntityType<T> register(String path, BiFunction<EntityType<T>, Level, T> factory) {
        EntityType<T> type = new EntityType<>(Identifier.withDefaultNamespace(path), factory);
        BY_ID.put(type.id, type);
        return type;
    }

    public Identifier id() {
        return id;
    }

    public T create(Level level) {
        return factory.apply(this, level);
    }

    /** The entity a saved tag describes, loaded into {@code level}; empty for an unknown id. */
    public static Optional<Entity> create(CompoundTag tag, Level level) {
        // Only the kinds registered in this class resolve; any other id, even one the game knows,
        // gives an empty result.
        EntityType<?> type = tag.getString("id").map(id -> BY_ID.get(Identifier.parse(id))).orElse(null);
        if (type == null || type.factory == null) {
            return Optional.empty();
        }
        Entity entity = type.create(level);
        entity.load(tag);
        return Optional.of(entity);
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
