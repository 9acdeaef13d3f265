/* Stand-in for DataFixerUpper: only what Village Railways calls. */
package com.mojang.serialization;

/** A format that values are encoded into, e.g. NBT. */
public interface DynamicOps<T> {
    T createString(String value);
}
