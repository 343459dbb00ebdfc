// Stand-in for Minecraft's LevelChunk (the game is not available here): a column of sections, the
// lowest first.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public class LevelChunk {
    private final ChunkPos pos;
    private final LevelChunkSection[] sections;

    public LevelChunk(ChunkPos pos, int sectionCount) {
        this.pos = pos;
        this.sections = new LevelChunkSection[sectionCount];
        for (int i = 0; i < sectionCount; i++) {
            sections[i] = new LevelChunkSection();
        }
    }

    public ChunkPos getPos() {
        return pos;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }
}
