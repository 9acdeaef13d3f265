/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** A list of tags that all have the same type. */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type = TAG_END;

    public byte getElementType() {
        return type;
    }

    /**
     * An index out of range throws here, while the game answers 0 (an empty compound below); the
     * game also counts only int tags, not any number.
     */
    public int getInt(int index) {
        return list.get(index) instanceof NumericTag n ? n.getAsInt() : 0;
    }

    public CompoundTag getCompound(int index) {
        return list.get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    @Override public Tag get(int index) {
        return list.get(index);
    }

    @Override public int size() {
        return list.size();
    }

    @Override public Tag set(int index, Tag tag) {
        check(tag);
        return list.set(index, tag);
    }

    @Override public void add(int index, Tag tag) {
        check(tag);
        list.add(index, tag);
    }

    @Override public Tag remove(int index) {
        return list.remove(index);
    }

    private void check(Tag tag) {
        if (type == TAG_END || list.isEmpty()) {
            type = tag.getId();
        } else if (tag.getId() != type) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type);
        }
    }

    @Override public byte getId() {
        return TAG_LIST;
    }
}
