/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.level.block.state.properties;

import java.util.function.UnaryOperator;

import net.minecraft.core.Direction;

/**
 * The game's RailShape has no turn; its rail blocks map shapes case by case.
 */
public enum RailShape {
    NORTH_SOUTH(Direction.NORTH, Direction.SOUTH, false),
    EAST_WEST(Direction.EAST, Direction.WEST, false),
    ASCENDING_EAST(Direction.EAST, Direction.WEST, true),
    ASCENDING_WEST(Direction.WEST, Direction.EAST, true),
    ASCENDING_NORTH(Direction.NORTH, Direction.SOUTH, true),
    ASCENDING_SOUTH(Direction.SOUTH, Direction.NORTH, true),
    SOUTH_EAST(Direction.SOUTH, Direction.EAST, false),
    SOUTH_WEST(Direction.SOUTH, Direction.WEST, false),
    NORTH_WEST(Direction.NORTH, Direction.WEST, false),
    NORTH_EAST(Direction.NORTH, Direction.EAST, false);

    /** The two ends; for a slope, the end that rises first. */
    private final Direction first;
    private final Direction second;
    private final boolean ascending;

    RailShape(Direction first, Direction second, boolean ascending) {
        this.first = first;
        this.second = second;
        this.ascending = ascending;
    }

    public boolean isAscending() {
        return ascending;
    }

    /** The shape whose ends are this shape's ends turned (by a rotation or a mirror). */
    public RailShape turn(UnaryOperator<Direction> turn) {
        Direction a = turn.apply(first);
        Direction b = turn.apply(second);
        for (RailShape shape : values()) {
            if (shape.ascending == ascending && (shape.first == a && shape.second == b
                    || !ascending && shape.first == b && shape.second == a)) {
                return shape;
            }
        }
        throw new IllegalStateException("No rail shape from " + a + " to " + b);
    }
}
