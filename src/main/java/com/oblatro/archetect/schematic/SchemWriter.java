package com.oblatro.archetect.schematic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/**
 * Writes {@link SchematicData} out to a Sponge Schematic Format v2 {@code .schem}
 * file (gzip-compressed NBT). This class never touches the world; it only works on the
 * given {@link SchematicData} (see also {@link SchematicLoader#saveAsync}).
 */
public class SchemWriter {

    private static final int SCHEMATIC_VERSION = 2;

    public static void write(SchematicData data, Path file) throws IOException {
        int width = data.getWidth();
        int height = data.getHeight();
        int length = data.getLength();

        // Width/Height/Length are stored as NBT shorts, so each must be between 1 and 32767; zero
        // or negative sizes are rejected too.
        if (width <= 0 || width > Short.MAX_VALUE
                || height <= 0 || height > Short.MAX_VALUE
                || length <= 0 || length > Short.MAX_VALUE) {
            throw new IllegalArgumentException("Dimensions " + width + "x" + height + "x" + length
                    + " don't fit in the Sponge Schematic format's short-typed Width/Height/Length tags");
        }

        CompoundTag root = new CompoundTag();
        root.putInt("Version", SCHEMATIC_VERSION);
        root.putInt("DataVersion", data.getDataVersion());
        // These casts cannot wrap because of the range check above.
        root.putShort("Width", (short) width);
        root.putShort("Height", (short) height);
        root.putShort("Length", (short) length);
        root.putIntArray("Offset", new int[]{0, 0, 0});

        List<String> palette = data.getPalette();
        // PaletteMax is the number of palette entries, e.g. 200 for ids 0..199.
        root.putInt("PaletteMax", palette.size());
        root.put("Palette", buildPaletteTag(palette));

        root.putByteArray("BlockData", encodeBlockData(data));

        CompoundTag metadata = new CompoundTag();
        metadata.putString("Name", data.getName());
        metadata.putString("Author", data.getAuthor());
        root.put("Metadata", metadata);

        NbtIo.writeCompressed(root, file);
    }

    /**
     * Fails loudly on a duplicate palette entry rather than silently collapsing two palette
     * entries into the same id, which would break {@link SchemReader}'s index-based block lookups.
     */
    private static CompoundTag buildPaletteTag(List<String> palette) {
        CompoundTag paletteTag = new CompoundTag();
        for (int id = 0; id < palette.size(); id++) {
            String blockState = palette.get(id);
            // The entry is checked before putInt, so the error can name both the earlier id and
            // the current one.
            if (paletteTag.contains(blockState)) {
                throw new IllegalStateException("Palette entry '" + blockState
                        + "' appears more than once (at least at ids " + paletteTag.getIntOr(blockState, -1)
                        + " and " + id + ") - palette entries must be unique");
            }
            paletteTag.putInt(blockState, id);
        }
        return paletteTag;
    }

    private static byte[] encodeBlockData(SchematicData data) {
        PackedBlockArray blocks = data.getBlocks();
        // Each block id uses between 1 and 5 bytes as a varint - the initial capacity
        // assumes one byte per block and the stream grows if more is needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(blocks.size());
        // Ids are written in PackedBlockArray index order, which is the order a reader must decode
        // them in.
        for (int i = 0; i < blocks.size(); i++) {
            writeVarInt(blocks.get(i), out);
        }
        return out.toByteArray();
    }

    private static void writeVarInt(int value, ByteArrayOutputStream out) {
        // The value is split into 7 bits per byte, lowest group first, with 0x80 set on every byte
        // except the last. For example, 300 becomes 0xAC 0x02. The unsigned shift makes even
        // negative values stop after 5 bytes.
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value & 0x7F);
    }
}
