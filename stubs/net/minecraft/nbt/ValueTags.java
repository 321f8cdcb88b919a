// Stand-in for Minecraft's NBT value tags (byte, int, long, string, int array), used only through
// CompoundTag, ListTag and NbtIo.
package net.minecraft.nbt;

import java.util.Objects;

final class ValueTags {
    private ValueTags() {
    }

    record ByteTag(byte value) implements Tag {
        public byte getId() {
            return TAG_BYTE;
        }
    }

    record IntTag(int value) implements Tag {
        public byte getId() {
            return TAG_INT;
        }
    }

    record LongTag(long value) implements Tag {
        public byte getId() {
            return TAG_LONG;
        }
    }

    record StringTag(String value) implements Tag {
        StringTag {
            Objects.requireNonNull(value, "value");
        }

        public byte getId() {
            return TAG_STRING;
        }
    }

    record IntArrayTag(int[] value) implements Tag {
        IntArrayTag {
            value = value.clone();
        }

        public byte getId() {
            return TAG_INT_ARRAY;
        }
    }
}
