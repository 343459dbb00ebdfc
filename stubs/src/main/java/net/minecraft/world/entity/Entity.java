// Stand-in for Minecraft's Entity (the game is not available here): a typed thing in a level with a
// position, a look, and its saved NBT (id, Pos, Rotation and what each kind adds).
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final EntityType<?> type;
    protected Level level;
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public boolean horizontalCollision;
    private UUID uuid = UUID.randomUUID();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    /**
     * This is always true here; the game's entity tracks whether it rests on a block.
     */
    public boolean onGround() {
        return true;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(blockPosition().getX() >> 4, blockPosition().getZ() >> 4);
    }

    /**
     * This is fixed at 0 in this stub, so getEyePosition equals the feet position; in the game the
     * height depends on the entity type and pose.
     */
    public float getEyeHeight() {
        return 0f;
    }

    public Vec3 getEyePosition() {
        return position.add(0, getEyeHeight(), 0);
    }

    /** The full saved form: id, Pos, Rotation, UUID and what the kind adds. */
    public CompoundTag saveWithId() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", type.id().toString());
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(position.x));
        pos.add(DoubleTag.valueOf(position.y));
        pos.add(DoubleTag.valueOf(position.z));
        tag.put("Pos", pos);
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(yRot));
        rotation.add(FloatTag.valueOf(xRot));
        tag.put("Rotation", rotation);
        // The UUID is written as a string here; the game stores it as an array of four ints.
        tag.putString("UUID", uuid.toString());
        addAdditionalSaveData(tag);
        return tag;
    }

    /** Reads what {@link #saveWithId} wrote. */
    public void load(CompoundTag tag) {
        ListTag pos = tag.getListOrEmpty("Pos");
        setPos(pos.getDoubleOr(0, 0), pos.getDoubleOr(1, 0), pos.getDoubleOr(2, 0));
        ListTag rotation = tag.getListOrEmpty("Rotation");
        yRot = rotation.getFloatOr(0, 0f);
        xRot = rotation.getFloatOr(1, 0f);
        tag.getString("UUID").ifPresent(id -> uuid = UUID.fromString(id));
        readAdditionalSaveData(tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public String toString() {
        return type.id().getPath() + position;
    }
}
