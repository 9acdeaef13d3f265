package net.zennonor.villagerailways.build;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.decoration.GlowItemFrame;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.zennonor.villagerailways.RailwayConfig;
import net.zennonor.villagerailways.VillageRailways;
import net.zennonor.villagerailways.map.NetworkMapItem;
import net.zennonor.villagerailways.map.NetworkMaps;
import net.zennonor.villagerailways.network.Link;
import net.zennonor.villagerailways.network.NetworkPlanner;
import net.zennonor.villagerailways.network.Point;
import net.zennonor.villagerailways.network.RailwayNetwork;
import net.zennonor.villagerailways.network.StationLayout;
import net.zennonor.villagerailways.network.Village;
import net.zennonor.villagerailways.profile.Section;
import net.zennonor.villagerailways.profile.TerrainSampler;
import net.zennonor.villagerailways.profile.TrackPlan;
import net.zennonor.villagerailways.profile.TrackPlanner;
import net.zennonor.villagerailways.profile.TrackSettings;
import net.zennonor.villagerailways.structure.StructurePredictor;

/**
 * The railway network of one world. Lines are planned square by square around the players on a
 * background thread, and their track is laid as the chunks generate and load.
 */
public class RailwayService {

    /** Side of one planning square, in blocks. */
    private static final int SQUARE = 1024;
    /** How many rings of squares around a position are planned. */
    private static final int PLAN_AHEAD = 3;
    /** Squares on each side of the origin that are planned at start-up. */
    private static final int SPAWN_SQUARES = 2;
    /** Inhabited time, in ticks, after which a chunk counts as lived. */
    private static final int LIVED_TICKS = 2400;
    private static final String OPEN_LAND_FILE = "open-land";

    /** How often, in ticks, lived chunks are marked, players' surroundings planned and map walls updated. */
    private static final int LIVED_CHECK_INTERVAL = 40;
    /** How long one wait for planning lasts before the progress is reported. */
    private static final int PROGRESS_SECONDS = 3;
    /** After this long a chunk stops waiting for its area's planning and generates without it. */
    private static final int MAX_WAIT_SECONDS = 45;
    /** How far around the players the lived-chunk collection looks, in chunks. */
    private static final int LIVED_RADIUS = 12;
    /** How many queued chunks are built per tick. */
    private static final int LATER_PER_TICK = 2;
    /** Margin around an end village within which a trunk keeps a single track unless the land is clear. */
    private static final int SINGLE_NEAR_VILLAGE = 32;
    private static final int WESTERN_REACH = 20;
    /** Distance other lines keep from a line's planned track. */
    private static final int SECOND_RAIL_CLEARANCE = 4;

    private final ServerLevel level;
    private final RailwayNetwork network;
    private final BuildState buildState;
    private final TrackPlanner trackPlanner;
    private final TrackSettings trackSettings;
    private final TerrainSampler terrain;

