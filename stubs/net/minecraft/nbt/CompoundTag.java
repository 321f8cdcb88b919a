// Stand-in for Minecraft's NBT compound tag: named tags in the order they were put. Numeric getters
// read any numeric tag; getters answer 0, "", false or an empty compound when the key is missing or
// holds another type.
package net.minecraft.nbt;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.ValueTags.ByteTag;
import net.minecraft.nbt.ValueTags.IntArrayTag;
import net.minecraft.nbt.ValueTags.IntTag;
import net.minecraft.nbt.ValueTags.LongTag;
import net.minecraft.nbt.ValueTags.StringTag;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public byte getId() {
        return TAG_COMPOUND;
    }

    public void put(String key, Tag tag) {
        tags.put(Objects.requireNonNull(key, "key"), Objects.requireNonNull(tag, "tag"));
    }

    public void putInt(String key, int value) {
        put(key, new IntTag(value));
    }

    public void putLong(String key, long value) {
        put(key, new LongTag(value));
    }

    public void putString(String key, String value) {
        put(key, new StringTag(value));
    }

    public void putBoolean(String key, boolean value) {
        put(key, new ByteTag((byte) (value ? 1 : 0)));
    }

    /** Four ints, most significant first. */
    public void putUUID(String key, UUID id) {
        long most = id.getMostSignificantBits(), least = id.getLeastSignificantBits();
        put(key, new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    /** The type number of the tag at key, TAG_END when there is none. */
    public byte getTagType(String key) {
        Tag tag = tags.get(key);
        return tag == null ? TAG_END : tag.getId();
    }

    public Set<String> getAllKeys() {
        return Collections.unmodifiableSet(tags.keySet());
    }

    public int getInt(String key) {
        return tags.get(key) instanceof ValueTags.NumericTag tag ? tag.value().intValue() : 0;
    }

    public long getLong(String key) {
        return tags.get(key) instanceof ValueTags.NumericTag tag ? tag.value().longValue() : 0;
    }

    public String getString(String key) {
        return tags.get(key) instanceof StringTag tag ? tag.value() : "";
    }

    public byte getByte(String key) {
        return tags.get(key) instanceof ValueTags.NumericTag tag ? tag.value().byteValue() : 0;
    }

    public boolean getBoolean(String key) {
        return getByte(key) != 0;
    }

    /** True only for an int array of exactly four ints. */
    public boolean hasUUID(String key) {
        return tags.get(key) instanceof IntArrayTag tag && tag.value().length == 4;
    }

    public UUID getUUID(String key) {
        if (!(tags.get(key) instanceof IntArrayTag tag) || tag.value().length != 4) {
            throw new IllegalArgumentException("No UUID at " + key);
        }
        int[] v = tag.value();
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }
}
