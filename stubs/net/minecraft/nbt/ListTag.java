// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.ListTag (host stand-in: only the members the mod calls).
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> items = new ArrayList<>();

    public ListTag() {
    }

    /** String element at an index; "" when out of range or not a string. */
    public String m_128778_(int index) {
        if (index >= 0 && index < items.size() && items.get(index) instanceof StringTag s) return s.value;
        return "";
    }

    /** NBT type id of the elements (0 when empty). */
    int elementType() {
        return items.isEmpty() ? 0 : CompoundTag.typeOf(items.get(0));
    }

    @Override
    public Tag get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void add(int index, Tag tag) {
        items.add(index, java.util.Objects.requireNonNull(tag));
    }

    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag t : items) copy.items.add(t.m_6426_());
        return copy;
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
