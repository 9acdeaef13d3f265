/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntBinaryOperator;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

/** Lays out a structure's pieces: the start piece first, then streets leading away from it with houses beside them. */
public final class JigsawPlacement {
    private JigsawPlacement() {}

    /**
     * @param ground the first free y above the terrain at a column (x, z)
     */
    public static List<StructurePiece> addPieces(String start, String pool, int streets, RandomSource random,
            int x, int z, IntBinaryOperator ground) {
        // The game grows pieces from pool templates by matching jigsaw blocks and returns an
        // optional generation stub; this lays out boxes from random sizes alone, with no
        // templates, connectors or collision checks between pieces.
        List<StructurePiece> pieces = new ArrayList<>();
        int y = ground.applyAsInt(x, z);
        pieces.add(piece(start + "_" + (1 + random.nextInt(3)), x, z, 1, 0, -4, 4, -4, 4, y, y + 5));
        if (streets == 0) {
            return pieces;
        }
        String type = pool.substring(pool.lastIndexOf('/') + 1);
        for (int d = 0; d < 4; d++) {
            if (random.nextInt(4) == 0) {
                continue;
            }
            int dx = d == 0 ? 1 : d == 2 ? -1 : 0;
            int dz = d == 1 ? 1 : d == 3 ? -1 : 0;
            int along = 5;
            for (int s = 1 + random.nextInt(streets); s > 0; s--) {
                int length = 8 + random.nextInt(8);
                int mid = along + length / 2;
                int streetY = ground.applyAsInt(x + dx * mid, z + dz * mid);
                pieces.add(piece(pool + "/streets/straight_0" + (1 + random.nextInt(6)), x, z, dx, dz,
                        along, along + length - 1, -1, 1, streetY - 1, streetY + 1));
                for (int side = -1; side <= 1; side += 2) {
                    if (random.nextInt(2) == 0) {
                        continue;
                    }
                    int width = 5 + random.nextInt(4);
                    int depth = 5 + random.nextInt(4);
                    int height = 5 + random.nextInt(3);
                    int a0 = mid - width / 2;
                    int c0 = side * 3;
                    int c1 = side * (2 + depth);
                    int houseY = ground.applyAsInt(x + dx * (a0 + width / 2) - dz * (c0 + c1) / 2,
                            z + dz * (a0 + width / 2) + dx * (c0 + c1) / 2);
                    pieces.add(piece(pool + "/houses/" + type + "_small_house_" + (1 + random.nextInt(8)), x, z, dx, dz,
                            a0, a0 + width - 1, c0, c1, houseY, houseY + height));
                }
                along += length;
            }
        }
        return pieces;
    }

    /** A piece spanning a0..a1 along (dx, dz) and c0..c1 across it, measured from (x, z). */
    private static StructurePiece piece(String element, int x, int z, int dx, int dz, int a0, int a1, int c0, int c1,
            int y0, int y1) {
        BoundingBox box = new BoundingBox(x + dx * a0 - dz * c0, y0, z + dz * a0 + dx * c0,
                x + dx * a1 - dz * c1, y1, z + dz * a1 + dx * c1);
        return new PoolElementStructurePiece(
                new SinglePoolElement(ResourceLocation.fromNamespaceAndPath("minecraft", element)), box);
    }
}
