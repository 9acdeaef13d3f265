/* Stand-in for DataFixerUpper: only what Village Railways calls. */
package com.mojang.serialization;

/** The result of encoding; this stand-in only knows success. */
public final class DataResult<R> {
    private final R result;

    private DataResult(R result) {
        this.result = result;
    }

    public static <R> DataResult<R> success(R result) {
        return new DataResult<>(result);
    }

    public R getOrThrow() {
        return result;
    }
}
