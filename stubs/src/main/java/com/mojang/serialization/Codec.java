/* Stand-in for DataFixerUpper: only what Village Railways calls. */
package com.mojang.serialization;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);
}
