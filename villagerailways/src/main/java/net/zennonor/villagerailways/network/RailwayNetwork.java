/*
 * Connects a server world to the network planner. load builds the store under a mod-named folder
 * in the world, reads the saved planner from it, attaches a terrain scorer, and combines the
 * buildability, ocean and structure checks into one path filter. explore turns a block radius into
 * a chunk-aligned rectangle and skips it if already explored. Otherwise it predicts structures in
 * the candidate chunks, turns them into villages, marks the area explored, lets the planner add
 * them and link them, then saves. The three state-changing methods are synchronized on the
 * instance.
 */
package net.zennonor.villagerailways.network;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.LevelResource;
import net.zennonor.villagerailways.VillageRailways;
import net.zennonor.villagerailways.structure.PredictedStructure;
import net.zennonor.villagerailways.structure.StructurePredictor;

/**
 * Ties the planner to a world: villages are found by asking the {@link StructurePredictor} for
 * the chunks of an area, added to the planner, and the network is saved after each change.
 */
public class RailwayNetwork {

    private final StructurePredictor predictor;
    private final NetworkPlanner planner;
    private final NetworkStore store;
    private final OceanFilter oceanFilter;
    private final StructureFilter structureFilter;
    private final NetworkPlanner.PathFilter pathFilter;
    private final Path folder;

    private RailwayNetwork(StructurePredictor predictor, NetworkPlanner planner, NetworkStore store,
                           OceanFilter oceanFilter, boolean seaTubes, StructureFilter structureFilter,
                           NetworkPlanner.PathFilter buildable, Path folder) {
        this.predictor = predictor;
        this.planner = planner;
        this.store = store;
        this.oceanFilter = oceanFilter;
        this.structureFilter = structureFilter;
        // Short-circuit order: a path rejected by buildable is never checked further, and with
        // seaTubes set the ocean check is skipped entirely.
        this.pathFilter = path -> buildable.accepts(path)
                && (seaTubes || oceanFilter.accepts(path))
                && structureFilter.accepts(path);
        this.folder = folder;
    }

    public static RailwayNetwork load(ServerLevel level, StructurePredictor predictor,
                                      NetworkPlanner.PathFilter buildable, PlannerSettings settings,
                                      boolean seaTubes) throws IOException {
        Path folder = level.getServer().getWorldPath(LevelResource.ROOT).resolve(VillageRailways.MOD_ID);
        NetworkStore store = new NetworkStore(folder);
        // The planner's villages, links and explored areas come from whatever the store previously
        // saved, built with these settings.
        NetworkPlanner planner = store.load(settings);
        planner.setRouteScorer(new TerrainScorer(level));
        return new RailwayNetwork(predictor, planner, store, new OceanFilter(level, 64), seaTubes,
                new StructureFilter(StructurePredictor.surfaceObstacles(level), settings.structureMargin()),
                buildable, folder);
    }

    /**
     * Discover the villages around {@code center}, add them, and plan whatever new routes that
     * enables. Returns an empty result when the area was already explored.
     */
    public synchronized Result explore(BlockPos center, int radiusBlocks) throws IOException {
        // Shifting right then left by 4 floors to the start of the containing chunk, also for
        // negatives. For example, centre x -5 with radius 10 gives -15 → -16, and max 5 → 0.
        int minBlockX = ((center.getX() - radiusBlocks) >> 4) << 4;
        int minBlockZ = ((center.getZ() - radiusBlocks) >> 4) << 4;
        int maxBlockX = ((center.getX() + radiusBlocks) >> 4) << 4;
        int maxBlockZ = ((center.getZ() + radiusBlocks) >> 4) << 4;
        // Adding 15 extends the max bounds to the last block of their chunk, so the checked area
        // is -16..15 in the example.
        if (planner.isAreaExplored(minBlockX, minBlockZ, maxBlockX + 15, maxBlockZ + 15)) {
            // Nothing is predicted or saved here; the totals are the planner's current counts and
            // the rejection map is empty.
            return new Result(0, List.of(), planner.villages().size(), planner.links().size(), Map.of());
        }

        List<ChunkPos> candidates = predictor.candidateChunks(minBlockX >> 4, minBlockZ >> 4,
                maxBlockX >> 4, maxBlockZ >> 4);
        List<Village> found = candidates.stream()
                .flatMap(chunk -> predictor.predictAt(chunk).stream())
                .map(RailwayNetwork::toVillage)
                .toList();
        // Counted before addVillages, because after it the planner knows every found village.
        long newCount = found.stream().filter(v -> !planner.knows(v.id())).count();

        // The area is marked before the villages are added, and one save covers both.
        planner.markExplored(minBlockX, minBlockZ, maxBlockX + 15, maxBlockZ + 15);
        List<Link> added = planner.addVillages(found, pathFilter);
        store.save(planner);
        return new Result((int) newCount, added, planner.villages().size(), planner.links().size(),
                planner.lastRejections());
    }

    /** Retries routes through the planner with the current filters, then saves. */
    public synchronized List<Link> retryAll() throws IOException {
        // Uses the same combined filter as explore, so current seaTubes and margin settings apply
        // to retried routes.
        List<Link> added = planner.retryAll(pathFilter);
        store.save(planner);
        return added;
    }

    public synchronized void save() throws IOException {
        store.save(planner);
    }

    public NetworkPlanner planner() {
        return planner;
    }

    public Path folder() {
        return folder;
    }

    public StructureFilter structureFilter() {
        return structureFilter;
    }

    public OceanFilter oceanFilter() {
        return oceanFilter;
    }

    /**
     * The village id is the structure's chunk packed by ChunkPos.asLong, so two structures
     * predicted for one chunk share an id. Only x and z of the centre and boxes are kept.
     */
    private static Village toVillage(PredictedStructure predicted) {
        ChunkPos chunk = predicted.chunk();
        BoundingBox bounds = predicted.bounds();
        BlockPos center = predicted.center();
        List<Box> buildings = predicted.buildings().stream()
                .map(b -> new Box(b.minX(), b.minZ(), b.maxX(), b.maxZ())).toList();
        return new Village(ChunkPos.asLong(chunk.x, chunk.z), predicted.structure(),
                new Point(center.getX(), center.getZ()),
                bounds.minX(), bounds.minZ(), bounds.maxX(), bounds.maxZ(), buildings);
    }

    /**
     * rejections is whatever the planner reported for its last addVillages call, or empty when the
     * area was skipped.
     */
    public record Result(int newVillages, List<Link> added, int villages, int links,
                         Map<NetworkPlanner.Rejection, Integer> rejections) {
        public int newLinks() {
            return added.size();
        }
    }
}
