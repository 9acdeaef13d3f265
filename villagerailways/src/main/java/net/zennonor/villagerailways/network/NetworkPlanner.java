package net.zennonor.villagerailways.network;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongConsumer;
import java.util.function.Predicate;

/** Plans the railway network: a station next to each village, lines between nearby villages and trunk lines between local groups of villages. */
public class NetworkPlanner {
    /** Decides whether a planned stretch is acceptable to the caller. */
    @FunctionalInterface public interface PathFilter { boolean accepts(List<Point> path); }
    /** Grades a finished route; lower is better. */
    @FunctionalInterface public interface RouteScorer { double score(List<Point> path); }

    /** Scores a route by its number of points. */
    public static final RouteScorer FEWEST_CORNERS = path -> path.size();

    /** Why a line could not be planned. */
    public enum Rejection { NO_FREE_SLOT, NO_STATION, NO_WAY_OUT, THROUGH_VILLAGE, TOO_CLOSE_TO_LINE, FILTERED }

    private static final int LINK_CELL = 256, DOUBLE_TRACK = 2, EXIT_MARGIN = 24, MAX_EXIT_LENGTH = 800, SERVED_MARGIN = 4, GROUP_LINK_TRIES = 6, CLUSTER_GAP = 100, MIN_STATION_SPACING = 200;
    /** Extra cost for leaving a two-track station by the end facing away from the other village, and for using its outer tracks. */
    private static final double FAR_END_PENALTY = 3000, OUTER_TRACK_PENALTY = 200;
    /** A moved line may be at most this much longer than before. */
    private static final double MAX_MOVE_STRETCH = 1.5;
    private static final int MAX_VILLAGE_REACH = 256, EXPLORED_CELL = 256, CHUNKS_PER_CELL = 16;
    /** Extra trunk score per line the two villages already have. */
    private static final int TRUNK_LINE_PENALTY = 300;

    private final PlannerSettings settings;
    private final Map<Long, Village> villages = new LinkedHashMap<>();
    private final List<Link> links = new ArrayList<>();
    private final List<Link> stations = new ArrayList<>();
    private final Map<Long, List<Integer>> stationGrid = new HashMap<>();
    private final Map<Long, Integer> stationByVillage = new HashMap<>();
    private final Map<ExitKey, List<Point>> exits = new HashMap<>();
    private final Map<Long, List<Village>> villageGrid = new HashMap<>();
    /** Villages without a station of their own, mapped to the nearby village that serves them. */
    private final Map<Long, Long> served = new HashMap<>();
    private final Map<Long, List<Integer>> linkGrid = new HashMap<>();
    private final Map<Long, List<Integer>> linksByVillage = new HashMap<>(); // maps village_id → list of link indices
    /** Fully explored cells. Reported through {@link #markExplored}. */
    private final Set<Long> exploredCells = new HashSet<>();
    /** Partly explored cells, as a bit per chunk (16×16 chunks): moved to {@link #exploredCells} once every chunk is done. */
    private final Map<Long, long[]> partlyExplored = new HashMap<>();
    /** Pairs waiting for both villages to be inside explored cells. */
    private final Set<VillagePair> deferred = new HashSet<>();
    /** Trunk pairs that could not be linked; cleared by {@link #retryAll}. */
    private final Set<VillagePair> failedTrunks = new HashSet<>();
    /** Every rejection filed during the last planning call. */
    private final Map<Rejection, Integer> lastRejections = new EnumMap<>(Rejection.class);
    /** Whether a line or station is still unbuilt and may be moved or changed. */
    private Predicate<Link> unbuilt = link -> true;
    /** Villages whose stations are being tried as two-track trunk stations. */
    private final Set<Long> tryingWestern = new HashSet<>();
    /** How finished routes are graded. */
    private RouteScorer scorer = FEWEST_CORNERS;

    public NetworkPlanner(PlannerSettings settings) { this.settings = settings; }

    /** Replaces the grader used for the routes planned from now on. */
    public synchronized void setRouteScorer(RouteScorer scorer) { this.scorer = scorer; }

    public NetworkPlanner(PlannerSettings settings, Collection<Village> savedVillages, Collection<Link> savedLinks,
                          Collection<Link> savedStations, Collection<Long> savedExploredCells,
                          Map<Long, long[]> savedPartlyExplored, Collection<VillagePair> savedDeferred,
                          Map<Long, Long> savedServed) {
        this(settings);
        for (Village village : savedVillages) addToGrid(village);
        // Saved lines and stations are added in their saved order, which fixes their indices.
        for (Link link : savedLinks) addLink(link);
        for (Link station : savedStations) addStation(station);
        exploredCells.addAll(savedExploredCells);
        // The bitmaps are cloned so the planner shares no arrays with the caller.
        savedPartlyExplored.forEach((cell, bits) -> partlyExplored.put(cell, bits.clone()));
        deferred.addAll(savedDeferred);
        served.putAll(savedServed);
    }

    /** A planned connection between two villages, unordered. */
    public record VillagePair(long first, long second) {
        /**
         * Ordering the ids makes both argument orders give equal pairs, which the sets and maps
         * keyed by pairs rely on.
         */
        public static VillagePair of(long a, long b) { return new VillagePair(Math.min(a, b), Math.max(a, b)); }
    }

    /** The explored cells, as chunk coordinates floor-divided by {@value #CHUNKS_PER_CELL}. */
    public synchronized List<Long> exploredCells() { return List.copyOf(exploredCells); }

    /** The partly explored cells and their chunk bitmaps (16×16, a bit per chunk), as copies safe to hold. */
    public synchronized Map<Long, long[]> partlyExploredCells() {
        Map<Long, long[]> copy = new HashMap<>();
        partlyExplored.forEach((cell, bits) -> copy.put(cell, bits.clone()));
        return copy;
    }

    /** Villages served by a nearby village's station, mapped to that village. */
    public synchronized Map<Long, Long> servedVillages() { return Map.copyOf(served); }

    /** The village pairs waiting for exploration, still eligible to be linked once both ends are inside explored cells. */
    public synchronized List<VillagePair> deferredPairs() { return List.copyOf(deferred); }

    /** Marks every chunk lying fully inside the block bounds as explored. A cell is promoted to {@link #exploredCells} once all its chunks are explored. */
    public synchronized void markExplored(int minX, int minZ, int maxX, int maxZ) {
        // These are the first and last chunks lying wholly inside the block bounds; chunks the
        // bounds cut are not marked. The same 16 also serves as blocks per chunk here. Example:
        // minX 5 gives chunk 1, because chunk 0 covers blocks 0 to 15. maxX 30 gives floorDiv(31,
        // 16) - 1 = 0, while maxX 31 gives chunk 1.
        int minChunkX = Math.ceilDiv(minX, CHUNKS_PER_CELL), minChunkZ = Math.ceilDiv(minZ, CHUNKS_PER_CELL);
        int maxChunkX = Math.floorDiv(maxX + 1, CHUNKS_PER_CELL) - 1, maxChunkZ = Math.floorDiv(maxZ + 1, CHUNKS_PER_CELL) - 1;
        for (int cellX = Math.floorDiv(minChunkX, CHUNKS_PER_CELL); cellX <= Math.floorDiv(maxChunkX, CHUNKS_PER_CELL); cellX++)
            for (int cellZ = Math.floorDiv(minChunkZ, CHUNKS_PER_CELL); cellZ <= Math.floorDiv(maxChunkZ, CHUNKS_PER_CELL); cellZ++) {
                long key = cellKey(cellX, cellZ);
                // A fully explored cell has no bitmap; skipping it keeps one from being created
                // again.
                if (exploredCells.contains(key)) continue;
                long[] bits = partlyExplored.computeIfAbsent(key, k -> new long[CHUNKS_PER_CELL * CHUNKS_PER_CELL / 64]);
                for (int x = Math.max(minChunkX, cellX * CHUNKS_PER_CELL); x <= Math.min(maxChunkX, cellX * CHUNKS_PER_CELL + CHUNKS_PER_CELL - 1); x++)
                    for (int z = Math.max(minChunkZ, cellZ * CHUNKS_PER_CELL); z <= Math.min(maxChunkZ, cellZ * CHUNKS_PER_CELL + CHUNKS_PER_CELL - 1); z++) {
                        // The bit index is local x times 16 plus local z, from 0 to 255 across
                        // four longs. Example: local x 5 and z 3 give bit 83, which is word 1, bit
                        // 19.
                        int bit = (x - cellX * CHUNKS_PER_CELL) * CHUNKS_PER_CELL + (z - cellZ * CHUNKS_PER_CELL);
                        bits[bit >> 6] |= 1L << (bit & 63);
                    }
                if (Arrays.stream(bits).allMatch(word -> word == -1)) { // every chunk of the cell is explored
                    partlyExplored.remove(key);
                    exploredCells.add(key);
                }
            }
    }

