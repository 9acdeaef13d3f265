/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.level.dimension;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record DimensionType(int minY, int height) {
    /** The overworld keeps its files in the world root; other dimensions under dimensions/<namespace>/<path>. */
    public static Path getStorageFolder(ResourceKey<Level> dimension, Path worldRoot) {
        if (dimension == Level.OVERWORLD) {
            return worldRoot;
        }
        return worldRoot.resolve("dimensions").resolve(dimension.location().getNamespace())
                .resolve(dimension.location().getPath());
    }
}
