// Stand-in for Minecraft's Level (the game is not available here): block states by position in
// chunks of 24 sections (heights -64..319), and the entities in it.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));

    private final ResourceKey<Level> dimension;
    private final TickRateManager tickRateManager = new TickRateManager();
    private final List<Entity> entities = new ArrayList<>();

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public abstract boolean isClientSide();

    /** The chunk holding {@code pos} when it is loaded, else null. */
    protected abstract LevelChunk loadedChunkAt(BlockPos pos);

    public int getMinY() {
        // Every dimension starts at -64 here; in the game the Nether and the End start at 0 with a
        // height of 256.
        return -64;
    }

    public int getHeight() {
        return 384;
    }

    public int getMinSectionY() {
        return getMinY() >> 4;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILT_IN;
    }

    public TickRateManager tickRateManager() {
        return tickRateManager;
    }

    public boolean isOutsideBuildHeight(int y) {
        return y < getMinY() || y >= getMinY() + getHeight();
    }

    /** Void air outside the build height or an unloaded chunk. */
    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = loadedChunkAt(pos);
        // An unloaded chunk gives void air here; the game's getBlockState loads the chunk instead.
        if (chunk == null || isOutsideBuildHeight(pos.getY())) {
            return Blocks.VOID_AIR.defaultBlockState();
        }
        return sectionAt(chunk, pos.getY()).getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /** The section of {@code chunk} that holds height {@code y}, which must be inside the build height. */
    protected LevelChunkSection sectionAt(LevelChunk chunk, int y) {
        return chunk.getSections()[(y >> 4) - getMinSectionY()];
    }

    /** False outside the build height or an unloaded chunk. */
    public boolean setBlock(BlockPos pos, BlockState state) {
        LevelChunk chunk = loadedChunkAt(pos);
        if (chunk == null || isOutsideBuildHeight(pos.getY())) {
            return false;
        }
        sectionAt(chunk, pos.getY()).setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
        return true;
    }

    public void addFreshEntity(Entity entity) {
        entities.add(entity);
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities) {
            // This tests the entity's position against the box; the game tests the entity's
            // bounding box for overlap.
            if (entity != except && box.contains(entity.position()) && filter.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }
}