    /** Returns whether every chunk touched by the block bounds is explored. */
    public synchronized boolean isAreaExplored(int minX, int minZ, int maxX, int maxZ) {
        // Unlike markExplored, this tests every chunk the bounds touch, even partly. Bounds with
        // min above max check nothing and return true.
        for (int chunkX = minX >> 4; chunkX <= (maxX >> 4); chunkX++)
            for (int chunkZ = minZ >> 4; chunkZ <= (maxZ >> 4); chunkZ++) {
                long cellKey = cellKey(Math.floorDiv(chunkX, CHUNKS_PER_CELL), Math.floorDiv(chunkZ, CHUNKS_PER_CELL));
                if (!exploredCells.contains(cellKey)) {
                    long[] bits = partlyExplored.get(cellKey);
                    int bit = Math.floorMod(chunkX, CHUNKS_PER_CELL) * CHUNKS_PER_CELL + Math.floorMod(chunkZ, CHUNKS_PER_CELL);
                    if (bits == null || (bits[bit >> 6] & (1L << (bit & 63))) == 0) return false;
                }
            }
        return true;
    }

    public synchronized List<Village> villages() { return List.copyOf(villages.values()); }
    public synchronized List<Link> links() { return List.copyOf(links); }
    public synchronized List<Link> stations() { return List.copyOf(stations); }
    /** Whether this pair is the key of a station track. */
    public synchronized boolean isStation(VillagePair key) {
        Integer first = stationByVillage.get(key.first()), second = stationByVillage.get(key.second());
        return (first != null && stations.get(first).key().equals(key)) || (second != null && stations.get(second).key().equals(key));
    }
    /** The station of a village, or null if it has none. */
    public synchronized Link stationOf(long village) {
        Integer index = stationByVillage.get(village);
        return index == null ? null : stations.get(index);
    }
    public synchronized boolean knows(long villageId) { return villages.containsKey(villageId); }

    /** Integrates newly discovered villages and plans their connections. */
    public synchronized List<Link> addVillages(Collection<Village> batch, PathFilter filter) {
        Set<Long> fresh = new HashSet<>();
        for (Village village : batch)
            if (!villages.containsKey(village.id())) { addToGrid(village); fresh.add(village.id()); }
        // Sorted because each served assignment depends on the ones made before it; the outcome
        // then does not depend on set order.
        fresh.stream().sorted().forEach(this::joinCluster);
        // Squared as a long so that large maxLength values do not overflow int.
        long maxSq = (long) settings.maxLength() * settings.maxLength();
        // Deferred pairs are tried again with every batch and stay deferred until both ends are
        // explored.
        Set<VillagePair> pairs = new HashSet<>(deferred);
        for (long id : fresh) {
            Village a = villages.get(id);
            for (Village b : villagesNear(a.center(), settings.maxLength()))
                if (a.id() != b.id() && a.center().distanceSq(b.center()) <= maxSq) pairs.add(VillagePair.of(a.id(), b.id()));
        }
        return planPairs(pairs, filter);
    }


    /** Plans again every village pair in range that is not linked yet, together with the deferred pairs. */
    public synchronized List<Link> retryAll(PathFilter filter) {
        long maxSq = (long) settings.maxLength() * settings.maxLength();
        Set<VillagePair> pairs = new HashSet<>(deferred);
        for (Village a : villages.values())
            for (Village b : villagesNear(a.center(), settings.maxLength()))
                if (a.id() != b.id() && a.center().distanceSq(b.center()) <= maxSq && !linked(a.id(), b.id()))
                    pairs.add(VillagePair.of(a.id(), b.id()));
        failedTrunks.clear(); // retry after geometry or filters may have changed.
        return planPairs(pairs, filter);
    }


    /** A new village close to another unserved one is served by it; the new village takes over instead if it is larger and the other has no station or lines yet. */
    private void joinCluster(long id) {
        Village village = villages.get(id);
        Village host = null;
        long hostSq = Long.MAX_VALUE;
        // The search radius adds MAX_VILLAGE_REACH to the gap once for each of the two footprints.
        for (Village other : villagesNear(village.center(), CLUSTER_GAP + 2 * MAX_VILLAGE_REACH)) {
            if (other.id() == id || served.containsKey(other.id())) continue;
            int gap = footprintGap(village, other);
            long sq = other.center().distanceSq(village.center());
            // Ties in distance go to the smaller id.
            if (gap < CLUSTER_GAP && (sq < hostSq || sq == hostSq && other.id() < host.id())) { host = other; hostSq = sq; }
        }
        if (host == null) return;
        // A host that already has a station or a line keeps its role, even when the new village is
        // larger.
        boolean hostKept = stationOf(host.id()) != null || !linksOf(host.id()).isEmpty();
        if (!hostKept && area(village) > area(host)) {
            long old = host.id();
            // Everything the old host served moves to the new village before the old host itself
            // becomes served by it.
            served.replaceAll((key, by) -> by == old ? id : by);
            served.put(old, id);
        } else {
            served.put(id, host.id());
        }
    }

    private static int footprintGap(Village a, Village b) {
        // The gap is taken along the axis where the boxes lie furthest apart, and is 0 when they
        // overlap or touch. Example: a.maxX 100 and b.minX 130, with overlapping Z, give 30.
        int dx = Math.max(a.minX() - b.maxX(), b.minX() - a.maxX()), dz = Math.max(a.minZ() - b.maxZ(), b.minZ() - a.maxZ());
        return Math.max(0, Math.max(dx, dz));
    }

    private static long area(Village village) {
        // Bounds are inclusive, hence the +1. The long keeps the product from overflowing int.
        return (long) (village.maxX() - village.minX() + 1) * (village.maxZ() - village.minZ() + 1);
    }

    private List<Link> planPairs(Set<VillagePair> pairs, PathFilter filter) {
        List<VillagePair> order = new ArrayList<>(pairs);
        // The shortest pairs are planned first, so they claim station slots before longer ones.
        // Ties go by id, so the result does not depend on set order.
        order.sort(Comparator.comparingLong(this::lengthSq).thenComparingLong(VillagePair::first).thenComparingLong(VillagePair::second));
        lastRejections.clear();
        List<Link> added = new ArrayList<>();
        for (VillagePair pair : order) {
            // A pair with a served village is dropped, not deferred; served villages get no lines
            // of their own.
            if (served.containsKey(pair.first()) || served.containsKey(pair.second())) { deferred.remove(pair); continue; }
            Village a = villages.get(pair.first()), b = villages.get(pair.second());
            if (!isExplored(a, b)) { deferred.add(pair); continue; }
            deferred.remove(pair);
            Link link = tryLink(a, b, filter, false, added);
            if (link != null) { addLink(link); added.add(link); }
        }
        // Trunks are planned after the local lines because the groups are built from those lines.
        linkGroups(filter, added);
        return added;
    }

