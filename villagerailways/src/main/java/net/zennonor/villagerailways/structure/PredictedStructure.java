package net.zennonor.villagerailways.structure;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * A structure predicted to start at a known location.
 *
 * @param structure the registered structure id, e.g. "minecraft:village_plains"
 * @param chunk the chunk the structure starts in
 * @param center the center of the structure's first piece
 * @param bounds the whole structure's bounding box
 * @param buildings bounding boxes of the structure's pieces,
 *            without street, terminator and villager pieces
 */
public record PredictedStructure(String structure, ChunkPos chunk, BlockPos center,
                                 BoundingBox bounds, List<BoundingBox> buildings) {
}
