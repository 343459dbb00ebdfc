// Stand-in for Minecraft's ClientLevel (the game is not available here): a flat world (bedrock at
// y=-64, dirt -63..-62, grass_block -61) whose chunks are made when first asked for and kept for the
// whole join; the chunk cache holds the ones the client has loaded.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache();
    private final Map<Long, LevelChunk> world = new HashMap<>();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension);
    }

    @Override
    public boolean isClientSide() {
        return true;
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    protected LevelChunk loadedChunkAt(BlockPos pos) {
        return chunkSource.getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** The world's chunk at {@code pos}, made flat the first time. */
    public LevelChunk worldChunk(ChunkPos pos) {
        return world.computeIfAbsent(pos.pack(), key -> {
            LevelChunk chunk = new LevelChunk(pos, getHeight() >> 4);
            LevelChunkSection bottom = chunk.getSections()[0];
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    bottom.setBlockState(x, 0, z, Blocks.BEDROCK.defaultBlockState());
                    bottom.setBlockState(x, 1, z, Blocks.DIRT.defaultBlockState());
                    bottom.setBlockState(x, 2, z, Blocks.DIRT.defaultBlockState());
                    bottom.setBlockState(x, 3, z, Blocks.GRASS_BLOCK.defaultBlockState());
                }
            }
            return chunk;
        });
    }

    /** The height of the flat world's surface, the first air block above the grass. */
    public int surfaceY() {
        return getMinY() + 4;
    }

    /** Sets a block whether or not its chunk is loaded. */
    public void setWorldBlock(BlockPos pos, BlockState state) {
        sectionAt(worldChunk(new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4)), pos.getY())
            .setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
    }
}
