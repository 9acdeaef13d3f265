/*
 * Checks StructureFile.transform in all eight frames: each of four headings, with the side turned
 * clockwise or counterclockwise.
 */
package net.zennonor.villagerailways.build;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** The rule halts and tunnel pieces are placed by: file +X turns to the track's heading, file +Z to its side. */
class StructureFileTest {
    @Test
    void transformCarriesFileAxesOntoAlongAndAway() {
        BlockState east = Blocks.OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.EAST);
        BlockState south = east.setValue(StairBlock.FACING, Direction.SOUTH);
        for (Direction along : Direction.Plane.HORIZONTAL) {
            for (Direction away : new Direction[] {along.getClockWise(), along.getCounterClockWise()}) {
                String frame = along + "/" + away;
                // An east stair stands for file +X and must end facing along, and a south stair
                // stands for file +Z and must face away: with along NORTH and away EAST they turn
                // north and east.
                assertEquals(along, StructureFile.transform(east, along, away).getValue(StairBlock.FACING), frame);
                assertEquals(away, StructureFile.transform(south, along, away).getValue(StairBlock.FACING), frame);
            }
        }
    }
}
