/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1;
    private static final long Y_MASK = (1L << Y_BITS) - 1;
    private static final int Z_OFFSET = Y_BITS;
    private static final int X_OFFSET = Y_BITS + XZ_BITS;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static BlockPos containing(Position position) {
        return new BlockPos((int) Math.floor(position.x()), (int) Math.floor(position.y()), (int) Math.floor(position.z()));
    }

    public static long asLong(int x, int y, int z) {
        return ((x & XZ_MASK) << X_OFFSET) | (y & Y_MASK) | ((z & XZ_MASK) << Z_OFFSET);
    }

    public static int getX(long packed) {
        return (int) (packed << (64 - X_OFFSET - XZ_BITS) >> (64 - XZ_BITS));
    }

    public static int getY(long packed) {
        return (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
    }

    public static int getZ(long packed) {
        return (int) (packed << (64 - Z_OFFSET - XZ_BITS) >> (64 - XZ_BITS));
    }

    public static BlockPos of(long packed) {
        return new BlockPos(getX(packed), getY(packed), getZ(packed));
    }

    public long asLong() {
        return asLong(getX(), getY(), getZ());
    }

    public BlockPos immutable() {
        return this;
    }

    /**
     * The game returns this position itself when all three steps are zero; this stub always makes
     * a new, equal one.
     */
    public BlockPos offset(int dx, int dy, int dz) {
        return new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
    }

    public BlockPos offset(Vec3i by) {
        return offset(by.getX(), by.getY(), by.getZ());
    }

    public BlockPos relative(Direction direction) {
        return relative(direction, 1);
    }

    public BlockPos relative(Direction direction, int n) {
        return offset(direction.getStepX() * n, direction.getStepY() * n, direction.getStepZ() * n);
    }

    public BlockPos above() {
        return above(1);
    }

    public BlockPos above(int n) {
        return offset(0, n, 0);
    }

    public BlockPos below() {
        return below(1);
    }

    public BlockPos below(int n) {
        return offset(0, -n, 0);
    }

    /** Every position of the inclusive box; one mutable cursor is reused. */
    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        int minX = Math.min(a.getX(), b.getX()), minY = Math.min(a.getY(), b.getY()), minZ = Math.min(a.getZ(), b.getZ());
        int maxX = Math.max(a.getX(), b.getX()), maxY = Math.max(a.getY(), b.getY()), maxZ = Math.max(a.getZ(), b.getZ());
        return () -> new Iterator<>() {
            private final MutableBlockPos cursor = new MutableBlockPos();
            private int x = minX, y = minY, z = minZ;

            @Override public boolean hasNext() {
                return y <= maxY;
            }

            @Override public BlockPos next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                // This stub walks x fastest, then z, then y; the game walks x, then y, then z, so
                // code that relies on the order sees a different sequence here.
                cursor.set(x, y, z);
                if (++x > maxX) {
                    x = minX;
                    if (++z > maxZ) {
                        z = minZ;
                        y++;
                    }
                }
                return cursor;
            }
        };
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public MutableBlockPos set(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public MutableBlockPos setWithOffset(Vec3i pos, Direction direction) {
            return set(pos.getX() + direction.getStepX(), pos.getY() + direction.getStepY(), pos.getZ() + direction.getStepZ());
        }

        @Override public BlockPos immutable() {
            return new BlockPos(getX(), getY(), getZ());
        }
    }
}
