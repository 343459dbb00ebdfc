package com.oblatro.archetect.schematic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;

/**
 * Writes the {@code .archetect} format - a gzip-compressed NBT file with these top-level tags:
 *
 * <ul>
 *   <li>{@code ArchetectVersion} - {@code TAG_Int}: the format revision.</li>
 *   <li>{@code DataVersion} - {@code TAG_Int}.</li>
 *   <li>{@code Width}/{@code Height}/{@code Length} - {@code TAG_Short}s, so each dimension must
 *       be between 1 and {@code 32767}.</li>
 *   <li>{@code PaletteMax} - {@code TAG_Int}: total palette size.</li>
 *   <li>{@code Palette} - {@code TAG_Compound}: block state string -> integer id.</li>
 *   <li>{@code BlockData} - {@code TAG_Byte_Array}: one VarInt-encoded palette id per block.</li>
 *   <li>{@code Metadata} - {@code TAG_Compound}: {@code Name} and {@code Author} strings.</li>
 *   <li>{@code Entities} - {@code TAG_List} of captured entities.</li>
 * </ul>
 */
public class ArchetectFormatWriter {

    private static final int FORMAT_VERSION = 1;

    public static void write(SchematicData data, Path file) throws IOException {
        int width = data.getWidth();
        int height = data.getHeight();
        int length = data.getLength();
        // Each dimension is stored as a TAG_Short, so it must be 1..32767, the same range the
        // reader accepts.
        if (width <= 0 || width > Short.MAX_VALUE || height <= 0 || height > Short.MAX_VALUE
                || length <= 0 || length > Short.MAX_VALUE) {
            throw new IllegalArgumentException("Dimensions " + width + "x" + height + "x" + length
                    + " don't fit in the .archetect format's short-typed Width/Height/Length tags");
        }

        CompoundTag root = new CompoundTag();
        root.putInt("ArchetectVersion", FORMAT_VERSION);
        root.putInt("DataVersion", data.getDataVersion());

        root.putShort("Width", (short) width);
        root.putShort("Height", (short) height);
        root.putShort("Length", (short) length);

        List<String> palette = data.getPalette();
        // The reader rejects the file if this count differs from the number of Palette entries.
        root.putInt("PaletteMax", palette.size());
        root.put("Palette", buildPaletteTag(palette));

        root.putByteArray("BlockData", encodeBlockData(data));

        CompoundTag metadata = new CompoundTag();
        metadata.putString("Name", data.getName());
        metadata.putString("Author", data.getAuthor());
        root.put("Metadata", metadata);

        root.put("Entities", buildEntitiesTag(data.getEntities()));

        NbtIo.writeCompressed(root, file);
    }

    private static CompoundTag buildPaletteTag(List<String> palette) {
        CompoundTag paletteTag = new CompoundTag();
        for (int id = 0; id < palette.size(); id++) {
            String blockState = palette.get(id);
            // a duplicate block state string would silently overwrite the earlier id, so it's
            // rejected at write time instead
            if (paletteTag.contains(blockState)) {
                throw new IllegalStateException("Palette entry '" + blockState + "' appears more than once (at least at ids "
                        + paletteTag.getIntOr(blockState, -1) + " and " + id + ") - palette entries must be unique");
            }
            paletteTag.putInt(blockState, id);
        }
        return paletteTag;
    }

    private static byte[] encodeBlockData(SchematicData data) {
        PackedBlockArray blocks = data.getBlocks();
        // initial capacity of one byte per block, the minimum a VarInt takes
        ByteArrayOutputStream out = new ByteArrayOutputStream(blocks.size());
        for (int i = 0; i < blocks.size(); i++) {
            writeVarInt(blocks.get(i), out);
        }
        return out.toByteArray();
    }

    // Mojang's VarInt format: 7 bits per byte, lowest bits first, high bit set on every byte but the last
    private static void writeVarInt(int value, ByteArrayOutputStream out) {
        // The unsigned shift means a negative value still ends after 5 bytes. For example, 300 is
        // written as 0xAC 0x02.
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value & 0x7F);
    }

    private static ListTag buildEntitiesTag(List<CapturedEntity> entities) {
        ListTag list = new ListTag();
        for (CapturedEntity entity : entities) {
            CompoundTag tag = new CompoundTag();
            tag.putString("Id", entity.id());
            ListTag pos = new ListTag();
            pos.add(DoubleTag.valueOf(entity.x()));
            pos.add(DoubleTag.valueOf(entity.y()));
            pos.add(DoubleTag.valueOf(entity.z()));
            tag.put("Pos", pos);
            tag.putFloat("Yaw", entity.yaw());
            tag.putFloat("Pitch", entity.pitch());
            // The reader treats a missing 'Nbt' as empty, so this tag is always written.
            tag.put("Nbt", entity.nbt());
            list.add(tag);
        }
        return list;
    }
}
