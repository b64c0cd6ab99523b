// Stand-in for Minecraft 1.20.1's net.minecraft.core.NonNullList (host stand-in: a fixed-size list that refuses nulls).
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class NonNullList<E> extends AbstractList<E> {
    private final List<E> items;

    /** Fixed-size list of {@code size} entries, each {@code fill}. */
    public NonNullList(int size, E fill) {
        Objects.requireNonNull(fill);
        items = new ArrayList<>(java.util.Collections.nCopies(size, fill));
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public E set(int index, E value) {
        return items.set(index, Objects.requireNonNull(value));
    }

    @Override
    public int size() {
        return items.size();
    }
}
