/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

public enum Direction {
    DOWN(0, -1, 0, -1, Axis.Y),
    UP(0, 1, 0, -1, Axis.Y),
    NORTH(0, 0, -1, 2, Axis.Z),
    SOUTH(0, 0, 1, 0, Axis.Z),
    WEST(-1, 0, 0, 1, Axis.X),
    EAST(1, 0, 0, 3, Axis.X);

    private final int stepX;
    private final int stepY;
    private final int stepZ;
    private final int data2d;
    private final Axis axis;

    Direction(int stepX, int stepY, int stepZ, int data2d, Axis axis) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.data2d = data2d;
        this.axis = axis;
    }

    public int getStepX() { return stepX; }
    public int getStepY() { return stepY; }
    public int getStepZ() { return stepZ; }
    public int get2DDataValue() { return data2d; }
    public Axis getAxis() { return axis; }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public Direction getCounterClockWise() {
        // For UP or DOWN this throws with the clockwise message, while the game's own switch gives
        // a counter-clockwise message.
        return getClockWise().getOpposite();
    }

    /** The direction closest to the given vector. */
    public static Direction getNearest(float x, float y, float z) {
        Direction best = NORTH;
        float most = Float.MIN_VALUE;
        for (Direction d : values()) {
            float dot = x * d.stepX + y * d.stepY + z * d.stepZ;
            if (dot > most) {
                most = dot;
                best = d;
            }
        }
        return best;
    }

    public String getName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    public enum Axis {
        X, Y, Z;

    }

    public enum Plane implements Iterable<Direction> {
        /**
         * Only HORIZONTAL exists here, while the game also defines VERTICAL with UP and DOWN.
         */
        HORIZONTAL(NORTH, EAST, SOUTH, WEST);

        private final List<Direction> faces;

        Plane(Direction... faces) {
            this.faces = List.of(faces);
        }

        @Override public Iterator<Direction> iterator() {
            return faces.iterator();
        }
    }
}
