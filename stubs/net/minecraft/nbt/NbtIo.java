// Stand-in for Minecraft's NBT file reader and writer: gzip-compressed binary NBT, a named root
// compound; each entry is its type byte, its name (modified UTF-8) and its payload, a compound ends
// with TAG_END, a list is its element type, an int count and the payloads.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.nbt.ValueTags.ByteTag;
import net.minecraft.nbt.ValueTags.IntArrayTag;
import net.minecraft.nbt.ValueTags.IntTag;
import net.minecraft.nbt.ValueTags.LongTag;
import net.minecraft.nbt.ValueTags.StringTag;

public final class NbtIo {
    private static final int MAX_DEPTH = 512;

    private NbtIo() {
    }

    public static void writeCompressed(CompoundTag root, Path file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(file)))) {
            out.writeByte(Tag.TAG_COMPOUND);
            out.writeUTF("");
            write(root, out);
        }
    }

    /** An unknown tag type, a root that is not a compound or a truncated file is an IOException. */
    public static CompoundTag readCompressed(Path file) throws IOException {
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(file)))) {
            if (in.readByte() != Tag.TAG_COMPOUND) {
                throw new IOException("Root tag must be a compound");
            }
            in.readUTF();
            return (CompoundTag) read(Tag.TAG_COMPOUND, in, 0);
        }
    }

    private static void write(Tag tag, DataOutput out) throws IOException {
        switch (tag) {
            case ByteTag t -> out.writeByte(t.value());
            case IntTag t -> out.writeInt(t.value());
            case LongTag t -> out.writeLong(t.value());
            case StringTag t -> out.writeUTF(t.value());
            case IntArrayTag t -> {
                out.writeInt(t.value().length);
                for (int value : t.value()) out.writeInt(value);
            }
            case ListTag t -> {
                out.writeByte(t.getElementType());
                out.writeInt(t.size());
                for (int i = 0; i < t.size(); i++) write(t.get(i), out);
            }
            case CompoundTag t -> {
                for (String key : t.getAllKeys()) {
                    out.writeByte(t.get(key).getId());
                    out.writeUTF(key);
                    write(t.get(key), out);
                }
                out.writeByte(Tag.TAG_END);
            }
            // Minecraft also writes the other tag types (short, float, double, byte and long
            // arrays) that this stub refuses here.
            default -> throw new IOException("Cannot write tag " + tag);
        }
    }

    private static Tag read(byte type, DataInput in, int depth) throws IOException {
        if (depth > MAX_DEPTH) {
            throw new IOException("Tags nested too deep");
        }
        // Only these seven tag types are read here, unlike Minecraft, which also reads short,
        // float, double, byte array and long array tags. This stub refuses those as unknown types.
        return switch (type) {
            case Tag.TAG_BYTE -> new ByteTag(in.readByte());
            case Tag.TAG_INT -> new IntTag(in.readInt());
            case Tag.TAG_LONG -> new LongTag(in.readLong());
            case Tag.TAG_STRING -> new StringTag(in.readUTF());
            case Tag.TAG_INT_ARRAY -> {
                // Grown while reading, so that a damaged count runs into the end of the file, not out of memory.
                int count = count(in);
                int[] values = new int[Math.min(count, 1024)];
                for (int i = 0; i < count; i++) {
                    if (i == values.length) values = Arrays.copyOf(values, (int) Math.min(count, 2L * i));
                    values[i] = in.readInt();
                }
                yield new IntArrayTag(values);
            }
            case Tag.TAG_LIST -> {
                byte elementType = in.readByte();
                int count = count(in);
                ListTag list = new ListTag(elementType);
                for (int i = 0; i < count; i++) list.add(read(elementType, in, depth + 1));
                yield list;
            }
            case Tag.TAG_COMPOUND -> {
                CompoundTag compound = new CompoundTag();
                for (byte entry; (entry = in.readByte()) != Tag.TAG_END; ) {
                    String key = in.readUTF();
                    compound.put(key, read(entry, in, depth + 1));
                }
                yield compound;
            }
            default -> throw new IOException("Unknown tag type " + type);
        };
    }

    private static int count(DataInput in) throws IOException {
        int count = in.readInt();
        if (count < 0) throw new IOException("Negative length " + count);
        return count;
    }
}
