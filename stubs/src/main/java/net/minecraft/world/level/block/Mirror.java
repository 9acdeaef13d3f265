/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    /** No change. */
    NONE,
    /** Flips along Z: north and south swap. */
    LEFT_RIGHT,
    /** Flips along X: east and west swap. */
    FRONT_BACK;

    public Direction mirror(Direction d) {
        return switch (this) {
            case LEFT_RIGHT -> d.getAxis() == Direction.Axis.Z ? d.getOpposite() : d;
            case FRONT_BACK -> d.getAxis() == Direction.Axis.X ? d.getOpposite() : d;
            case NONE -> d;
        };
    }
}