    /** Joins local groups with trunk lines: for each pair of groups not yet joined, the best-scoring village pairs are tried, at most {@value #GROUP_LINK_TRIES} of them. */
    private void linkGroups(PathFilter filter, List<Link> added) {
        Map<Long, Long> groups = localGroups();
        Map<Long, Integer> trunks = new HashMap<>();
        Set<GroupPair> existing = new HashSet<>();
        for (Link link : links) if (link.trunk()) {
            long a = groups.get(link.from()), b = groups.get(link.to());
            trunks.merge(a, 1, Integer::sum);
            trunks.merge(b, 1, Integer::sum);
            existing.add(GroupPair.of(a, b));
        }
        long maxSq = (long) settings.maxGroupLength() * settings.maxGroupLength();
        Map<GroupPair, List<VillagePair>> candidates = new HashMap<>();
        for (Village source : villages.values()) {
            long sourceGroup = groups.get(source.id());
            if (served.containsKey(source.id()) || linksOf(source.id()).size() >= settings.maxLinks() || trunks.getOrDefault(sourceGroup, 0)>= settings.maxGroupLinks()) continue;
            for (Village target : villagesNear(source.center(), settings.maxGroupLength())) {
                long targetGroup = groups.get(target.id());
                VillagePair pair = VillagePair.of(source.id(), target.id());
                // Requiring sourceGroup < targetGroup drops pairs inside one group and collects
                // each village pair only once, from the side of its lower group. The target
                // group's trunk limit is checked only when the pairs are tried.
                if (sourceGroup < targetGroup && !served.containsKey(target.id()) && linksOf(target.id()).size() < settings.maxLinks() && source.center().distanceSq(target.center()) <= maxSq && !failedTrunks.contains(pair) && !existing.contains(GroupPair.of(sourceGroup, targetGroup)))
                    candidates.computeIfAbsent(GroupPair.of(sourceGroup, targetGroup), key -> new ArrayList<>()).add(pair);
            }
        }
        Comparator<VillagePair> byDesire = Comparator.comparingDouble(this::trunkScore).thenComparingLong(VillagePair::first).thenComparingLong(VillagePair::second);
        candidates.values().forEach(list -> list.sort(byDesire));
        List<GroupPair> order = new ArrayList<>(candidates.keySet());
        // Group pairs are tried in the order of their best candidate. Every list here has at least
        // one entry, so getFirst does not fail.
        order.sort(Comparator.comparing(pair -> candidates.get(pair).getFirst(), byDesire));
        for (GroupPair key : order) {
            int tried = 0;
            for (VillagePair pair : candidates.get(key)) {
                // Pairs skipped as unexplored do not count towards the tries.
                if (trunks.getOrDefault(key.first(), 0) >= settings.maxGroupLinks() || trunks.getOrDefault(key.second(), 0) >= settings.maxGroupLinks() || tried >= GROUP_LINK_TRIES) break;
                Village a = villages.get(pair.first()), b = villages.get(pair.second());
                if (!isExplored(a, b)) continue;
                tried++;
                Link link = tryLink(a, b, filter, true, added);
                // A failed pair is not tried again until retryAll clears failedTrunks.
                if (link == null) { failedTrunks.add(pair); continue; }
                addLink(link);
                added.add(link);
                trunks.merge(key.first(), 1, Integer::sum);
                trunks.merge(key.second(), 1, Integer::sum);
                // At most one trunk is added per group pair in a call.
                break;
            }
        }
    }
    /** Distance between the two villages plus a penalty for every line either village already has. */
    private double trunkScore(VillagePair key) {
        int connections = linksOf(key.first()).size() + linksOf(key.second()).size();
        // Example: centres 500 apart with 2 lines at each village give 500 + 300 × 4 = 1700.
        return Math.sqrt(lengthSq(key)) + TRUNK_LINE_PENALTY * connections;
    }

    private long lengthSq(VillagePair key) {
        return villages.get(key.first()).center().distanceSq(villages.get(key.second()).center());
    }

    /** Whether both villages and the land around and between them lie in explored cells. */
    private boolean isExplored(Village a, Village b) {
        // The explored check covers the largest village reach plus the village margin around both
        // villages.
        int margin = MAX_VILLAGE_REACH + settings.villageMargin();
        int minX = Math.min(a.minX(), b.minX()) - margin, minZ = Math.min(a.minZ(), b.minZ()) - margin;
        int maxX = Math.max(a.maxX(), b.maxX()) + margin, maxZ = Math.max(a.maxZ(), b.maxZ()) + margin;
        // A cell of 256 blocks equals 16 chunks of 16 blocks, so these keys match the ones
        // markExplored stores.
        for (int cellX = Math.floorDiv(minX, EXPLORED_CELL); cellX <= Math.floorDiv(maxX, EXPLORED_CELL); cellX++)
            for (int cellZ = Math.floorDiv(minZ, EXPLORED_CELL); cellZ <= Math.floorDiv(maxZ, EXPLORED_CELL); cellZ++)
                if (!exploredCells.contains(cellKey(cellX, cellZ))) return false;
        return true;
    }

    /** The local group of each village: villages joined by non-trunk lines or by being served share a group, named by its smallest id. */
    private Map<Long, Long> localGroups() {
        Map<Long, Long> parent = new HashMap<>();
        villages.keySet().forEach(id -> parent.put(id, id));
        List<long[]> edges = new ArrayList<>();
        for (Link link : links) if (!link.trunk()) edges.add(new long[] {link.from(), link.to()});
        served.forEach((id, by) -> edges.add(new long[] {id, by}));
        for (long[] edge : edges) {
            long a = root(parent, edge[0]), b = root(parent, edge[1]);
            // Hanging the larger root under the smaller keeps every root the smallest id of its
            // set, which becomes the group's name.
            if (a != b) parent.put(Math.max(a, b), Math.min(a, b));
        }
        Map<Long, Long> groups = new HashMap<>();
        villages.keySet().forEach(id -> groups.put(id, root(parent, id)));
        return groups;
    }

    private static long root(Map<Long, Long> parent, long id) {
        long r = id;
        while (parent.get(r) != r) r = parent.get(r);
        // Only id itself is repointed; the nodes between it and the root keep their parents.
        parent.put(id, r); // point id straight at its root
        return r;
    }

    private record GroupPair(long first, long second) {
        /**
         * Ordering the group names makes both argument orders give the same key.
         */
        static GroupPair of(long a, long b) { return new GroupPair(Math.min(a, b), Math.max(a, b)); }
    }

    /** Sets the test for which lines and stations are still unbuilt and may be moved or changed. */
    public synchronized void setUnbuilt(Predicate<Link> unbuilt) { this.unbuilt = unbuilt; }

    /** Why the wanted lines were not planned in the last call. */
    public synchronized Map<Rejection, Integer> lastRejections() { return Map.copyOf(lastRejections); }

    /** Replaces the status of a line or station. */
    public synchronized void setStatus(VillagePair key, Link.Status status) {
        for (int i = 0; i < links.size(); i++)
            if (links.get(i).key().equals(key)) links.set(i, links.get(i).withStatus(status));
        for (int i = 0; i < stations.size(); i++)
            if (stations.get(i).key().equals(key)) stations.set(i, stations.get(i).withStatus(status));
    }

    /** Where a way out is looked for: by village, station, leaving slot and which side of the village. */
    private record ExitKey(long village, Point station, StationLayout.Slot slot, int side) { }

