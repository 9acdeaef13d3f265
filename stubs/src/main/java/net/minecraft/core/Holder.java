/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.core;

import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    boolean is(TagKey<T> tag);

    /** The registered id, such as "minecraft:village_plains", or "[unregistered]". */
    default String getRegisteredName() {
        return "[unregistered]";
    }

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
        @Override public boolean is(TagKey<T> tag) {
            return false;
        }
    }

    /** A registered value with its key and tags. */
    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        private final Set<TagKey<T>> tags;

        public Reference(ResourceKey<T> key, T value, Set<TagKey<T>> tags) {
            this.key = key;
            this.value = value;
            this.tags = Set.copyOf(tags);
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override public T value() {
            return value;
        }

        @Override public boolean is(TagKey<T> tag) {
            return tags.contains(tag);
        }

        @Override public String getRegisteredName() {
            return key.location().toString();
        }
    }
}
