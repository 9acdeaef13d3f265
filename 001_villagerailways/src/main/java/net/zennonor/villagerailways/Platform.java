/*
 * Holds the one Services instance a loader entry point installs through set; get throws
 * IllegalStateException until then, so callers must run after that entry point.
 */
package net.zennonor.villagerailways;

import java.nio.file.Path;

/** The small seams where the loaders differ. Everything else stays common. */
public final class Platform {

    public interface Services {

        Path configDir();

        Path gameDir();

        String version();

        /**
         * Reports false unless a loader's Services overrides it; UpdateCheck uses it to choose the
         * download page.
         */
        default boolean paper() {
            return false;
        }
    }

    private static Services services;

    private Platform() {
    }

    public static void set(Services services) {
        Platform.services = services;
    }

    public static Services get() {
        if (services == null) {
            throw new IllegalStateException("Village Railways: the loader entry point has not run");
        }
        return services;
    }
}