    /** The station of a village; if it has none yet, a new one on the first side where one fits, or null if none fits. */
    private Link stationFor(Village village, PathFilter filter) {
        Link existing = stationOf(village.id());
        if (existing != null) return existing;
        // These are up to maxLinks nearest other village centres among those the grid lookup
        // returns; they are passed to StationLayout.candidates.
        List<Point> neighbours = villagesNear(village.center(), settings.maxGroupLength()).stream().filter(other -> other.id() != village.id()).sorted(Comparator.comparingLong(other -> other.center().distanceSq(village.center()))).limit(settings.maxLinks())
                .map(Village::center).toList();
        List<StationLayout.Station> western = StationLayout.candidates(village, neighbours, settings.stationMargin(), StationLayout.HALF_LENGTH);
        List<StationLayout.Station> small = StationLayout.candidates(village, neighbours, settings.stationMargin(), StationLayout.SMALL_HALF_LENGTH);
        // Both candidate lists are walked by the same index, one entry per sector, first sector
        // first.
        for (int sector = 0; sector < western.size(); sector++) {
            boolean fitsWestern = fits(village, western.get(sector), filter);
            boolean fitsSmall = fits(village, small.get(sector), filter);
            // The two-track layout wins when only it fits, or when both fit and the village's hash
            // prefers it.
            if (fitsWestern && (!fitsSmall || prefersWestern(village))) return newStation(village, western.get(sector), true);
            if (fitsSmall) return newStation(village, small.get(sector), false);
        }
        return null;
    }

    private Link newStation(Village village, StationLayout.Station layout, boolean wide) {
        return new Link(village.id(), stationId(village.id(), layout.middle()), trackFacingVillage(layout),
            Link.Status.PLANNED, wide, !wide);
    }

    /** Whether a station layout keeps its distance to other stations, villages and lines, and passes the filter. */
    private boolean fits(Village village, StationLayout.Station layout, PathFilter filter) {
        List<Point> station = trackFacingVillage(layout);
        long spacingSq = (long) MIN_STATION_SPACING * MIN_STATION_SPACING;
        // Index 1 of a station track is taken as its middle. Stations of the same village are
        // exempt from the spacing rule.
        return stations.stream().noneMatch(other -> other.from() != village.id() && other.path().get(1).distanceSq(layout.middle()) < spacingSq) && clearOfOtherVillages(village, station) && !comesTooClose(station, village, village) && filter.accepts(station) && houseFits(village, layout.house(), filter);
    }

    /** Whether a village prefers the wide station when both fit, decided by a hash of its id. */
    private static boolean prefersWestern(Village village) {
        // Multiplying by an odd 64-bit constant mixes the id. The sign bit of the product gives a
        // choice that stays the same for a village across runs.
        return village.id() * 0x9E3779B97F4A7C55L < 0;
    }

    /** The station track, turned so the village lies on its right. */
    private static List<Point> trackFacingVillage(StationLayout.Station layout) {
        List<Point> track = layout.track();
        // (d + 2) % 4 is the reverse of direction d. The track keeps its order when the quarter
        // turn of along points opposite to out, and is reversed otherwise.
        boolean villageOnRight = (layout.along() + 1) % 4 == (layout.out() + 2) % 4;
        return villageOnRight ? track : track.reversed();
    }

    /** The ends of a planned, unbuilt station that are still open for a line. On a two-track station the middle is never offered, nor a slot whose inner end holds a trunk; on a single-track station only slots without an inner end are offered. */
    private List<StationLayout.Slot> freeSlots(Village village, Link station, StationLayout.Station layout) {
        List<StationLayout.Slot> slots = new ArrayList<>();
        // A built station, or one no longer planned, offers no slots, which leads to NO_FREE_SLOT.
        if (station.status() != Link.Status.PLANNED || !unbuilt.test(station)) return slots;
        for (StationLayout.Slot slot : StationLayout.Slot.values()) {
            StationLayout.Slot inner = StationLayout.Station.innerOf(slot);
            boolean spare = station.twoTrackStation() ? slot != StationLayout.Slot.MIDDLE && (inner == null || !isTrunkEnd(village, layout.end(inner))) : inner == null;
            if (spare && !isUsed(village, layout.end(slot)))
                slots.add(slot);
        }
        return slots;
    }

    /** Extra cost per slot of a two-track station: the end facing away from the other village and the outer tracks cost more. */
    private static Map<StationLayout.Slot, Double> slotScores(Link station, StationLayout.Station layout, Village other) {
        if (!station.twoTrackStation()) return Map.of();
        // Example: facing values of 0.9 and −0.9 give first end 0, outer first 200, second end
        // 3000 and outer second 3200.
        boolean firstFaces = facing(layout, StationLayout.Slot.FIRST_END, other) >= facing(layout, StationLayout.Slot.SECOND_END, other);
        double first = firstFaces ? 0 : FAR_END_PENALTY, second = firstFaces ? FAR_END_PENALTY : 0;
        return Map.of(StationLayout.Slot.FIRST_END, first, StationLayout.Slot.OUTER_FIRST, first + OUTER_TRACK_PENALTY, StationLayout.Slot.SECOND_END, second, StationLayout.Slot.OUTER_SECOND, second + OUTER_TRACK_PENALTY);
    }

    private boolean isTrunkEnd(Village village, Point slot) {
        return linksOf(village.id()).stream().anyMatch(link -> link.trunk() && (link.path().getFirst().equals(slot) || link.path().getLast().equals(slot)));
    }

    private boolean isUsed(Village village, Point slot) {
        return linksOf(village.id()).stream().anyMatch(link -> link.path().getFirst().equals(slot) || link.path().getLast().equals(slot));
    }

    /** The way out of the village towards the other village, starting from the chosen slot. Cached per village, station, slot and side. */
    private List<Point> wayOut(Village village, StationLayout.Station station, StationLayout.Slot slot, Point target) {
        int dx = target.x() - village.center().x(), dz = target.z() - village.center().z();
        // Sides are numbered 0 for +x, 1 for +z, 2 for −x and 3 for −z, by the dominant axis
        // towards the target; a tie goes to x. Example: dx −50 and dz 50 give side 2.
        int side = Math.abs(dx) >= Math.abs(dz) ? (dx >= 0 ? 0 : 2) : (dz >= 0 ? 1 : 3);
        ExitKey key = new ExitKey(village.id(), station.middle(), slot, side);
        // A failed search is cached too, as null, until an invalidation removes the key.
        // containsKey tells that null apart from a missing entry.
        if (!exits.containsKey(key)) exits.put(key, findWayOut(village, station, slot, side));
        return exits.get(key);
    }

    private List<Point> findWayOut(Village village, StationLayout.Station station, StationLayout.Slot slot, int side) {
        int beyond = switch (side) {
            case 0 -> village.maxX() + EXIT_MARGIN;
            case 1 -> village.maxZ() + EXIT_MARGIN;
            case 2 -> village.minX() - EXIT_MARGIN;
            default -> village.minZ() - EXIT_MARGIN;
        };
        int reach = EXIT_MARGIN + settings.villageMargin();
        // The village box is widened by EXIT_MARGIN plus the village margin on every side. Ways
        // out and the tracks they must avoid are taken from this window.
        int[] window = {village.minX() - reach, village.minZ() - reach, village.maxX() + reach, village.maxZ() + reach};
        // Slots with an inner end get a narrower band.
        int band = settings.stationMargin() - 1 - (StationLayout.Station.innerOf(slot) != null ? StationLayout.SECOND_TRACK : 0);
        ExitGrid grid = new ExitGrid(window, List.of(new Box(village.minX(), village.minZ(), village.maxX(), village.maxZ())), band);
        // The station house blocks the way unless the village already has a single-track station that is not being converted.
        Link own = stationOf(village.id());
        if (own == null || own.twoTrackStation() || tryingWestern.contains(village.id())) grid.close(station.house());
        tracksIn(window[0], window[1], window[2], window[3], linkGrid, links).forEach(link -> grid.addTrack(link.path()));
        List<List<Point>> tracks = new ArrayList<>(List.of(station.track()));
        tracksIn(window[0], window[1], window[2], window[3], stationGrid, stations).forEach(other -> tracks.add(other.path()));
        for (List<Point> track : tracks) {
            // Only the first two segments of each station track block the way out.
            grid.addTrack(List.of(track.get(0), track.get(1)));
            grid.addTrack(List.of(track.get(1), track.get(2)));
        }
        Point start = station.end(slot);
        return ExitFinder.leave(start, station.leaving(slot), side, beyond, window, grid.blocked(List.of(start)), MAX_EXIT_LENGTH);
    }

