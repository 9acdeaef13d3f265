/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** Hangs in the block at {@code pos}, against the face of {@code pos.relative(direction.getOpposite())}. */
public abstract class HangingEntity extends Entity {
    private static final double DEPTH = 1.0 / 16.0;
    private static final double SIDE = 12.0 / 16.0;

    protected final BlockPos pos;
    protected final Direction direction;

    protected HangingEntity(Level level, BlockPos pos, Direction direction) {
        super(level);
        this.pos = pos;
        this.direction = direction;
        double inset = 0.5 - DEPTH / 2;
        setPos(pos.getX() + 0.5 - direction.getStepX() * inset,
                pos.getY() + 0.5 - direction.getStepY() * inset,
                pos.getZ() + 0.5 - direction.getStepZ() * inset);
    }

    public BlockPos getPos() {
        return pos;
    }

    /** A thin slab against the wall: DEPTH along the facing axis, SIDE across. */
    @Override public AABB getBoundingBox() {
        double hx = (direction.getStepX() != 0 ? DEPTH : SIDE) / 2;
        double hy = (direction.getStepY() != 0 ? DEPTH : SIDE) / 2;
        double hz = (direction.getStepZ() != 0 ? DEPTH : SIDE) / 2;
        return new AABB(getX() - hx, getY() - hy, getZ() - hz, getX() + hx, getY() + hy, getZ() + hz);
    }
}
