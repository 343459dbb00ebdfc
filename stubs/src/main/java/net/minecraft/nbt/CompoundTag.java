// Stand-in for Minecraft's CompoundTag (the game is not available here): named tags in insertion
// order, with the game's Optional getters; equality and text form are deep.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class CompoundTag implements Tag {
    /**
     * Keys iterate in insertion order here; the game's compound is backed by a HashMap, so its
     * order is not fixed.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag get(String key) {
        return tags.get(key);
    }

    public Optional<Integer> getInt(String key) {
        // Floats and doubles truncate toward zero here, so -1.5 gives -1; the game floors them,
        // giving -2.
        return number(key).map(Number::intValue);
    }

    public Optional<Short> getShort(String key) {
        return number(key).map(Number::shortValue);
    }

    public Optional<String> getString(String key) {
        return typed(key, StringTag.class).map(StringTag::value);
    }

    public Optional<CompoundTag> getCompound(String key) {
        return typed(key, CompoundTag.class);
    }

    public Optional<ListTag> getList(String key) {
        return typed(key, ListTag.class);
    }

    public Optional<byte[]> getByteArray(String key) {
        return typed(key, ByteArrayTag.class).map(ByteArrayTag::value);
    }

    public Optional<int[]> getIntArray(String key) {
        return typed(key, IntArrayTag.class).map(IntArrayTag::value);
    }

    public Optional<long[]> getLongArray(String key) {
        return typed(key, LongArrayTag.class).map(LongArrayTag::value);
    }

    public int getIntOr(String key, int fallback) {
        return getInt(key).orElse(fallback);
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return number(key).map(n -> n.byteValue() != 0).orElse(fallback);
    }

    public float getFloatOr(String key, float fallback) {
        return number(key).map(Number::floatValue).orElse(fallback);
    }

    public String getStringOr(String key, String fallback) {
        return getString(key).orElse(fallback);
    }

    public ListTag getListOrEmpty(String key) {
        return getList(key).orElseGet(ListTag::new);
    }

    public CompoundTag getCompoundOrEmpty(String key) {
        return getCompound(key).orElseGet(CompoundTag::new);
    }

    public Tag put(String key, Tag value) {
        // A null value is stored here; the game throws IllegalArgumentException for one.
        return tags.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        put(key, new ByteTag((byte) (value ? 1 : 0)));
    }

    public void putShort(String key, short value) {
        put(key, new ShortTag(value));
    }

    public void putInt(String key, int value) {
        put(key, new IntTag(value));
    }

    public void putLong(String key, long value) {
        put(key, new LongTag(value));
    }

    public void putFloat(String key, float value) {
        put(key, new FloatTag(value));
    }

    public void putString(String key, String value) {
        put(key, new StringTag(value));
    }

    public void putByteArray(String key, byte[] value) {
        put(key, new ByteArrayTag(value));
    }

    public void putIntArray(String key, int[] value) {
        put(key, new IntArrayTag(value));
    }

    public void putLongArray(String key, long[] value) {
        put(key, new LongArrayTag(value));
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public int size() {
        return tags.size();
    }

    public Set<String> keySet() {
        return tags.keySet();
    }

    private Optional<Number> number(String key) {
        return typed(key, NumericTag.class).map(NumericTag::box);
    }

    private <T extends Tag> Optional<T> typed(String key, Class<T> type) {
        return Optional.ofNullable(tags.get(key)).filter(type::isInstance).map(type::cast);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag compound && tags.equals(compound.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        // Java map text, {key=value}, not the game's SNBT.
        return tags.toString();
    }
}