    /** Whether a stretch stays clear of every village except the given one. */
    private boolean clearOfOtherVillages(Village a, List<Point> path) {
        int reach = MAX_VILLAGE_REACH + settings.villageMargin();
        int[] window = bounds(path);
        for (Village village : villagesIn(window[0] - reach, window[1] - reach, window[2] + reach, window[3] + reach))
            for (int i = 1; i < path.size(); i++) {
                if (village.id() == a.id()) continue;
                if (village.touches(path.get(i - 1), path.get(i), settings.villageMargin())) return false;
            }
        return true;
    }

    /** Deterministic id for a station, derived from its village and its middle point. */
    private static long stationId(long village, Point middle) {
        int mix = Long.hashCode(village) * 31 + middle.hashCode();
        // The low word always lies between 0x40000000 and 0x7fffffff: bit 30 is set, bit 31 is
        // clear, and the rest comes from a rotated mix.
        return ((long) mix << 32) | 0x40000000L | (Integer.toUnsignedLong(Integer.rotateLeft(mix, 7)) & 0x3fffffffL);
    }

    /** Tries to plan a line between two villages; null, with the reason recorded, if it cannot. */
    private Link tryLink(Village a, Village b, PathFilter filter, boolean trunk, List<Link> added) {
        // An existing line between the pair is also reported as NO_FREE_SLOT.
        if (linksOf(a.id()).size()>= settings.maxLinks() || linksOf(b.id()).size()>= settings.maxLinks() || linked(a.id(), b.id())) return reject(Rejection.NO_FREE_SLOT);
        // Stations created here are not registered yet. They are added only once a route is found,
        // so a rejected line leaves no new station behind.
        Link stationA = stationFor(a, filter), stationB = stationFor(b, filter);
        if (stationA == null || stationB == null) return reject(Rejection.NO_STATION);
        StationLayout.Station layoutA = StationLayout.of(stationA.path(), a), layoutB = StationLayout.of(stationB.path(), b);
        // A trunk first tries the trunk ends of two-track stations, in the direction both stations face best.
        List<StationLayout.Slot> slotsA, slotsB;
        Village from = a, to = b;
        RouteChoice choice = null;
        boolean aFirst = false;
        if (trunk) {
            // The two directions are compared by the summed facing of the ends each would use; a
            // tie favours a's first end.
            aFirst = facing(layoutA, StationLayout.Slot.FIRST_END, b) + facing(layoutB, StationLayout.Slot.SECOND_END, a) >= facing(layoutB, StationLayout.Slot.FIRST_END, a) + facing(layoutA, StationLayout.Slot.SECOND_END, b);
            Link western = aFirst ? westernTrunk(a, b, stationA, stationB, layoutA, layoutB, filter, added) : westernTrunk(b, a, stationB, stationA, layoutB, layoutA, filter, added);
            if (western == null) western = aFirst ? westernTrunk(b, a, stationB, stationA, layoutB, layoutA, filter, added) : westernTrunk(a, b, stationA, stationB, layoutA, layoutB, filter, added);
            if (western != null) return western;
        }
        slotsA = freeSlots(a, stationA, layoutA);
        slotsB = freeSlots(b, stationB, layoutB);
        if (slotsA.isEmpty() || slotsB.isEmpty()) return reject(Rejection.NO_FREE_SLOT);
        if (trunk) {
            for (boolean forward : new boolean[] {true, false}) {
                Village f = forward ? a : b, t = forward ? b : a;
                Link fromStation = forward ? stationA : stationB, toStation = forward ? stationB : stationA;
                List<StationLayout.Slot> fromSlots = trunkSlots(fromStation, forward ? slotsA : slotsB, StationLayout.Slot.FIRST_END), toSlots = trunkSlots(toStation, forward ? slotsB : slotsA, StationLayout.Slot.SECOND_END);
                if (fromSlots.isEmpty() || toSlots.isEmpty()) continue;
                RouteChoice directed = bestRoute(f, t, forward ? layoutA : layoutB, forward ? layoutB : layoutA, fromSlots, toSlots, filter);
                if (directed.path() != null) { choice = directed; from = f; to = t; break; }
            }
            if (choice == null && stationA.twoTrackStation() && stationB.twoTrackStation()) return reject(Rejection.NO_FREE_SLOT); // two-track stations take trunks only at their trunk ends
        }
        // Slot costs steer only local lines; trunks use no bias.
        if (choice == null) choice = bestRoute(a, b, layoutA, layoutB, slotsA, slotsB, trunk ? Map.of() : slotScores(stationA, layoutA, b), trunk ? Map.of() : slotScores(stationB, layoutB, a), filter);
        if (choice.path() == null) return reject(choice.reason());
        // stationOf is still null for a station that stationFor created during this call.
        for (Link station : List.of(stationA, stationB))
            if (stationOf(station.from()) == null) { addStation(station); added.add(station); }
        return new Link(from.id(), to.id(), choice.path(), Link.Status.PLANNED, trunk);
    }

    /** The free slots a trunk may use: on a two-track station only the given end, and only if its outer track is free too. */
    private static List<StationLayout.Slot> trunkSlots(Link station, List<StationLayout.Slot> free, StationLayout.Slot need) {
        if (!station.twoTrackStation()) return free;
        StationLayout.Slot outer = need == StationLayout.Slot.FIRST_END ? StationLayout.Slot.OUTER_FIRST : StationLayout.Slot.OUTER_SECOND;
        return free.contains(need) && free.contains(outer) ? List.of(need) : List.of();
    }

    /** How directly the track leaving a slot points at the other village, from -1 to 1. */
    private static double facing(StationLayout.Station layout, StationLayout.Slot slot, Village other) {
        Point end = layout.end(slot);
        int[] direction = StationLayout.DIRECTIONS[layout.leaving(slot)];
        double dx = other.center().x() - end.x(), dz = other.center().z() - end.z();
        // The divisor is at least 1, so a centre lying on the end itself gives 0 instead of a
        // division by zero.
        return (direction[0] * dx + direction[1] * dz) / Math.max(1, Math.hypot(dx, dz));
    }

    /**
     * Either a route with no reason, or a null route with the reason it failed.
     */
    private record RouteChoice(List<Point> path, Rejection reason) { }

