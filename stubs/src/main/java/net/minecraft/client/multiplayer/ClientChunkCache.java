// Stand-in for Minecraft's ClientChunkCache (the game is not available here): the chunks the client
// has loaded.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Loaded chunks by packed position, unbounded, unlike the game's view-distance-sized cache.
 */
public class ClientChunkCache {
    private final Map<Long, LevelChunk> loaded = new LinkedHashMap<>();

    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return loaded.get(ChunkPos.pack(chunkX, chunkZ));
    }

    public void load(LevelChunk chunk) {
        loaded.put(chunk.getPos().pack(), chunk);
    }

    public LevelChunk unload(ChunkPos pos) {
        return loaded.remove(pos.pack());
    }

    public Collection<LevelChunk> loadedChunks() {
        return Collections.unmodifiableCollection(loaded.values());
    }
}