    /**
     * Lines still to be built; finish removes them.
     */
    private final Map<NetworkPlanner.VillagePair, Link> lines = new ConcurrentHashMap<>();
    /** Empty when a line's track cannot be laid at all. */
    private final Map<NetworkPlanner.VillagePair, Optional<TrackPlan>> plans = new ConcurrentHashMap<>();
    /** Set when the wall maps need to be redrawn. */
    private volatile boolean wallsStale = true;
    /**
     * Number of generation threads currently inside awaitPlanned.
     */
    private final AtomicInteger waiting = new AtomicInteger();
    /** Set once the server ticks; before that a generating chunk waits only for its own square. */
    private volatile boolean ticking;
    /**
     * The clock starts at construction, so the first progress line comes no sooner than
     * PROGRESS_SECONDS later.
     */
    private final AtomicLong lastProgress = new AtomicLong(System.nanoTime());
    /** Each planning step runs once. */
    private final Map<Long, CompletableFuture<Void>> squares = new ConcurrentHashMap<>();
    /** Plans on a single daemon thread. */
    private final ExecutorService planner = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Village Railways planner");
        t.setDaemon(true);
        return t;
    });

    private RailwayService(ServerLevel level, RailwayNetwork network, BuildState buildState,
                           TrackSettings trackSettings) {
        this.level = level;
        this.network = network;
        this.buildState = buildState;
        this.trackSettings = trackSettings;
        this.trackPlanner = new TrackPlanner(level, trackSettings);
        this.terrain = new TerrainSampler(level);
    }

    /** Loads the network and plans the squares around the origin. */
    public static RailwayService start(ServerLevel overworld, RailwayConfig config) throws IOException {
        Path root = overworld.getServer().getWorldPath(LevelResource.ROOT);
        Path folder = root.resolve(VillageRailways.MOD_ID);
        // The overworld region folder is passed along with the mod's folder.
        BuildState buildState = BuildState.load(folder,
                DimensionType.getStorageFolder(Level.OVERWORLD, root).resolve("region"));
        TrackSettings trackSettings = config.trackFor(folder);
        RailwayNetwork network = RailwayNetwork.load(overworld, StructurePredictor.villages(overworld),
                lines -> !buildState.touchesClosed(lines), config.planner(), trackSettings.seaTubes());
        RailwayService service = new RailwayService(overworld, network, buildState, trackSettings);
        network.planner().setUnbuilt(line -> buildState.isUnbuilt(line.key()));
        List<Link> tracks = new ArrayList<>(network.planner().links());
        tracks.addAll(network.planner().stations());
        for (Link line : tracks) {
            // Only lines still PLANNED are tracked; built and blocked ones stay in the network
            // without build work.
            if (line.status() != Link.Status.PLANNED) {
                continue;
            }
            service.lines.put(line.key(), line);
            buildState.register(line, true, service.reachOf(line));
        }
        Path openLand = folder.resolve(OPEN_LAND_FILE);
        // The marker is deleted only after the land has been opened. If opening throws, the marker
        // stays and opening runs again at the next start.
        if (Files.exists(openLand)) {
            service.openExistingLand();
            Files.delete(openLand);
        }
        // The squares around the origin are planned before the server starts.
        for (int sx = -SPAWN_SQUARES; sx < SPAWN_SQUARES; sx++) {
            for (int sz = -SPAWN_SQUARES; sz < SPAWN_SQUARES; sz++) {
                service.planSquare(sx, sz);
                // The squares were planned synchronously just above. The completed futures keep
                // planAround from planning them again and count them as done in planningProgress.
                // The loop bounds cover squares -2 to 1, blocks -2048 to 2047 on each axis.
                service.squares.put(ChunkPos.asLong(sx, sz), CompletableFuture.completedFuture(null));
            }
        }
        return service;
    }

    public RailwayNetwork network() {
        return network;
    }

    /** Requests or withdraws opening the existing land to lines at the next server start. */
    public static void requestOpenLand(Path folder, boolean open) throws IOException {
        Path marker = folder.resolve(OPEN_LAND_FILE);
        if (open) {
            Files.createDirectories(folder);
            // Only the file's existence matters; its text is for whoever reads the folder.
            Files.writeString(marker, "Village Railways opens the existing land to lines at the next start.\n");
        } else {
            Files.deleteIfExists(marker);
        }
    }

    public static boolean isOpenLandRequested(Path folder) {
        return Files.exists(folder.resolve(OPEN_LAND_FILE));
    }

    /** Reopens the blocked lines and stations and retries the planning over the existing land. */
    private void openExistingLand() throws IOException {
        buildState.openExisting();
        // Chunks of already registered lines that were never built are queued again before the
        // blocked lines reopen.
        for (Link line : lines.values()) {
            buildState.requeueUnbuilt(line.key());
        }
        List<Link> reopened = new ArrayList<>();
        List<Link> tracks = new ArrayList<>(network.planner().links());
        tracks.addAll(network.planner().stations());
        for (Link line : tracks) {
            if (line.status() == Link.Status.BLOCKED) {
                network.planner().setStatus(line.key(), Link.Status.PLANNED);
                reopened.add(line.withStatus(Link.Status.PLANNED));
            }
        }
        List<Link> added = network.retryAll();
        addLines(reopened);
        addLines(added);
        buildState.save();
        network.save();
        VillageRailways.LOGGER.info("Opened the existing land to railway lines: {} blocked lines"
                        + " and stations go on, {} new lines and stations; they are built as"
                        + " their chunks load",
                reopened.size(), added.size());
    }

    /** Runs the task on the planning thread, after the planning queued so far. */
    public void afterPlanning(Runnable task) {
        // The planner has one thread, so tasks run in the order they were queued.
        planner.execute(task);
    }

    /** The build progress of a line. */
    public int[] progress(NetworkPlanner.VillagePair line) {
        return buildState.progress(line);
    }

    /** Plans the surroundings of every player in the world. */
    public void planAroundPlayers() {
        for (ServerPlayer player : level.players()) {
            planAround(player.getBlockX(), player.getBlockZ());
        }
    }

    /** Schedules the planning of the own square and its three rings of neighbours. */
    private List<CompletableFuture<Void>> planAround(int x, int z) {
        // floorDiv keeps negative blocks in the right square: block -1 lies in square -1, not 0.
        int cx = Math.floorDiv(x, SQUARE);
        int cz = Math.floorDiv(z, SQUARE);
        List<CompletableFuture<Void>> around = new ArrayList<>();
        for (int t = 0; t <= PLAN_AHEAD; t++) {
            for (int dx = -t; dx <= t; dx++) {
                for (int dz = -t; dz <= t; dz++) {
                    // Only the perimeter of each ring is kept, so t = 0 is the own square and
                    // rings 0 to 3 give 1 + 8 + 16 + 24 = 49 squares, a 7 by 7 block.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != t) {
                        continue;
                    }
                    int ax = cx + dx;
                    int az = cz + dz;
                    // computeIfAbsent gives every square one future only, so a square is planned
                    // once no matter how many chunks or players ask for it. The futures stay in
                    // the map after they complete.
                    around.add(squares.computeIfAbsent(ChunkPos.asLong(ax, az),
                            k -> CompletableFuture.runAsync(() -> planSquare(ax, az), planner)));
                }
            }
        }
        return around;
    }

    /** Plans every square the area touches, then runs {@code done} on the planning thread. */
    public void planArea(BlockPos pos, int halfSide, Runnable done) {
        planner.execute(() -> {
            // Both bounds are inclusive and floored, so an area touching a square by one block
            // still plans it.
            for (int sx = Math.floorDiv(pos.getX() - halfSide, SQUARE);
                 sx <= Math.floorDiv(pos.getX() + halfSide, SQUARE); sx++) {
                for (int sz = Math.floorDiv(pos.getZ() - halfSide, SQUARE);
                     sz <= Math.floorDiv(pos.getZ() + halfSide, SQUARE); sz++) {
                    // These squares are planned directly and are not recorded in squares.
                    planSquare(sx, sz);
                }
            }
            done.run();
        });
    }

    /** Plans the lines of one square. */
    private void planSquare(int cx, int cz) {
        // The centre of square 1 is block 1024 + 512 = 1536. The radius 511 keeps the exploration
        // inside the square.
        BlockPos center = new BlockPos(cx * SQUARE + SQUARE / 2, 0, cz * SQUARE + SQUARE / 2);
        try {
            addLines(network.explore(center, SQUARE / 2 - 1).added());
        } catch (RuntimeException | IOException e) {
            VillageRailways.LOGGER.error("Could not plan railway lines around {}", center, e);
        }
    }

    private void addLines(List<Link> added) {
        if (!added.isEmpty()) {
            // New lines make the wall maps stale.
            wallsStale = true;
            // The new lines shift the lane choices beside them.
            pairings.clear();
        }
        for (Link line : added) {
            forgetStationPlans(line);
            // A line that is planned again starts over.
            if (lines.containsKey(line.key())) {
                buildState.forget(line.key());
                plans.remove(line.key());
            }
            // When the build state refuses the line it is never put in lines, so no chunk builds
            // it.
            if (buildState.register(line, false, reachOf(line))) {
                lines.put(line.key(), line);
                // Lines with chunks already waiting are planned now.
                if (buildState.hasQueued(line.key())) {
                    // Chunks already queued for this line would otherwise find no plan in tick and
                    // be requeued.
                    planOf(line);
                }
            } else {
                // Lines the build state refuses are blocked.
                network.planner().setStatus(line.key(), Link.Status.BLOCKED);
            }
        }
    }

    /**
     * Builds queued chunks that are loaded; every {@value #LIVED_CHECK_INTERVAL} ticks also marks
     * lived chunks, plans around the players and updates the map walls.
     */
    public void tick(int tick) {
        ticking = true;
        // Every 40 ticks, or two seconds at 20 ticks per second.
        if (tick % LIVED_CHECK_INTERVAL == 0) {
            markLivedChunks();
            planAroundPlayers();
            updateMapWalls();
        }
        Map<Long, List<NetworkPlanner.VillagePair>> queued =
                buildState.takeQueued(
                        chunk -> level.getChunkSource().getChunkNow(ChunkPos.getX(chunk), ChunkPos.getZ(chunk)) != null,
                        LATER_PER_TICK);
        for (Map.Entry<Long, List<NetworkPlanner.VillagePair>> entry : queued.entrySet()) {
            ChunkPos pos = new ChunkPos(entry.getKey());
            // A null entry means the plan was never made. An empty Optional means it was made and
            // the track cannot be laid. Keys no longer in lines have been finished and are
            // dropped.
            List<Link> unprofiled = entry.getValue().stream()
                    .filter(key -> plans.get(key) == null)
                    .map(lines::get).filter(Objects::nonNull).toList();
            if (!unprofiled.isEmpty()) {
                // The missing plans are made on the planning thread; the chunk comes back later.
                unprofiled.forEach(line -> planner.execute(() -> planOf(line)));
                entry.getValue().stream().filter(lines::containsKey)
                        .forEach(key -> buildState.requeue(entry.getKey(), key));
                continue;
            }
            // Lines without a plan are left out; the rest are built.
            List<TrackPlan> toBuild = new ArrayList<>();
            // Identity maps are keyed on the plan objects taken from the plans cache, so two equal
            // plans of different lines stay apart.
            Map<TrackPlan, int[]> paired = new IdentityHashMap<>();
            for (NetworkPlanner.VillagePair key : entry.getValue()) {
                Optional<TrackPlan> plan = plans.get(key);
                Link line = lines.get(key);
                if (plan != null && plan.isPresent() && line != null) {
                    toBuild.add(plan.get());
                    paired.put(plan.get(), pairing(line, plan.get()));
                }
            }
            if (!toBuild.isEmpty()) {
                LineBuilder.Reachable ready = (bx, bz) -> level.getChunkSource().getChunkNow(bx, bz) != null;
                LineBuilder.build(level, pos, toBuild, ready, builtWith(toBuild, entry.getValue(), ready),
                        paired, trackSettings);
                for (NetworkPlanner.VillagePair key : entry.getValue()) {
                    // Lines whose plan is empty are not marked built, so they never complete
                    // through this path.
                    if (plans.get(key) != null && plans.get(key).isPresent()) {
                        buildState.markBuilt(entry.getKey(), key);
                    }
                }
            }
            // Every key of the chunk is checked, because a line left out above may still be
            // complete through its other chunks.
            for (NetworkPlanner.VillagePair key : entry.getValue()) {
                if (buildState.isComplete(key)) {
                    finish(key, Link.Status.BUILT);
                }
            }
        }
    }

    /**
     * Hangs the map wall of a trunk station once all its spots are built and loaded, and
     * redraws the wall maps when they are stale.
     */
    private void updateMapWalls() {
        NetworkPlanner planner = network.planner();
        for (Link station : planner.stations()) {
            if (!station.trunk() || station.status() == Link.Status.BLOCKED
                    || NetworkMaps.hasWall(station.key())) {
                continue;
            }
            Optional<TrackPlan> plan = planOf(station);
            if (plan.isEmpty()) {
                continue;
            }
            LineBuilder.MapWall spots = LineBuilder.mapWall(plan.get());
            List<BlockPos> anchors = new ArrayList<>(spots.frames());
            anchors.add(spots.door());
            // Both the spot and the block behind it, which the frame hangs on, must be built and
            // loaded.
            boolean ready = anchors.stream().allMatch(spot ->
                    isBuiltAndLoaded(station, spot)
                            && isBuiltAndLoaded(station, spot.relative(spots.facing().getOpposite())));
            if (ready) {
                hangMapWall(station, plan.get(), spots);
            }
        }
        // The flag is cleared before redrawing, so lines added during the redraw trigger another
        // redraw at the next check.
        if (wallsStale) {
            wallsStale = false;
            NetworkMaps.wallMaps().forEach(id -> NetworkMapItem.redraw(level, planner, id));
        }
    }

    /** The station is built at the block's chunk and that chunk is loaded. */
    private boolean isBuiltAndLoaded(Link station, BlockPos pos) {
        // Shifting by 4 floors toward negative infinity, so block -1 is in chunk -1.
        int cx = pos.getX() >> 4;
        int cz = pos.getZ() >> 4;
        boolean built = station.status() == Link.Status.BUILT
                || buildState.isBuilt(ChunkPos.asLong(cx, cz), station.key());
        return built && level.getChunkSource().getChunkNow(cx, cz) != null;
    }

    private void hangMapWall(Link station, TrackPlan plan, LineBuilder.MapWall wall) {
        // The map centre is the middle point of the station's planned track.
        int mid = plan.length() / 2;
        BlockPos position = new BlockPos(plan.x()[mid], plan.track()[mid], plan.z()[mid]);
        try {
            List<ItemStack> maps = new ArrayList<>(
                    NetworkMapItem.stationWall(level, network.planner(), position));
            List<BlockPos> spots = new ArrayList<>(wall.frames());
            maps.add(NetworkMapItem.stationMap(level, network.planner(), position));
            spots.add(wall.door());
            for (int i = 0; i < maps.size(); i++) {
                // No frame is added where an item frame already hangs.
                BlockPos spot = spots.get(i);
                // An existing frame is left in place, but the wall is still registered below, so
                // that spot is not retried.
                if (level.getEntitiesOfClass(ItemFrame.class, new AABB(spot)).isEmpty()) {
                    GlowItemFrame frame = new GlowItemFrame(level, spot, wall.facing());
                    frame.setItem(maps.get(i), false);
                    level.addFreshEntity(frame);
                }
            }
            // Once registered, hasWall skips this station at every later check.
            NetworkMaps.registerWall(station.key(), maps.stream()
                    .map(map -> map.get(DataComponents.MAP_ID)).toList());
        } catch (IOException e) {
            VillageRailways.LOGGER.error("Could not hang the map wall of the station at {}", position, e);
        }
    }

    /** Marks the loaded chunks around the players that have been inhabited long enough as lived. */
    private void markLivedChunks() {
        for (ServerPlayer player : level.players()) {
            int cx = player.getBlockX() >> 4;
            int cz = player.getBlockZ() >> 4;
            for (int dx = -LIVED_RADIUS; dx <= LIVED_RADIUS; dx++) {
                for (int dz = -LIVED_RADIUS; dz <= LIVED_RADIUS; dz++) {
                    LevelChunk chunk = level.getChunkSource().getChunkNow(cx + dx, cz + dz);
                    // 2400 ticks is two minutes at 20 ticks per second of inhabited time.
                    if (chunk != null && chunk.getInhabitedTime() >= LIVED_TICKS) {
                        buildState.markLived(ChunkPos.asLong(cx + dx, cz + dz));
                    }
                }
            }
        }
    }

    /** Waits for the given squares to be planned, at most {@value #MAX_WAIT_SECONDS} seconds. */
    private void awaitPlanned(List<CompletableFuture<Void>> around) {
        // Returning before the counter is raised keeps planningProgress null when nothing actually
        // waits.
        CompletableFuture<Void> all = CompletableFuture.allOf(around.toArray(CompletableFuture[]::new));
        if (all.isDone()) {
            return;
        }
        waiting.incrementAndGet();
        long started = System.nanoTime();
        try {
            for (;;) {
                try {
                    // The wait runs in slices of PROGRESS_SECONDS so progress can be logged. After
                    // MAX_WAIT_SECONDS in total the chunk generates without its plans, and the
                    // futures keep running.
                    all.get(PROGRESS_SECONDS, TimeUnit.SECONDS);
                    return;
                } catch (TimeoutException e) {
                    if (System.nanoTime() - started > TimeUnit.SECONDS.toNanos(MAX_WAIT_SECONDS)) {
                        VillageRailways.LOGGER.warn(
                                "A chunk waited {} s for railway planning and generates now; the planning goes on",
                                MAX_WAIT_SECONDS);
                        return;
                    }
                    reportProgress();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (ExecutionException e) {
                    // planSquare logs runtime and IO failures itself, so only failures it does not
                    // catch reach here.
                    throw new IllegalStateException("Railway planning failed", e.getCause());
                }
            }
        } finally {
            // This counter decides whether planningProgress reports anything, so it is decreased
            // on every exit.
            waiting.decrementAndGet();
        }
    }

    /** Logs the planning progress at most every {@value #PROGRESS_SECONDS} seconds. */
    private void reportProgress() {
        long now = System.nanoTime();
        long last = lastProgress.get();
        int[] progress = planningProgress();
        // compareAndSet lets only one of several waiting generation threads log in each interval.
        if (progress == null || now - last < TimeUnit.SECONDS.toNanos(PROGRESS_SECONDS)
                || !lastProgress.compareAndSet(last, now)) {
            return;
        }
        VillageRailways.LOGGER.info(
                "Planning railway lines before the land generates: {} of {} areas of {} by {} blocks",
                progress[0], progress[1], SQUARE, SQUARE);
    }

    /** Planned and known squares; {@code null} when no chunk waits for planning. */
    public int[] planningProgress() {
        if (waiting.get() == 0) {
            return null;
        }
        // The count includes the spawn squares, whose futures are complete from the start.
        int done = (int) squares.values().stream().filter(CompletableFuture::isDone).count();
        return new int[] {done, squares.size()};
    }

    /**
     * Lays the planned track of one generating chunk, after waiting for the planning around it.
     */
    public void decorate(WorldGenLevel region, ChunkPos pos) {
        // SQUARE is a multiple of 16, so a chunk never straddles two squares and its minimum
        // corner picks its own.
        List<CompletableFuture<Void>> around = planAround(pos.getMinBlockX(), pos.getMinBlockZ());
        // Before the server ticks, a chunk waits only for its own square.
        if (ticking) {
            awaitPlanned(around);
        } else {
            // This relies on planAround listing the chunk's own square first, since ring 0 is
            // added first. Waiting on the neighbouring rings before the server ticks could stall
            // start-up generation for the whole 7 by 7 block of squares.
            awaitPlanned(around.subList(0, 1));
        }
        List<NetworkPlanner.VillagePair> keys = buildState.decorate(pos);
        List<TrackPlan> toBuild = new ArrayList<>();
        List<NetworkPlanner.VillagePair> built = new ArrayList<>();
        Map<TrackPlan, int[]> paired = new IdentityHashMap<>();
        for (NetworkPlanner.VillagePair key : keys) {
            Link line = lines.get(key);
            if (line == null) {
                continue;
            }
            Optional<TrackPlan> plan = planOf(line);
            if (plan.isEmpty()) {
                // finish removes the line from lines and plans, so it is not handled again.
                finish(key, Link.Status.BLOCKED);
            } else {
                toBuild.add(plan.get());
                built.add(key);
                paired.put(plan.get(), pairing(line, plan.get()));
            }
        }
        if (toBuild.isEmpty()) {
            return;
        }
        // During generation the builder may touch only this chunk and its eight neighbours.
        LineBuilder.Reachable ready = (bx, bz) -> Math.abs(bx - pos.x) <= 1 && Math.abs(bz - pos.z) <= 1;
        LineBuilder.build(region, pos, toBuild, ready, builtWith(toBuild, built, ready), paired,
                trackSettings);
        long packed = ChunkPos.asLong(pos.x, pos.z);
        for (NetworkPlanner.VillagePair key : built) {
            buildState.markBuilt(packed, key);
        }
        for (NetworkPlanner.VillagePair key : built) {
            if (buildState.isComplete(key)) {
                finish(key, Link.Status.BUILT);
            }
        }
    }

    /** Tells the builder whether one of the lines being built is already built in a reachable chunk. */
    private LineBuilder.Built builtWith(List<TrackPlan> toBuild, List<NetworkPlanner.VillagePair> keys,
                                        LineBuilder.Reachable reachable) {
        Map<TrackPlan, NetworkPlanner.VillagePair> keyOf = new IdentityHashMap<>();
        for (NetworkPlanner.VillagePair key : keys) {
            Optional<TrackPlan> plan = plans.get(key);
            if (plan != null && plan.isPresent() && toBuild.contains(plan.get())) {
                keyOf.put(plan.get(), key);
            }
        }
        // The builder asks whether another plan in the same chunk batch is already built at chunk
        // (bx, bz). Plans outside this batch always answer no.
        return (bx, bz, other) -> {
            NetworkPlanner.VillagePair key = keyOf.get(other);
            return key != null && reachable.test(bx, bz)
                    && buildState.isBuilt(ChunkPos.asLong(bx, bz), key);
        };
    }

    /**
     * The planned track of a line or station, cached. Empty when the line has no station at
     * one of its ends or its track cannot be planned.
     */
    public Optional<TrackPlan> planOf(Link line) {
        // The null check tells a plan never made apart from one cached as empty.
        Optional<TrackPlan> cached = plans.get(line.key());
        if (cached != null) {
            return cached;
        }
        NetworkPlanner planner = network.planner();
        if (planner.isStation(line.key())) {
            return cache(line, Optional.of(stationPlan(line)));
        }
        // Lines are planned only between two stations.
        Link fromStation = planner.stationOf(line.from());
        Link toStation = planner.stationOf(line.to());
        if (fromStation == null || toStation == null) {
            return cache(line, Optional.empty());
        }
        List<Link> others = new ArrayList<>(planner.links());
        others.addAll(planner.stations());
        // The line runs reversed when more open two-track station ends lie that way.
        boolean openStart = isTwoTrackEnd(fromStation, line.path().getFirst(),
                StationLayout.Slot.FIRST_END, line);
        boolean openEnd = isTwoTrackEnd(toStation, line.path().getLast(),
                StationLayout.Slot.SECOND_END, line);
        boolean reversedStart = isTwoTrackEnd(toStation, line.path().getLast(),
                StationLayout.Slot.FIRST_END, line);
        boolean reversedEnd = isTwoTrackEnd(fromStation, line.path().getFirst(),
                StationLayout.Slot.SECOND_END, line);
        // The line is reversed only when strictly more open ends lie that way; a tie keeps the
        // path's own direction. With openStart and openEnd at 1 of 2 and both reversed ends open
        // at 2, the line runs reversed.
        boolean reversed = count(reversedStart, reversedEnd) > count(openStart, openEnd);
        if (reversed) {
            openStart = reversedStart;
            openEnd = reversedEnd;
            Link swap = fromStation;
            fromStation = toStation;
            toStation = swap;
        }
        List<Point> path = reversed ? line.path().reversed() : line.path();
        List<Link> fixed = new ArrayList<>();
        // Ends that are not open two-track ends are the single-track ends that trunkDoubled keeps
        // away from.
        if (!openStart) {
            fixed.add(fromStation);
        }
        if (!openEnd) {
            fixed.add(toStation);
        }
        // The track keeps clear of the other lines and stations, except the stations of its own villages.
        List<Link> near = others.stream()
                .filter(other -> !other.key().equals(line.key())
                        && !(planner.isStation(other.key()) && line.connects(other.from())))
                .toList();
        TrackPlanner.Area clear = (bx, bz) -> near.stream()
                .noneMatch(other -> HaltPlanner.passesNear(
                        other.path(), bx, bz, SECOND_RAIL_CLEARANCE));
        TrackPlanner.Area doubled = line.trunk() ? trunkDoubled(planner, fixed, clear) : null;
        // A null from the track planner is cached as empty, and decorate then finishes the line as
        // BLOCKED.
        Optional<TrackPlan> plan = Optional.ofNullable(trackPlanner.plan(path,
                        heightOf(fromStation), heightOf(toStation), doubled, openStart, openEnd, clear))
                // Halts are told where other lines pass near.
                .map(p -> p.withHalts(HaltPlanner.halts(
                        p, terrain::sample,
                        (bx, bz) -> others.stream()
                                .anyMatch(other -> !other.key().equals(line.key())
                                        && HaltPlanner.passesNear(
                                                other.path(), bx, bz, HaltPlanner.OTHER_LINE_CLEARANCE)))));
        // planOf runs on the planning thread and on the server and generation threads. cache keeps
        // whichever plan was stored first, so every caller sees the same plan object.
        return cache(line, plan);
    }

    /** The pairing of each line's plan with the lines beside it; cleared when lines are added. */
    private final Map<NetworkPlanner.VillagePair, int[]> pairings = new ConcurrentHashMap<>();

    /**
     * How each position of a line's plan pairs with the lines beside it: the side, or twice the
     * side, where a tunnel runs beside another at the same height; three times the side beside
     * another line's junction corner; 4 at this line's own corners where another line turns off.
     */
    private int[] pairing(Link line, TrackPlan plan) {
        int[] cached = pairings.get(line.key());
        // A cached pairing of a different length belongs to an earlier plan of the line and is
        // recomputed.
        if (cached != null && cached.length == plan.length()) {
            return cached;
        }
        int[] pairs = new int[plan.length()];
        int[] area = bounds(plan);
        Map<Long, Integer> own = positions(plan);
        for (Link other : network.planner().links()) {
            if (other.key().equals(line.key()) || !overlaps(other.path(), area)) {
                continue;
            }
            Optional<TrackPlan> found = planOf(other);
            if (found.isEmpty()) {
                continue;
            }
            TrackPlan beside = found.get();
            Map<Long, Integer> at = positions(beside);
            // Of two tunnels side by side, only the line with the lower key (first, then second)
            // keeps the plain side. The other one, or a tunnel within two positions of the other's
            // corner, gets twice the side, so the two builds tell each other apart.
            boolean priority = line.key().first() < other.key().first()
                    || (line.key().first() == other.key().first()
                    && line.key().second() < other.key().second());
            for (int i = 0; i < plan.length(); i++) {
                if (plan.sections()[i] != Section.TUNNEL) {
                    continue;
                }
                int side = sideOf(plan, i, at);
                Integer j = side == 0 ? null : at.get(besidePosition(plan, i, side));
                if (j != null && beside.track()[j] == plan.track()[i]
                        && beside.sections()[j] == Section.TUNNEL) {
                    // The side is kept only when this line has priority and the other line has no
                    // corner near j.
                    pairs[i] = priority && !nearCorner(beside, j) ? side : 2 * side;
                }
            }
            // Positions beside a junction corner of the other line.
            for (int i = 0; i < plan.length(); i++) {
                int side = sideOf(plan, i, at);
                if (side != 0 && junction(plan, i, side, beside, at) >= 0) {
                    // A later other line overwrites the values set by earlier ones at the same
                    // position.
                    pairs[i] = LineBuilder.JUNCTION_ON * side;
                }
            }
            // This line's own corners where the other line turns off beside it.
            for (int j = 0; j < beside.length(); j++) {
                int side = sideOf(beside, j, own);
                int corner = side == 0 ? -1 : junction(beside, j, side, plan, own);
                if (corner >= 0) {
                    pairs[corner] = LineBuilder.JUNCTION_OFF;
                }
            }
        }
        pairings.put(line.key(), pairs);
        return pairs;
    }

    /** Whether a corner lies within two positions of {@code i}. */
    private static boolean nearCorner(TrackPlan plan, int i) {
        // The window of two positions each way is clipped at both ends of the plan.
        for (int j = Math.max(0, i - 2); j <= Math.min(plan.length() - 1, i + 2); j++) {
            if (plan.corner()[j]) {
                return true;
            }
        }
        return false;
    }

    private static Map<Long, Integer> positions(TrackPlan plan) {
        Map<Long, Integer> at = new HashMap<>();
        for (int j = 0; j < plan.length(); j++) {
            // ChunkPos.asLong only packs the block x and z into one long here; these are not chunk
            // coordinates. When a plan passes a position twice, the later index wins.
            at.put(ChunkPos.asLong(plan.x()[j], plan.z()[j]), j);
        }
        return at;
    }

    /** The packed position two blocks to the given side of position {@code i}. */
    private static long besidePosition(TrackPlan plan, int i, int side) {
        // The last position has no next one and takes the heading from the previous step. Side 1
        // is counter-clockwise of the heading and side -1 clockwise, both two blocks out.
        Direction toward = (i < plan.length() - 1 ? plan.direction(i, i + 1)
                : plan.direction(i - 1, i)).getCounterClockWise();
        return ChunkPos.asLong(plan.x()[i] + toward.getStepX() * 2 * side,
                plan.z()[i] + toward.getStepZ() * 2 * side);
    }

    /** -1 or 1 when the other line runs on that side, 0 otherwise. */
    private static int sideOf(TrackPlan plan, int i, Map<Long, Integer> other) {
        // Side -1 is tried first and wins when the other line runs on both sides.
        for (int side = -1; side <= 1; side += 2) {
            if (other.containsKey(besidePosition(plan, i, side))) {
                return side;
            }
        }
        return 0;
    }

    /** The index of the other line's corner beside position {@code i} where it turns off, or -1. */
    private static int junction(TrackPlan on, int i, int side, TrackPlan off, Map<Long, Integer> offAt) {
        Integer j = offAt.get(besidePosition(on, i, side));
        // Corners at either end of the other plan are rejected, because both neighbours corner - 1
        // and corner + 1 are read below.
        if (j == null || !off.corner()[j] || j == 0 || j == off.length() - 1) {
            return -1;
        }
        int corner = j;
        int parallel = -1;
        int beside = 0;
        // The neighbour of the corner that lies beside one of i's neighbours is the parallel part.
        // beside is the step along this line that moves away from it.
        for (int n : new int[] {corner - 1, corner + 1}) {
            long at = ChunkPos.asLong(off.x()[n], off.z()[n]);
            if (i > 0 && besidePosition(on, i - 1, side) == at) {
                parallel = n;
                beside = 1;
            } else if (i < on.length() - 1 && besidePosition(on, i + 1, side) == at) {
                parallel = n;
                beside = -1;
            }
        }
        if (parallel < 0) {
            return -1;
        }
        // The other line's position past its corner, away from the parallel part.
        int away = 2 * corner - parallel;
        int before = TunnelTemplate.JUNCTION_RIGHT.entrance.size() - 1 - TunnelTemplate.JUNCTION_CORNER;
        // Both lines must run straight and level around the junction, in tunnel over the
        // template's length.
        for (int t = -TunnelTemplate.JUNCTION_CORNER - 1; t <= before + 1; t++) {
            int j1 = i + t * beside;
            boolean tube = t >= -TunnelTemplate.JUNCTION_CORNER && t <= before;
            if (j1 < 0 || j1 >= on.length() || on.corner()[j1] || on.track()[j1] != on.track()[i]
                    || (tube && on.sections()[j1] != Section.TUNNEL)) {
                return -1;
            }
        }
        for (int t = -TunnelTemplate.JUNCTION_CORNER - 1;
             t <= TunnelTemplate.JUNCTION_TURNED_OUT + 1; t++) {
            int j2 = corner + t * (away - corner);
            boolean tube = t >= -TunnelTemplate.JUNCTION_CORNER
                    && t <= TunnelTemplate.JUNCTION_TURNED_OUT;
            // The corner itself, t = 0, is allowed to be a corner.
            if (j2 < 0 || j2 >= off.length() || (t != 0 && off.corner()[j2])
                    || off.track()[j2] != on.track()[i]
                    || (tube && off.sections()[j2] != Section.TUNNEL)) {
                return -1;
            }
        }
        // The other line must turn away from this one. Its first position past the corner lies
        // three blocks to the side, one further out than the parallel part.
        if (besideFurther(on, i, side) != ChunkPos.asLong(off.x()[away], off.z()[away])) {
            return -1;
        }
        return corner;
    }

    private static long besideFurther(TrackPlan plan, int i, int side) {
        Direction toward = (i < plan.length() - 1 ? plan.direction(i, i + 1)
                : plan.direction(i - 1, i)).getCounterClockWise();
        return ChunkPos.asLong(plan.x()[i] + toward.getStepX() * 3 * side,
                plan.z()[i] + toward.getStepZ() * 3 * side);
    }

    private static int[] bounds(TrackPlan plan) {
        // The array holds min x, min z, max x, max z. An empty plan keeps the extremes, so
        // overlaps finds nothing.
        int[] area = new int[] {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (int i = 0; i < plan.length(); i++) {
            area[0] = Math.min(area[0], plan.x()[i]);
            area[1] = Math.min(area[1], plan.z()[i]);
            area[2] = Math.max(area[2], plan.x()[i]);
            area[3] = Math.max(area[3], plan.z()[i]);
        }
        return area;
    }

    private static boolean overlaps(List<Point> path, int[] area) {
        // The two blocks of slack let a line that runs two blocks beside the plan, where
        // besidePosition looks, still count.
        int slack = 2;
        // Only segments between consecutive points are tested, so a path of fewer than two points
        // never overlaps.
        for (int i = 1; i < path.size(); i++) {
            Point a = path.get(i - 1);
            Point b = path.get(i);
            if (Math.max(a.x(), b.x()) >= area[0] - slack && Math.min(a.x(), b.x()) <= area[2] + slack
                    && Math.max(a.z(), b.z()) >= area[1] - slack && Math.min(a.z(), b.z()) <= area[3] + slack) {
                return true;
            }
        }
        return false;
    }

    private static int count(boolean a, boolean b) {
        return (a ? 1 : 0) + (b ? 1 : 0);
    }

    /** Whether the end is the given end of a two-track station whose outer end no other line uses. */
    private boolean isTwoTrackEnd(Link station, Point end,
                                  StationLayout.Slot slot,
                                  Link line) {
        if (!station.twoTrackStation()) {
            return false;
        }
        StationLayout.Station layout =
                StationLayout.of(station.path(),
                        villageOf(station.from()));
        Point outerEnd = layout.end(slot == StationLayout.Slot.FIRST_END
                ? StationLayout.Slot.OUTER_FIRST
                : StationLayout.Slot.OUTER_SECOND);
        // The comparison uses identity, so only this Link object is excluded, not other objects
        // with its key.
        return layout.end(slot).equals(end)
                && network.planner().links().stream()
                .noneMatch(other -> other != line
                        && (other.path().getFirst().equals(outerEnd)
                        || other.path().getLast().equals(outerEnd)));
    }

    private Village villageOf(long id) {
        return network.planner().villages().stream()
                .filter(v -> v.id() == id).findFirst().orElseThrow();
    }

    /** The reach a line or station is registered with in the build state. */
    private int reachOf(Link line) {
        return network.planner().isStation(line.key()) ? (line.trunk() ? WESTERN_REACH : 8) : 10;
    }

    /**
     * Where a trunk line may run doubled: away from its single-track end villages, or where the
     * land is clear and keeps its distance from those villages and their stations.
     */
    private static TrackPlanner.Area trunkDoubled(NetworkPlanner planner, List<Link> stations,
                                                  TrackPlanner.Area clear) {
        List<Long> ids = stations.stream().map(Link::from).toList();
        List<Village> ends = planner.villages().stream()
                .filter(v -> ids.contains(v.id())).toList();
        int headroom = 10;
        // Doubling is allowed beyond SINGLE_NEAR_VILLAGE of the single-track end villages. Closer
        // in it needs clear land, two blocks beyond the village bounds, and headroom from those
        // villages' stations.
        return (x, z) -> ends.stream().noneMatch(v -> within(v, x, z, SINGLE_NEAR_VILLAGE))
                || (clear.contains(x, z) && ends.stream().noneMatch(v -> within(v, x, z, 2))
                && stations.stream().noneMatch(station -> HaltPlanner.passesNear(
                station.path(), x, z, headroom)));
    }

    private static boolean within(Village village, int x, int z, int margin) {
        return x >= village.minX() - margin && x <= village.maxX() + margin
                && z >= village.minZ() - margin && z <= village.maxZ() + margin;
    }

    /** Forgets the cached plans of the stations at the line's villages. */
    private void forgetStationPlans(Link line) {
        for (long village : new long[] {line.from(), line.to()}) {
            Link station = network.planner().stationOf(village);
            // A station's own plan is kept when the station itself is the line being added.
            if (station != null && !station.key().equals(line.key())) {
                plans.remove(station.key());
            }
        }
    }

    /** Caches the plan unless another thread cached one first, and returns the cached one. */
    private Optional<TrackPlan> cache(Link line, Optional<TrackPlan> planned) {
        Optional<TrackPlan> previous = plans.putIfAbsent(line.key(), planned);
        return previous != null ? previous : planned;
    }

    /** The track height of a station, taken at its middle point. */
    private int heightOf(Link station) {
        // Index 1 is the middle of the station's three-point path.
        return trackPlanner.stationHeight(station.path().get(1));
    }

    private TrackPlan stationPlan(Link station) {
        List<Point> track = station.path();
        if (station.twoTrackStation()) {
            int level = heightOf(station);
            List<Point> second = StationLayout
                    .of(track, villageOf(station.from())).secondTrack();
            return trackPlanner.planStation(track, level)
                    .withSeconds(List.of(trackPlanner.planStationSecond(second, level)))
                    .withWestern(station.trunk())
                    .withSmall(station.twoTracks());
        }
        Point platform = track.get(1);
        // A single-track station gets a junction where a line ends at its middle, and a halt
        // otherwise.
        List<Link> all = network.planner().links();
        Point terminating = null;
        boolean thruUsed = false;
        boolean sidingUsed = false;
        for (Link other : all) {
            List<Point> otherPath = other.path();
            // Both ends of every line are compared with the station's through end, siding end and
            // platform.
            for (int end : new int[] {0, otherPath.size() - 1}) {
                Point atEnd = otherPath.get(end);
                thruUsed |= atEnd.equals(track.get(0));
                sidingUsed |= atEnd.equals(track.get(2));
                if (atEnd.equals(platform)) {
                    // The point next to the platform on the terminating line gives the direction
                    // the junction turns toward.
                    terminating = otherPath.get(end == 0 ? 1 : otherPath.size() - 2);
                }
            }
        }
        List<Point> laid = track;
        // The station is only relaid toward the terminating line when one of its ends is free. The
        // free end is used, and the siding end is preferred when the through end is taken.
        if (terminating != null && (!thruUsed || !sidingUsed)) {
            Point toward = new Point(platform.x() + Integer.signum(terminating.x() - platform.x()),
                    platform.z() + Integer.signum(terminating.z() - platform.z()));
            laid = List.of(
                    sidingUsed ? track.get(2) : track.get(0), platform, toward);
        }
        TrackPlan plan = trackPlanner.planStation(laid, heightOf(station));
        int i = 0;
        // This assumes the platform point is on the laid plan; otherwise the index runs past the
        // arrays.
        while (plan.x()[i] != platform.x() || plan.z()[i] != platform.z()) {
            i++;
        }
        if (terminating == null) {
            return plan.withHalts(new int[] {i});
        }
        // The side the terminating line leaves from picks the junction.
        Direction right = plan.direction(i, i - 1).getClockWise();
        boolean facing = Integer.signum(terminating.x() - platform.x()) == right.getStepX()
                && Integer.signum(terminating.z() - platform.z()) == right.getStepZ();
        // Junctions are encoded as twice the index plus 1 when the line leaves on the right. A
        // platform at index 1 with the line on the right gives 3.
        return plan.withJunctions(new int[] {2 * i + (facing ? 1 : 0)});
    }

    private void finish(NetworkPlanner.VillagePair key, Link.Status status) {
        // Any change of status redraws the wall maps.
        wallsStale = true;
        network.planner().setStatus(key, status);
        buildState.finish(key);
        lines.remove(key);
        plans.remove(key);
    }

    public void save() {
        try {
            network.save();
            buildState.save();
        } catch (IOException e) {
            VillageRailways.LOGGER.error("Could not save the railway network", e);
        }
    }

    /** Stops the planning thread and saves. */
    public void stop() {
        // shutdownNow interrupts the planner and drops queued tasks. The service saves even if
        // planning has not stopped within ten seconds.
        planner.shutdownNow();
        try {
            planner.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        save();
    }
}
