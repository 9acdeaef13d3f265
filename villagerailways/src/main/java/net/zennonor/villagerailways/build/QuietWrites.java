package net.zennonor.villagerailways.build;

import net.minecraft.world.level.WorldGenLevel;
import net.zennonor.villagerailways.Platform;

/**
 * Marks the current thread as inside a quiet write pass run through {@link Platform#quietly}.
 */
public final class QuietWrites {
    static final int NO_PLACE = 1024;

    private static final ThreadLocal<Boolean> ACTIVE = ThreadLocal.withInitial(() -> false);

    private QuietWrites() {
    }

    /** Whether the current thread is inside a quiet write pass. */
    public static boolean active() {
        return ACTIVE.get();
    }

    /**
     * Runs {@code action} through {@link Platform#quietly} with {@link #active} reporting true.
     * Nests safely: the previous state is restored afterwards.
     */
    static void run(WorldGenLevel level, Runnable action) {
        // Remembering the outer state lets a nested run restore true on exit rather than false, so
        // the outer pass still reports active.
        boolean outer = ACTIVE.get();
        ACTIVE.set(true);
        try {
            Platform.get().quietly(level, action);
        } finally {
            // Restoring in finally keeps the flag from staying set if the action throws.
            ACTIVE.set(outer);
        }
    }
}