    /** Tries a trunk from the first end of a's station to the second end of b's. Unbuilt lines on those ends are moved aside first and single-track stations become trunk stations; if no route is found, the moves are undone and null is returned. */
    private Link westernTrunk(Village a, Village b, Link stationA, Link stationB, StationLayout.Station layoutA, StationLayout.Station layoutB, PathFilter filter, List<Link> added) {
        List<Link[]> cleared = new ArrayList<>();
        // Snapshot of the added lines, restored on failure so that the moves clearFor records do
        // not remain in the result.
        List<Link> keep = new ArrayList<>(added);
        RouteChoice choice = null;
        if (clearFor(a, layoutA, StationLayout.Slot.FIRST_END, filter, added, cleared) && clearFor(b, layoutB, StationLayout.Slot.SECOND_END, filter, added, cleared) && canBeWestern(a, stationA, layoutA, StationLayout.Slot.FIRST_END, filter, added) && canBeWestern(b, stationB, layoutB, StationLayout.Slot.SECOND_END, filter, added)) {
            tryingWestern.add(a.id());
            tryingWestern.add(b.id());
            // The trial route must see the converted stations, whose houses block the way out. The
            // cache is cleared again afterwards so these trial ways out are not reused.
            exits.keySet().removeIf(key -> key.village() == a.id() || key.village() == b.id()); // cached ways out were found without the converted stations
            choice = bestRoute(a, b, layoutA, layoutB, List.of(StationLayout.Slot.FIRST_END), List.of(StationLayout.Slot.SECOND_END), filter);
            tryingWestern.clear();
            exits.keySet().removeIf(key -> key.village() == a.id() || key.village() == b.id());
        }
        if (choice == null || choice.path() == null) {
            // Moves are undone newest first, so a line moved twice goes back through its
            // intermediate version to the original, which replaceLink finds with indexOf.
            for (Link[] move : cleared.reversed()) replaceLink(move[1], move[0], added); // put the moved lines back
            added.clear();
            added.addAll(keep);
            return null;
        }
        for (Link station : List.of(stationA, stationB)) {
            Integer stored = stationByVillage.get(station.from());
            if (station.twoTrackStation()) {
                if (stored == null) {
                    addStation(station);
                    added.add(station);
                }
                continue;
            }
            Link wide = station.withTrunk(true);
            if (stored == null) { addStation(wide); added.add(wide); }
            else {
                // Replacing in place keeps the index held in stationByVillage.
                stations.set(stored, wide);
                added.removeIf(link -> link.key().equals(wide.key()));
                added.add(wide);
                exits.keySet().removeIf(key -> key.village() == station.from());
            }
        }
        return new Link(a.id(), b.id(), choice.path(), Link.Status.PLANNED, true);
    }

    /** Moves the village's lines off the trunk end, its outer track and the middle onto other free ends. Fails if one of them is built, has nowhere to go or would get much longer. */
    private boolean clearFor(Village village, StationLayout.Station layout, StationLayout.Slot keep, PathFilter filter, List<Link> added, List<Link[]> cleared) {
        StationLayout.Slot partner = keep == StationLayout.Slot.FIRST_END ? StationLayout.Slot.OUTER_FIRST : StationLayout.Slot.OUTER_SECOND;
        List<Point> wanted = List.of(layout.end(keep), layout.end(partner), layout.end(StationLayout.Slot.MIDDLE));
        // linksOf returns a fresh list, so replacing lines inside this loop does not change what
        // is iterated.
        for (Link link : linksOf(village.id())) {
            Point end = link.from() == village.id() ? link.path().getFirst() : link.path().getLast();
            if (!wanted.contains(end)) continue;
            // Lines planned during this call can be moved even if the unbuilt test rejects them.
            if (!added.contains(link) && !unbuilt.test(link)) return false; // built lines are not moved
            List<StationLayout.Slot> spare = new ArrayList<>();
            for (StationLayout.Slot slot : List.of(StationLayout.Slot.FIRST_END, StationLayout.Slot.SECOND_END, StationLayout.Slot.OUTER_FIRST, StationLayout.Slot.OUTER_SECOND))
                if (slot != keep && slot != partner && !isUsed(village, layout.end(slot))) spare.add(slot);
            if (spare.isEmpty()) return false;

            Village neighbour = villages.get(link.other(village.id()));
            StationLayout.Station neighbourLayout = StationLayout.of(stationOf(neighbour.id()).path(), neighbour);
            Point neighbourEnd = link.from() == village.id() ? link.path().getLast() : link.path().getFirst();
            // The neighbour's end of the line must be one of its station's slots; otherwise this
            // throws.
            StationLayout.Slot neighbourSlot = Arrays.stream(StationLayout.Slot.values()).filter(slot -> neighbourLayout.end(slot).equals(neighbourEnd)).findFirst().orElseThrow();
            int pathId = links.indexOf(link);
            // The line keeps its index. It is put back at the same index before replaceLink, which
            // then removes the old path and adds the new one.
            removeFromGrid(linkGrid, link.path(), pathId); // the line's own track must not block its new route
            exits.keySet().removeIf(key -> key.village() == village.id() || key.village() == neighbour.id()); // nor may ways out cached while it stood
            RouteChoice route = link.from() == village.id() ? bestRoute(village, neighbour, layout, neighbourLayout, spare, List.of(neighbourSlot), filter) : bestRoute(neighbour, village, neighbourLayout, layout, List.of(neighbourSlot), spare, filter);
            addToGrid(linkGrid, link.path(), pathId);
            exits.keySet().removeIf(key -> key.village() == village.id() || key.village() == neighbour.id()); // ways out found without the line are stale again
            // Example: a 400-block line may move only to a route of at most 600 blocks.
            if (route.path() == null || length(route.path()) > MAX_MOVE_STRETCH * length(link.path())) return false;
            Link moved = new Link(link.from(), link.to(), route.path(), link.status(), link.trunk());
            replaceLink(link, moved, added);
            cleared.add(new Link[] {link, moved});
        }
        return true;
    }

    /** Exchanges a line for its moved version in the line list, the grid and the added lines. */
    private void replaceLink(Link old, Link moved, List<Link> added) {
        int index = links.indexOf(old);
        removeFromGrid(linkGrid, old.path(), index);
        links.set(index, moved);
        addToGrid(linkGrid, moved.path(), index);
        added.remove(old);
        added.add(moved);
        exits.keySet().removeIf(key -> key.village() == old.from() || key.village() == old.to());
    }

    /** Whether a planned station can carry a trunk at the given end: that end and the middle must be free, and a single-track station must still be changeable and have room for the house. */
    private boolean canBeWestern(Village village, Link station, StationLayout.Station layout, StationLayout.Slot keep, PathFilter filter, List<Link> added) {
        if (station.status() != Link.Status.PLANNED || isUsed(village, layout.end(keep))) return false;
        if (isUsed(village, layout.end(StationLayout.Slot.MIDDLE))) return false;
        if (station.twoTrackStation()) return true;
        // A station already stored, and not added in this call, must still pass the unbuilt test.
        if (stationOf(village.id()) != null && !added.contains(station) && !unbuilt.test(station)) return false; // a built station is not changed
        return houseFits(village, layout.house(), filter);
    }

    /** Whether a station house fits: a block away from other tracks, clear of other villages and accepted by the filter. */
    private boolean houseFits(Village village, Box house, PathFilter filter) {
        // The outline is closed: the first corner repeats at the end so that all four sides are
        // segments.
        List<Point> outline = List.of(new Point(house.minX(), house.minZ()), new Point(house.maxX(), house.minZ()), new Point(house.maxX(), house.maxZ()), new Point(house.minX(), house.maxZ()), new Point(house.minX(), house.minZ()));
        // Tracks are gathered within 2 blocks of the house, which covers touches with a margin of
        // 1.
        List<Link> tracks = new ArrayList<>(tracksIn(house.minX() - 2, house.minZ() - 2, house.maxX() + 2, house.maxZ() + 2, linkGrid, links));
        tracks.addAll(tracksIn(house.minX() - 2, house.minZ() - 2, house.maxX() + 2, house.maxZ() + 2, stationGrid, stations));
        for (Link link : tracks) {
            // The village's own station track is ignored.
            if (stations.contains(link) && link.from() == village.id()) continue;
            boolean own = link.connects(village.id());
            for (int i = 1; i < link.path().size(); i++) {
                if (own && (i == 1 || i == link.path().size() - 1)) continue; // the village's own lines may touch the house with their end segments
                if (house.touches(link.path().get(i - 1), link.path().get(i), 1)) return false;
            }
        }
        return clearOfOtherVillages(village, outline) && filter.accepts(outline);
    }

