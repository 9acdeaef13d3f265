/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

/**
 * Only contains and iteration exist in this stub, while the game's HolderSet also has size, stream
 * and get.
 */
public interface HolderSet<T> extends Iterable<Holder<T>> {
    boolean contains(Holder<T> holder);

    static <T> HolderSet<T> direct(List<Holder<T>> holders) {
        List<Holder<T>> copy = List.copyOf(holders);
        return new HolderSet<>() {
            @Override public boolean contains(Holder<T> holder) {
                return copy.contains(holder);
            }

            @Override public Iterator<Holder<T>> iterator() {
                return copy.iterator();
            }
        };
    }
}
