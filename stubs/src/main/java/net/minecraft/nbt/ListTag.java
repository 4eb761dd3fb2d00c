// Stand-in for Minecraft's net.minecraft.nbt.ListTag: a list of tags.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;

    public ListTag() {
        this(new ArrayList<>());
    }

    public ListTag(List<Tag> list) {
        this.list = list;
    }

    @Override
    public byte getId() {
        return 9;
    }

    @Override
    public Optional<ListTag> asList() {
        return Optional.of(this);
    }

    @Override public Tag get(int index) { return list.get(index); }
    @Override public Tag set(int index, Tag tag) { return list.set(index, tag); }
    @Override public void add(int index, Tag tag) { list.add(index, tag); }
    @Override public Tag remove(int index) { return list.remove(index); }
    @Override public int size() { return list.size(); }

    public Optional<CompoundTag> getCompound(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(int index) {
        return getCompound(index).orElseGet(CompoundTag::new);
    }

    public Optional<String> getString(int index) {
        return index >= 0 && index < list.size() ? list.get(index).asString() : Optional.empty();
    }

    public String getStringOr(int index, String fallback) {
        return getString(index).orElse(fallback);
    }

    public Optional<Integer> getInt(int index) {
        return index >= 0 && index < list.size() ? list.get(index).asNumber().map(Number::intValue) : Optional.empty();
    }

    public int getIntOr(int index, int fallback) {
        return getInt(index).orElse(fallback);
    }

    public ListTag getListOrEmpty(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof ListTag l ? l : new ListTag();
    }

    @Override
    public ListTag copy() {
        List<Tag> copy = new ArrayList<>();
        for (Tag tag : list) copy.add(tag.copy());
        return new ListTag(copy);
    }

    @Override
    public String toString() {
        // Uses Java's list text with ", " between elements, while Minecraft's SNBT output joins
        // them with a bare comma.
        return list.toString();
    }
}