    private RouteChoice bestRoute(Village a, Village b, StationLayout.Station layoutA, StationLayout.Station layoutB, List<StationLayout.Slot> slotsA, List<StationLayout.Slot> slotsB, PathFilter filter) {
        return bestRoute(a, b, layoutA, layoutB, slotsA, slotsB, Map.of(), Map.of(), filter);
    }

    /** The best route between any pair of the given slots: a way out of each village joined by a candidate route between them, scored by the scorer plus the slot costs. */
    private RouteChoice bestRoute(Village a, Village b, StationLayout.Station layoutA, StationLayout.Station layoutB, List<StationLayout.Slot> slotsA, List<StationLayout.Slot> slotsB, Map<StationLayout.Slot, Double> biasA, Map<StationLayout.Slot, Double> biasB, PathFilter filter) {
        // The same route may come from several slot pairs; it keeps the lowest slot cost.
        Map<List<Point>, Double> candidates = new LinkedHashMap<>();
        List<Box> houses = new ArrayList<>();
        // Houses of stations not placed yet are in no grid, so the candidates are checked against
        // them here.
        if (stationOf(a.id()) == null) houses.add(layoutA.house()); // houses of stations not placed yet
        if (stationOf(b.id()) == null) houses.add(layoutB.house());
        for (StationLayout.Slot slotA : slotsA) {
            for (StationLayout.Slot slotB : slotsB) {
                double bias = biasA.getOrDefault(slotA, 0.0) + biasB.getOrDefault(slotB, 0.0);
                List<Point> outA = wayOut(a, layoutA, slotA, b.center());
                List<Point> outB = wayOut(b, layoutB, slotB, a.center());
                if (outA == null || outB == null) continue;
                Point doorA = outA.getLast(), doorB = outB.getLast();
                boolean mainIsX = Math.abs(doorB.x() - doorA.x()) >= Math.abs(doorB.z() - doorA.z());
                for (List<Point> middle : RouteStepper.candidates(doorA, doorB, mainIsX, settings)) {
                    List<Point> route = joined(outA, middle, outB.reversed());
                    if (route == null || !hasApproaches(route) || hasShortStraight(route)) continue;
                    if (houses.stream().anyMatch(house -> crossesHouse(route, house))) continue;
                    candidates.merge(route, bias, Math::min);
                }
            }
        }
        // NO_WAY_OUT is reported only when no slot pair yields any usable route shape.
        if (candidates.isEmpty()) return new RouteChoice(null, Rejection.NO_WAY_OUT);
        Rejection blocked = null;
        boolean filtered = false;
        List<Point> best = null;
        double bestScore = Double.MAX_VALUE;
        for (Map.Entry<List<Point>, Double> candidate : candidates.entrySet()) {
            List<Point> route = candidate.getKey();
            Rejection check = passesThroughVillage(route, a, b) ? Rejection.THROUGH_VILLAGE : comesTooClose(route, a, b) ? Rejection.TOO_CLOSE_TO_LINE : null;
            // The first blocking reason met is the one kept.
            if (check != null) { blocked = blocked == null ? check : blocked; continue; }
            if (!filter.accepts(route)) { filtered = true; continue; }
            double score = scorer.score(route) + candidate.getValue();
            if (score < bestScore) { best = route; bestScore = score; }
        }
        // FILTERED wins over a blocking reason when both occurred.
        return best != null ? new RouteChoice(best, null) : new RouteChoice(null, filtered ? Rejection.FILTERED : blocked);
    }

    /** Whether an inner segment of the route is shorter than 3 blocks. */
    private static boolean hasShortStraight(List<Point> route) {
        // Starting at 2 and stopping before the last segment leaves the end segments to
        // hasApproaches.
        for (int i = 2; i < route.size() - 1; i++) {
            Point a = route.get(i - 1), b = route.get(i);
            if (Math.abs(b.x() - a.x()) + Math.abs(b.z() - a.z()) < ExitFinder.MIN_RUN) return true;
        }
        return false;
    }

    private static int length(List<Point> route) {
        int total = 0;
        for (int i = 1; i < route.size(); i++) total += Math.abs(route.get(i).x() - route.get(i - 1).x()) + Math.abs(route.get(i).z() - route.get(i - 1).z());
        return total;
    }

    /** Whether an inner segment of the route comes within a block of the house. */
    private static boolean crossesHouse(List<Point> route, Box house) {
        for (int i = 2; i < route.size() - 1; i++)
            if (house.touches(route.get(i - 1), route.get(i), 1)) return true;
        return false;
    }

    /** Whether the route's first and last segments are each at least 12 blocks long. */
    private static boolean hasApproaches(List<Point> route) {
        Point firstA = route.get(0), firstB = route.get(1);
        Point lastA = route.getLast(), lastB = route.get(route.size() - 2);
        return Math.abs(firstB.x() - firstA.x()) + Math.abs(firstB.z() - firstA.z()) >= ExitFinder.APPROACH && Math.abs(lastA.x() - lastB.x()) + Math.abs(lastA.z() - lastB.z()) >= ExitFinder.APPROACH;
    }

    /** Joins the parts into one route of corner points, dropping repeated points and points on a straight run; {@code null} if the route turns back on itself. */
    @SafeVarargs
    private static List<Point> joined(List<Point>... parts) {
        List<Point> route = new ArrayList<>();
        for (List<Point> part : parts) for (Point point : part) {
            if (!route.isEmpty() && route.getLast().equals(point)) continue; // shared endpoint.
            route.add(point);
        }
        List<Point> corners = new ArrayList<>();
        for (Point point : route) {
            if (corners.size()>= 2) {
                int before = ExitFinder.direction(corners.get(corners.size() - 2), corners.getLast());
                int after = ExitFinder.direction(corners.getLast(), point);
                // A reversal means the route doubles back over itself.
                if (before == (after + 2) % 4) return null;
                // A point between two moves in the same direction is not a corner. Example: (0,0),
                // (5,0), (9,0) become (0,0), (9,0).
                if (before == after) corners.removeLast();
            }
            corners.add(point);
        }
        return List.copyOf(corners);
    }

    private Link reject(Rejection reason) {
        lastRejections.merge(reason, 1, Integer::sum);
        return null;
    }

