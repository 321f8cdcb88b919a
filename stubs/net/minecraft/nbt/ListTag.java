// Stand-in for Minecraft's NBT list tag: tags of one type, which the first tag added sets.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ListTag implements Tag {
    private final List<Tag> tags = new ArrayList<>();
    private byte elementType;

    public ListTag() {
        this(TAG_END);
    }

    /** A list read from a file keeps the element type the file gives it, even when empty. */
    ListTag(byte elementType) {
        this.elementType = elementType;
    }

    public byte getId() {
        return TAG_LIST;
    }

    /** Refuses (false) a tag of another type than the list's. */
    public boolean add(Tag tag) {
        Objects.requireNonNull(tag, "tag");
        if (!tags.isEmpty() && tag.getId() != elementType) {
            return false;
        }
        elementType = tag.getId();
        return tags.add(tag);
    }

    Tag get(int index) {
        return tags.get(index);
    }

    public int size() {
        return tags.size();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < tags.size() && tags.get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    /** TAG_END while a new list is empty; a list read from a file answers the file's type. */
    public byte getElementType() {
        return elementType;
    }
}
