// Stand-in for Minecraft's NbtIo (the game is not available here): gzip-compressed binary NBT files,
// the format itself handed on to adventure-nbt, whose tags are converted to and from these.
package net.minecraft.nbt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.ByteArrayBinaryTag;
import net.kyori.adventure.nbt.ByteBinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.DoubleBinaryTag;
import net.kyori.adventure.nbt.FloatBinaryTag;
import net.kyori.adventure.nbt.IntArrayBinaryTag;
import net.kyori.adventure.nbt.IntBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.kyori.adventure.nbt.LongArrayBinaryTag;
import net.kyori.adventure.nbt.LongBinaryTag;
import net.kyori.adventure.nbt.ShortBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;

/**
 * Reads and writes gzip-compressed NBT by turning these tags into adventure-nbt ones and back,
 * recursing through lists and compounds. Unlike the game, which parses straight from the
 * decompressing stream, readCompressed first inflates the whole file into memory and then parses
 * those bytes with a reader given the accounter's quota.
 */
public final class NbtIo {

    private NbtIo() {}

    /**
     * Throws IOException when the file is not gzip or is cut short (it is inflated to its end, so a
     * missing trailer counts too), and ReportedNbtException when the inflated bytes are not NBT.
     */
    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        byte[] raw;
        try (InputStream in = new GZIPInputStream(Files.newInputStream(file))) {
            raw = in.readAllBytes();
        }
        try {
            return (CompoundTag) fromAdventure(BinaryTagIO.reader(accounter.quota())
                    .read(new ByteArrayInputStream(raw), BinaryTagIO.Compression.NONE));
        } catch (RuntimeException e) {
            throw new ReportedNbtException(e);
        }
    }

    public static void writeCompressed(CompoundTag root, Path file) throws IOException {
        BinaryTagIO.writer().write((CompoundBinaryTag) toAdventure(root), file, BinaryTagIO.Compression.GZIP);
    }

    private static Tag fromAdventure(BinaryTag tag) {
        return switch (tag) {
            case ByteBinaryTag t -> new ByteTag(t.value());
            case ShortBinaryTag t -> new ShortTag(t.value());
            case IntBinaryTag t -> new IntTag(t.value());
            case LongBinaryTag t -> new LongTag(t.value());
            case FloatBinaryTag t -> new FloatTag(t.value());
            case DoubleBinaryTag t -> new DoubleTag(t.value());
            case StringBinaryTag t -> new StringTag(t.value());
            case ByteArrayBinaryTag t -> new ByteArrayTag(t.value());
            case IntArrayBinaryTag t -> new IntArrayTag(t.value());
            case LongArrayBinaryTag t -> new LongArrayTag(t.value());
            case ListBinaryTag t -> {
                ListTag list = new ListTag();
                t.forEach(element -> list.add(fromAdventure(element)));
                yield list;
            }
            case CompoundBinaryTag t -> {
                CompoundTag compound = new CompoundTag();
                for (Map.Entry<String, ? extends BinaryTag> entry : t) {
                    compound.put(entry.getKey(), fromAdventure(entry.getValue()));
                }
                yield compound;
            }
            default -> throw new IllegalArgumentException("unexpected NBT tag " + tag.type());
        };
    }

    private static BinaryTag toAdventure(Tag tag) {
        return switch (tag) {
            case ByteTag t -> ByteBinaryTag.byteBinaryTag(t.value());
            case ShortTag t -> ShortBinaryTag.shortBinaryTag(t.value());
            case IntTag t -> IntBinaryTag.intBinaryTag(t.value());
            case LongTag t -> LongBinaryTag.longBinaryTag(t.value());
            case FloatTag t -> FloatBinaryTag.floatBinaryTag(t.value());
            case DoubleTag t -> DoubleBinaryTag.doubleBinaryTag(t.value());
            case StringTag t -> StringBinaryTag.stringBinaryTag(t.value());
            case ByteArrayTag t -> ByteArrayBinaryTag.byteArrayBinaryTag(t.value());
            case IntArrayTag t -> IntArrayBinaryTag.intArrayBinaryTag(t.value());
            case LongArrayTag t -> LongArrayBinaryTag.longArrayBinaryTag(t.value());
            case ListTag t -> {
                List<BinaryTag> elements = new ArrayList<>(t.size());
                for (int i = 0; i < t.size(); i++) {
                    elements.add(toAdventure(t.get(i)));
                }
                yield ListBinaryTag.from(elements);
            }
            case CompoundTag t -> {
                CompoundBinaryTag.Builder compound = CompoundBinaryTag.builder();
                for (String key : t.keySet()) {
                    compound.put(key, toAdventure(t.get(key)));
                }
                yield compound.build();
            }
            default -> throw new IllegalArgumentException("unexpected NBT tag " + tag);
        };
    }
}