    private boolean passesThroughVillage(List<Point> path, Village a, Village b) {
        int[] bounds = bounds(path);
        int reach = MAX_VILLAGE_REACH + settings.villageMargin();
        for (Village village : villagesIn(bounds[0] - reach, bounds[1] - reach, bounds[2] + reach, bounds[3] + reach))
            for (int i = 1; i < path.size(); i++) {
                boolean own = village.id() == a.id() || village.id() == b.id();
                // The route's own villages get only SERVED_MARGIN; other villages get the full
                // village margin.
                if (village.touches(path.get(i - 1), path.get(i), own ? SERVED_MARGIN : settings.villageMargin())) return true;
            }
        return false;
    }
    /**
     * Whether {@code path} comes closer to an existing line or station than the clearance allows. Near a shared village, lines may run as a double track or leave the village side by side.
     */
    private boolean comesTooClose(List<Point> path, Village a, Village b) {
        int[] bounds = bounds(path);
        int clearance = settings.clearance();
        long clearanceSq = (long) clearance * clearance;
        long doubleTrackSq = DOUBLE_TRACK * DOUBLE_TRACK;
        // Within this distance of the shared village, lines may leave side by side.
        int nearShared = settings.stationMargin() + settings.maxRun();
        List<Link> nearby = new ArrayList<>(tracksIn(bounds[0] - clearance, bounds[1] - clearance, bounds[2] + clearance, bounds[3] + clearance, linkGrid, links));
        List<Link> nearbyStations = tracksIn(bounds[0] - clearance, bounds[1] - clearance, bounds[2] + clearance, bounds[3] + clearance, stationGrid, stations);
        nearby.addAll(nearbyStations);
        for (Link link : nearby) {
            Village shared = link.connects(a.id()) ? a : (link.connects(b.id()) ? b : null);
            // The end segments of the route may touch the station of a village it serves.
            boolean ownStation = shared != null && nearbyStations.contains(link);
            for (int i = 1; i < path.size(); i++) {
                Point p1 = path.get(i - 1), p2 = path.get(i);
                if (ownStation && (i == 1 || i == path.size() - 1)) continue;
                for (int j = 1; j < link.path().size(); j++) {
                    Point q1 = link.path().get(j - 1), q2 = link.path().get(j);
                    // gapSq measures bounding boxes. Two straight runs at z 0 and z 2 that overlap
                    // in x give 4, exactly the double-track gap.
                    long distSq = gapSq(p1, p2, q1, q2);
                    // Anything closer than the double-track gap is rejected, even at a shared
                    // village.
                    if (distSq < doubleTrackSq) return true;
                    if (distSq < clearanceSq && shared != null) {
                        boolean parallel = distSq == doubleTrackSq; // exactly a double-track gap
                        boolean leavingTogether = shared.touches(p1, p2, nearShared) && shared.touches(q1, q2, nearShared);
                        if (!parallel && !leavingTogether) return true;
                    } else if (distSq < clearanceSq) return true;
                }
            }
        }
        // The route must also keep a block away from the houses of two-track stations, except with its end segments at its own stations.
        for (Link station : nearbyStations) {
            if (!station.twoTrackStation()) continue;
            boolean own = station.from() == a.id() || station.from() == b.id();
            Box house = StationLayout.of(station.path(), villages.get(station.from())).house();
            for (int i = 1; i < path.size(); i++) {
                if (own && (i == 1 || i == path.size() - 1)) continue;
                if (house.touches(path.get(i - 1), path.get(i), 1)) return true;
            }
        }
        return false;
    }

    /** Whether the two villages already share a line. */
    private boolean linked(long a, long b) {
        return linksOf(a).stream().anyMatch(link -> link.other(a) == b);
    }
    /** The links given to a village. */
    private List<Link> linksOf(long village) {
        // Indices into links stay valid because the planner only appends to links or replaces an
        // entry in place with set, never removes one. The returned list is fresh, so callers may
        // replace lines while iterating over it.
        return linksByVillage.getOrDefault(village, List.of()).stream().map(links::get).toList();
    }

    private void addToGrid(Village village) {
        villages.put(village.id(), village);
        villageGrid.computeIfAbsent(cellKey(village.center().x(), village.center().z(), settings.maxLength()), key -> new ArrayList<>()).add(village);
    }

    private void addLink(Link link) {
        int pathId = links.size();
        links.add(link);
        linksByVillage.computeIfAbsent(link.from(), k -> new ArrayList<>()).add(pathId);
        linksByVillage.computeIfAbsent(link.to(), k -> new ArrayList<>()).add(pathId);
        addToGrid(linkGrid, link.path(), pathId);
        exits.keySet().removeIf(key -> key.village() == link.from() || key.village() == link.to()); // cached ways out of both villages do not know this line yet
    }

    private void addStation(Link station) {
        // The index recorded is the position the station is about to take.
        stationByVillage.put(station.from(), stations.size());
        addToGrid(stationGrid, station.path(), stations.size());
        stations.add(station);
    }

    private static void removeFromGrid(Map<Long, List<Integer>> grid, List<Point> polyline, int pathId) {
        for (int i = 1; i < polyline.size(); i++) {
            Point a = polyline.get(i - 1), b = polyline.get(i);
            forEachCell(Math.min(a.x(), b.x()), Math.min(a.z(), b.z()), Math.max(a.x(), b.x()), Math.max(a.z(), b.z()), LINK_CELL, cell -> {
                List<Integer> cellLinks = grid.get(cell);
                // The cast makes remove drop the value pathId rather than the element at position
                // pathId.
                if (cellLinks != null) cellLinks.remove((Integer) pathId);
            });
        }
    }

    private static void addToGrid(Map<Long, List<Integer>> grid, List<Point> polyline, int pathId) {
        // A set is used so that a cell crossed by several segments holds the index only once.
        Set<Long> cells = new HashSet<>();
        for (int i = 1; i < polyline.size(); i++) {
            Point a = polyline.get(i - 1), b = polyline.get(i);
            forEachCell(Math.min(a.x(), b.x()), Math.min(a.z(), b.z()), Math.max(a.x(), b.x()), Math.max(a.z(), b.z()), LINK_CELL, cells::add);
        }
        cells.forEach(cell -> grid.computeIfAbsent(cell, k -> new ArrayList<>()).add(pathId));
    }

    private static List<Link> tracksIn(int minX, int minZ, int maxX, int maxZ, Map<Long, List<Integer>> grid, List<Link> all) {
        // The ordered set removes indices found in several cells and keeps them in first-seen
        // order.
        Set<Integer> cells = new LinkedHashSet<>();
        forEachCell(minX, minZ, maxX, maxZ, LINK_CELL, cell -> cells.addAll(grid.getOrDefault(cell, List.of())));
        return cells.stream().map(all::get).toList();
    }

    private List<Village> villagesNear(Point center, int radius) {
        return villagesIn(center.x() - radius, center.z() - radius, center.x() + radius, center.z() + radius);
    }

    private List<Village> villagesIn(int minX, int minZ, int maxX, int maxZ) {
        List<Village> result = new ArrayList<>();
        // Cells are maxLength wide and keyed by village centre, so the result is every village in
        // the touched cells. That is more than the box holds, and callers filter by distance. Each
        // village lies in one cell, so none appears twice.
        forEachCell(minX, minZ, maxX, maxZ, settings.maxLength(), cell -> result.addAll(villageGrid.getOrDefault(cell, List.of())));
        return result;
    }

    private static void forEachCell(int minX, int minZ, int maxX, int maxZ, int cellSize, LongConsumer consumer) {
        for (int cx = Math.floorDiv(minX, cellSize); cx <= Math.floorDiv(maxX, cellSize); cx++)
            for (int cz = Math.floorDiv(minZ, cellSize); cz <= Math.floorDiv(maxZ, cellSize); cz++)
                consumer.accept(cellKey(cx, cz));
    }

    private static long cellKey(int x, int z, int cell) { return cellKey(Math.floorDiv(x, cell), Math.floorDiv(z, cell)); }
    /**
     * The mask keeps a negative cz from sign-extending over cx. Example: cx 1 and cz −1 give
     * 0x00000001FFFFFFFF.
     */
    private static long cellKey(int cx, int cz) { return ((long) cx << 32) | (cz & 0xffffffffL); }

    private static int[] bounds(List<Point> polyline) {
        // An empty polyline leaves the box inverted, with min above max.
        int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (Point point : polyline) {
            box[0] = Math.min(box[0], point.x());
            box[1] = Math.min(box[1], point.z());
            box[2] = Math.max(box[2], point.x());
            box[3] = Math.max(box[3], point.z());
        }
        return box;
    }

    /** The squared gap between the bounding boxes of two segments. */
    static long gapSq(Point p1, Point p2, Point q1, Point q2) {
        // Example: p along z 0 from x 0 to 10 and q along z 5 from x 20 to 30 give dx 10 and dz 5,
        // so the result is 125.
        long dx = Math.max(0, Math.max(Math.min(p1.x(), p2.x()), Math.min(q1.x(), q2.x())) - Math.min(Math.max(p1.x(), p2.x()), Math.max(q1.x(), q2.x())));
        long dz = Math.max(0, Math.max(Math.min(p1.z(), p2.z()), Math.min(q1.z(), q2.z())) - Math.min(Math.max(p1.z(), p2.z()), Math.max(q1.z(), q2.z())));
        return dx * dx + dz * dz;
    }
}
