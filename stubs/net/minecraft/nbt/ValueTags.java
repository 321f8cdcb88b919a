// Stand-in for Minecraft's NBT value tags (byte, int, long, string, int array), used only through
// CompoundTag, ListTag and NbtIo.
package net.minecraft.nbt;

import java.util.Objects;

final class ValueTags {
    private ValueTags() {
    }

    /** A byte, int or long; the compound's numeric getters read any of them. */
    interface NumericTag extends Tag {
        Number value();
    }

    record ByteTag(Byte value) implements NumericTag {
        public byte getId() {
            return TAG_BYTE;
        }
    }

    record IntTag(Integer value) implements NumericTag {
        public byte getId() {
            return TAG_INT;
        }
    }

    record LongTag(Long value) implements NumericTag {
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
