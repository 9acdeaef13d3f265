package net.zennonor.villagerailways;

import java.nio.file.Path;

import net.minecraft.world.level.WorldGenLevel;

/**
 * The loader-specific parts of the mod: where its files live, its version, and how it builds.
 *
 * <p>Each loader answers these differently, so each entry point fills this in once.</p>
 */
public final class Platform {

    /**
     * What each mod loader supplies. Each entry point fills this in once, before the mod is used.
     */
    public interface Services {

        Path configDir();

        Path gameDir();

        /** The mod's version. */
        String version();

        /** Whether this runs on Paper. */
        default boolean paper() {
            return false;
        }

        /**
         * Runs a build step on the level. A loader may override this to build
         * quietly; by default the step just runs.
         */
        default void quietly(WorldGenLevel level, Runnable build) {
            build.run();
        }
    }

    /**
     * Shared by the whole mod. A later call to set replaces the earlier one.
     */
    private static Services services;

    private Platform() {}

    /** Each entry point registers itself here before the mod is used. */
    public static void set(Services services) {
        Platform.services = services;
    }

    /**
     * Throws until an entry point has called set, so a call made too early fails at once.
     */
    public static Services get() {
        if (services == null) {
            throw new IllegalStateException("Village Railways: the loader entry point has not run");
        }
        return services;
    }
}
