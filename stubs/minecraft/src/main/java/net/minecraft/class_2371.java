package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's class_2371 (DefaultedList): a list backed by an ArrayList. */
public class class_2371<E> extends java.util.AbstractList<E> {
    /**
     * This list can grow and shrink and takes null, unlike Minecraft's, whose ofSize list is
     * fixed-size and rejects null.
     */
    public static <E> class_2371<E> method_10213(int size, E defaultValue) {
        class_2371<E> list = new class_2371<>();
        for (int i = 0; i < size; i++) list.add(defaultValue);
        return list;
    }
    private final List<E> items = new ArrayList<>();

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public E set(int index, E element) {
        return items.set(index, element);
    }

    @Override
    public void add(int index, E element) {
        items.add(index, element);
    }

    @Override
    public E remove(int index) {
        return items.remove(index);
    }
}
