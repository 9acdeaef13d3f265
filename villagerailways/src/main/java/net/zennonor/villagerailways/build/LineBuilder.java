/*
 * Builds, for one chunk, every planned line that passes near it, along with its second tracks. The
 * constructor puts main lines and their second tracks into one list and records every rail near
 * the chunk. build() then fixes each nearby block's section from the untouched terrain and runs
 * three passes over every line: digging, lining, then track and fittings. After that it places the
 * station templates, fastens or removes blocks that cannot stand, and mends rails in neighbouring
 * chunks already built. The passes share the current plan and planIndex, the lining and repairing
 * flags, and the carved and placed sets, so their order matters. Per-line caches for sections,
 * decks, template slices and bricks are filled on first use, and every later pass reuses them.
 */
package net.zennonor.villagerailways.build;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.RedstoneWallTorchBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.entity.DispenserBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.zennonor.villagerailways.profile.Section;
import net.zennonor.villagerailways.profile.TrackPlan;
import net.zennonor.villagerailways.profile.TrackSettings;

/**
 * Builds the parts of the planned lines that fall into one chunk: cuts,
 * fills, tunnels, bridges and tubes, then the track with its lighting,
 * halts and stations.
 */
public final class LineBuilder {

    /**
     * Torches go where the block's coordinate along the heading is a multiple of 20. At multiples
     * of 40 (isLongGroup) the rails on either side are powered too. Example: along 60 gets a torch
     * only; along 80 gets a torch plus powered neighbours.
     */
    private static final int POWER_SPACING = 20;
    /**
     * Spacing between two parallel tracks. In a cross-section the cell at distance 2 is the tunnel
     * wall, and a pairing value of plus or minus 2 means a parallel track two blocks away.
     */
    private static final int DOUBLE_TRACK = 2;

    /** Pairing marker: a junction's entrance is laid from this block. */
    public static final int JUNCTION_ON = 3;

    /** Pairing marker: a trailing junction ends here. */
    public static final int JUNCTION_OFF = 4;

    /**
     * IN_JUNCTION (3) and IN_CORNER (5) are markers kept in planTemplates' doubled array beside
     * the real doubling values 0, plus or minus 1 and 2, so isPiece can tell them apart.
     */
    private static final int IN_JUNCTION = DOUBLE_TRACK + 1;

    // sentinels for blocks that belong to a junction or a corner piece
    private static final TemplateSlice COVERED = new TemplateSlice(null, null, null, 0, false);
    private static final int IN_CORNER = IN_JUNCTION + 2;
    /**
     * Compared by identity with ==, never with equals: its fields match COVERED's, so as records
     * the two would count as equal.
     */
    private static final TemplateSlice CORNER_PIECE = new TemplateSlice(null, null, null, 0, false);

    /**
     * Tunnel fence posts sit at along multiples of 24, with hanging lanterns 12 past them.
     * Open-line lantern posts also use the 12 offset.
     */
    private static final int LAMP_SPACING = 24;
    /**
     * Frame posts stand where along mod 4 is 2. FRAME_BLEND gives a block a frame when a long deck
     * lies within 4 blocks, so frames begin before the deck does.
     */
    private static final int FRAME_SPACING = 4;
    private static final int FRAME_BLEND = 4;
    /**
     * Deck pillars stand where along mod 8 equals 2 (8 / 4).
     */
    private static final int CAVE_PILLAR_SPACING = 8;
    private static final int MAX_LEG = 48;

    /**
     * A deck run shorter than 10 blocks counts as short: it gets railings instead of a frame, and
     * no brackets or pillars.
     */
    private static final int SHORT_BRIDGE = 10;
    private static final int SHORT_RAILING_PATTERN = 3;
    private static final int LONG_RAILING_PATTERN = 5;
    /**
     * Runs of up to 6 blocks use the 3-block lantern pattern; longer runs use the 5-block one.
     */
    private static final int SHORT_RAILING_BRIDGE = 2 * SHORT_RAILING_PATTERN;

    /**
     * fillUnder places at most 6 blocks, so a fill never reaches far down into a cave.
     */
    private static final int MAX_FILL_UNDER = 6;
    private static final int TREE_CLEARANCE = 20;
    /**
     * Cap on the logs one removeTree call collects; any beyond it stay standing.
     */
    private static final int MAX_TREE_BLOCKS = 512;
    private static final int MAX_FITTING_BLOCKS = 32;
    /**
     * Cobweb runs are chosen once per 30-block stretch of the line.
     */
    private static final int COBWEB_SPACING = 30;
    /**
     * Open bridges beside another track get at most one lantern per 7-block cell on each railing.
     */
    private static final int SCATTERED_LANTERN_CELL = 7;
    /**
     * Radius of the cube searched for leaves and logs around a felled trunk. dropUnsupportedAbove
     * also uses it, checking the three blocks above a cell.
     */
    private static final int LEAF_REACH = 4;
    /**
     * surface scans from 24 above the track down to 47 below it, and falls back to track - 48 when
     * it finds nothing solid. Several column loops also stop after 48 blocks.
     */
    private static final int SCAN_UP = 24;
    private static final int SCAN_DOWN = 48;

    // no neighbour updates and no drops
    private static final int WRITE = 1074;

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final BlockState LANTERN = Blocks.LANTERN.defaultBlockState();
    /**
     * Cobblestone serves as fill, seal, rail bed and support throughout. Oak planks (DECK) are
     * what hasDeckBelow recognises as a deck.
     */
    private static final BlockState STONE = Blocks.COBBLESTONE.defaultBlockState();
    private static final BlockState DECK = Blocks.OAK_PLANKS.defaultBlockState();

    // brick lining of tunnel walls
    private static final BlockState BRICKS = Blocks.STONE_BRICKS.defaultBlockState();
    /**
     * brick picks cracked bricks for 15 of every 100 positions and mossy for the next 12; the rest
     * are plain.
     */
    private static final BlockState CRACKED_BRICKS = Blocks.CRACKED_STONE_BRICKS.defaultBlockState();
    private static final BlockState MOSSY_BRICKS = Blocks.MOSSY_STONE_BRICKS.defaultBlockState();

    private static final BlockState FENCE = Blocks.OAK_FENCE.defaultBlockState();
    /**
     * Bridge railings are spruce, so clearPostAbove and clearFarSide, which look only for oak
     * fences, leave them standing. Both woods still join through joinFences.
     */
    private static final BlockState RAILING = Blocks.SPRUCE_FENCE.defaultBlockState();
    private static final BlockState COBWEB = Blocks.COBWEB.defaultBlockState();

    // underwater tubes
    private static final BlockState GLASS = Blocks.GLASS.defaultBlockState();
    /**
     * Tube walls: a sea lantern at each rib top, prismarine in ribs and floor, glass everywhere
     * else.
     */
    private static final BlockState PRISMARINE = Blocks.PRISMARINE_BRICKS.defaultBlockState();
    private static final BlockState SEA_LANTERN = Blocks.SEA_LANTERN.defaultBlockState();
    private static final BlockState WATER = Blocks.WATER.defaultBlockState();

    private static final String HALT = "halt";
    private static final String WESTERN_STATION = "western_station";
    /**
     * Template coordinates of the cell laid on the line's middle rail block. westernOrigin
     * subtracts them and westernSettings rotates around them, so that cell stays on the rail under
     * every rotation.
     */
    private static final int WESTERN_MIDDLE_X = 18;
    private static final int WESTERN_TRACK_Z = 4;
    private static final int WESTERN_RAIL_Y = 1;
    private static final String SMALL_STATION = "small_station";
    /**
     * The same anchor for the small station template.
     */
    private static final int SMALL_MIDDLE_X = 5;
    private static final int SMALL_TRACK_Z = 3;
    private static final int SMALL_RAIL_Y = 2;
    /**
     * Column of the two dispensers, each one block past its track in z.
     */
    private static final int WESTERN_DISPENSER_X = 22;

    /** The western station's map wall and door, in template coordinates. */
    private static final int WALL_X = 22;
    private static final int WALL_Y = 4;
    private static final int WALL_Z = 16;
    /**
     * The door shares the wall's x and y and sits at z 9 of the template.
     */
    private static final int DOOR_MAP_Z = 9;

    private final WorldGenLevel level;
    private final ChunkPos chunk;
    /**
     * Each main line followed by its second tracks. planIndex and the first entry of every rails
     * value are indices into this list.
     */
    private final List<TrackPlan> plans;

    /** A tunnel template slice laid at one block, or one of the sentinels. */
    private record TemplateSlice(TunnelTemplate template, TunnelTemplate.Slice slice,
                                 Direction forward, int middle, boolean porch) {
    }

    /** The template slice covering a block, whether this line builds it, and the offsets it covers. */
    private record Templated(TemplateSlice slice, boolean own, int low, int high) {
    }

    /**
     * branch points from the main rail to the adjacent end of a second track; single is the
     * heading along the main line that the switch curves onto.
     */
    private record Turnout(Direction branch, Direction single) {
    }

    /** Whether blocks may be placed in a chunk right now. */
    @FunctionalInterface
    public interface Reachable {
        /**
         * Takes chunk coordinates, i.e. block coordinates shifted right by 4.
         */
        boolean test(int chunkX, int chunkZ);
    }

    /** Whether a chunk has already been built for a line. */
    @FunctionalInterface
    public interface Built {
        /**
         * Also takes chunk coordinates. writable passes a main line here, mapping each second
         * track to its main line first.
         */
        boolean test(int chunkX, int chunkZ, TrackPlan line);
    }

    /** The main line of each second track. */
    private final Map<TrackPlan, TrackPlan> lineOf = new HashMap<>();

    /** Tunnel template slice per block of each line. */
    private final Map<TrackPlan, TemplateSlice[]> templateSlices = new HashMap<>();

    /** Blocks of each line whose tunnel walls get bricks. */
    private final Map<TrackPlan, boolean[]> bricked = new HashMap<>();

    /** Indices of the corner pieces each line carries. */
    private final Map<TrackPlan, List<Integer>> cornerPieces = new HashMap<>();

    /** Log positions the templates place themselves, spared when clearing trees. */
    private Set<Long> templateLogs;
    /**
     * Asked by canWrite, section, fallsAway and hasDeckBelow before any read or write outside this
     * chunk.
     */
    private final Reachable reachable;
    /**
     * Per line, one marker per block: plus or minus 1 for a doubled tunnel side, plus or minus 2
     * for a parallel track two blocks away, and plus or minus JUNCTION_ON or JUNCTION_OFF for
     * junction ends. The sign gives the side.
     */
    private final Map<TrackPlan, int[]> paired;
    /**
     * Consulted by writable while repairing, so rails are mended only in neighbours already
     * finished for that line.
     */
    private final Built built;

    /** Whether the build is mending neighbouring chunks after the passes. */
    private boolean repairing;

    /** The line currently being walked, and where it sits in the plan list. */
    private TrackPlan plan;
    /**
     * Kept equal to plans.indexOf(plan). pairSide compares it with the line index stored in rails
     * to skip the line's own rails.
     */
    private int planIndex;

    /** Rails of every line near the chunk, keyed by column: {line index, track height, index}. */
    private final Map<Long, int[]> rails = new HashMap<>();

    /** Section per block of each line, adjusted to the terrain. */
    private final Map<TrackPlan, Section[]> sections = new HashMap<>();

    /** Per block: 0 unknown, 1 no deck, 2 deck. */
    private final Map<TrackPlan, byte[]> decks = new HashMap<>();

    /** Reused for block reads and writes. */
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

    /** Positions dug out while not lining. */
    private final Set<Long> carved = new HashSet<>();

    /** Tube shape of each line within this chunk. */
    private final Map<TrackPlan, TubeShape> tubes = new HashMap<>();

    /** Positions inside a tube, left alone when dropping unsupported blocks. */
    private final Set<Long> tubeInside = new HashSet<>();

    /** Blocks we put down, for fastening what hangs from them. */
    private final Set<Long> placed = new HashSet<>();

    /** Whether the pass is lining blocks instead of digging. */
    private boolean lining;
    /**
     * Supplies cutDepth for cutTop and pillarSpacing for open bridges.
     */
    private final TrackSettings settings;

    /**
     * Puts main lines and their second tracks into plans, and records every rail within 11 blocks
     * of the chunk. Pairing and buffer checks can then look up neighbouring rails of other lines
     * without scanning those lines.
     */
    private LineBuilder(WorldGenLevel level, ChunkPos chunk, List<TrackPlan> lines,
                        Reachable reachable, Built built,
                        Map<TrackPlan, int[]> paired, TrackSettings settings) {
        this.level = level;
        this.paired = paired;

        this.chunk = chunk;
        this.settings = settings;

        // A second track is listed right after its main line and mapped back to it in lineOf. Main
        // lines have no key in lineOf, which is how the rest of the class tells the two kinds
        // apart.
        List<TrackPlan> all = new ArrayList<>();
        for (TrackPlan line : lines) {
            all.add(line);
            for (TrackPlan second : line.seconds()) {
                all.add(second);
                lineOf.put(second, line);
            }
        }
        this.plans = all;
        this.reachable = reachable;
        this.built = built;

        // how far beyond the chunk rails are remembered
        int reach = 11;

        // Where two lines share a column, the one later in plans wins the rails entry.
        for (int p = 0; p < plans.size(); p++) {
            TrackPlan line = plans.get(p);

            for (int i = 0; i < line.length(); i++) {
                int x = line.x()[i], z = line.z()[i];

                if (x >= chunk.getMinBlockX() - reach && x <= chunk.getMaxBlockX() + reach
                        && z >= chunk.getMinBlockZ() - reach && z <= chunk.getMaxBlockZ() + reach) {
                    // ChunkPos.asLong is used only to pack the x and z block coordinates into one
                    // key. The value is {line index, track height, block index}.
                    rails.put(ChunkPos.asLong(x, z), new int[]{p, line.track()[i], i});
                }
            }
        }
    }

    /**
     * Uses a fresh builder for each chunk, so the lazily filled caches and the carved and placed
     * sets never carry over from one chunk to the next. The work runs inside QuietWrites.run for
     * the given level.
     */
    public static void build(WorldGenLevel level, ChunkPos chunk, List<TrackPlan> plans,
                             Reachable reachable, Built built, Map<TrackPlan, int[]> paired,
                             TrackSettings settings) {
        QuietWrites.run(level, () ->
                new LineBuilder(level, chunk, plans, reachable, built, paired, settings).build());
    }

    private void build() {
        // Blocks up to 8 outside the chunk are walked, because a cross-section reaches 7 blocks to
        // each side and can fall into this chunk from a neighbour's rail.
        int minX = chunk.getMinBlockX() - 8;
        int maxX = chunk.getMaxBlockX() + 8;

        int minZ = chunk.getMinBlockZ() - 8;
        int maxZ = chunk.getMaxBlockZ() + 8;

        // decide the sections of every nearby block before anything is dug
        int around = 13;

        // section caches its answer per block, so every later call, even after digging has changed
        // the terrain, gets the answer taken here.
        planIndex = 0;
        while (planIndex < plans.size()) {
            plan = plans.get(planIndex);

            for (int i = 0; i < plan.length(); i++) {
                if (plan.x()[i] < chunk.getMinBlockX() - around || plan.x()[i] > chunk.getMaxBlockX() + around
                        || plan.z()[i] < chunk.getMinBlockZ() - around || plan.z()[i] > chunk.getMaxBlockZ() + around) {
                    continue;
                }

                section(i);
            }
            planIndex++;
        }

        // three passes: digging, then lining, then the track and its fittings
        for (int pass = 0; pass < 3; pass++) {
            // Pass 0 only digs, because clear acts only while lining is false and build only while
            // it is true. Pass 1 lines; pass 2 lays track and fittings.
            lining = (pass == 1);

            // Runs once, after every line has been dug, so blocks left hanging over any line's
            // cutting are removed before lining seals around them.
            if (pass == 1) removeUnsupported();

            planIndex = 0;
            while (planIndex < plans.size()) {
                plan = plans.get(planIndex);

                buildPass(pass, minX, maxX, minZ, maxZ);

                int haltReach = 11;

                // Halts within 11 blocks of the chunk are visited in every pass; buildHalt decides
                // what each pass does.
                for (int halt : plan.halts()) {
                    if (nearChunk(halt, haltReach)) {
                        buildHalt(halt, pass, HaltPlanner.platformSide(plan, halt));
                    }
                }

                for (int junction : plan.junctions()) {
                    // A junction value packs the block index and the branch side: index = value /
                    // 2, and branchSide reads the side from value % 2. The halt goes on the side
                    // opposite the branch.
                    int i = junction / 2;

                    if (nearChunk(i, haltReach)) {
                        buildHalt(i, pass, branchSide(i).getOpposite());
                    }
                }

                // Placed in the lining pass, after digging and before the track pass, which then
                // lays the rails the template skips.
                if (plan.western() && pass == 1) placeWesternHouse();

                planIndex++;
            }
        }

        planIndex = 0;
        while (planIndex < plans.size()) {
            plan = plans.get(planIndex);

            // Dispensers and the small station come after all three passes. The dispensers check
            // for a rail in front of them, and the small station's template, which brings its own
            // rails, goes in after placeTrack has skipped that line.
            if (plan.western()) placeWesternDispensers();
            if (plan.small()) placeSmallStation();

            planIndex++;
        }

        // Runs after all placement, so blocks that now hang from something removed later get
        // supported or taken away.
        secureAttachments();

        // mend the track in already built neighbouring chunks
        repairing = true;

        planIndex = 0;
        while (planIndex < plans.size()) {
            plan = plans.get(planIndex);

            // Only blocks in the 8-block window outside this chunk, whose column lies in a
            // neighbour already built for the line and that carry no rail at track height, are
            // laid again. Spill is cleared for every block of the window.
            for (int i = 0; i < plan.length(); i++) {
                int x = plan.x()[i], z = plan.z()[i];

                if (x < minX || x > maxX || z < minZ || z > maxZ) continue;

                if (!inChunk(x, z) && writable(x, z)
                        && !(level.getBlockState(pos.set(x, plan.track()[i], z)).getBlock() instanceof BaseRailBlock)) {

                    layRailAgain(i);
                }

                clearSpill(i);
            }
            planIndex++;
        }
        repairing = false;
    }

    /**
     * Whether block i lies within reach blocks of the chunk's edges.
     */
    private boolean nearChunk(int i, int reach) {
        return plan.x()[i] >= chunk.getMinBlockX() - reach && plan.x()[i] <= chunk.getMaxBlockX() + reach
                && plan.z()[i] >= chunk.getMinBlockZ() - reach && plan.z()[i] <= chunk.getMaxBlockZ() + reach;
    }

    /**
     * Tubes are built per chunk by buildTubes, for main lines only and only in the dig and lining
     * passes. The per-block loop then handles each block in the 8-block window.
     */
    private void buildPass(int pass, int minX, int maxX, int minZ, int maxZ) {
        if (pass < 2 && !lineOf.containsKey(plan)) buildTubes();

        for (int i = 0; i < plan.length(); i++) {
            int x = plan.x()[i];
            int z = plan.z()[i];

            if (x < minX || x > maxX || z < minZ || z > maxZ) continue;

            // At the first and last blocks the missing neighbour is taken as the straight
            // continuation, so an end always counts as straight.
            Direction back = i > 0 ? plan.direction(i, i - 1) : plan.direction(i, i + 1).getOpposite();
            Direction ahead = i < plan.length() - 1 ? plan.direction(i, i + 1) : back.getOpposite();

            if (pass == 2) {
                // The side passed on is the walk's right-hand side, the same one crossSide gives.
                placeTrack(i, back.getClockWise());
            } else {
                // a corner piece is built as one template
                if (cornerPieces.getOrDefault(plan, List.of()).contains(i)) {
                    // A corner piece is built once, from its centre block. The blocks on its arms
                    // carry CORNER_PIECE, which templated turns into a range covering the whole
                    // cross-section.
                    buildCorner(i);
                }

                // at a bend the cross-section is built for both legs
                buildCrossSection(i, back.getClockWise());

                // A bend block gets the cross-sections of both legs, so the outside corner of the
                // turn is dug and lined too.
                if (back.getAxis() != ahead.getAxis()) {
                    buildCrossSection(i, ahead.getClockWise());
                }
            }
        }
    }

    /**
     * Walks offsets -7 to 7 across the track. Cells inside the template range are left to
     * buildSlice. Cells outside this chunk are only relined, where a tunnel's wall or floor
     * reaches them. All other cells are built by section type, and the owning line's template
     * slice is built last.
     */
    private void buildCrossSection(int i, Direction side) {
        int track = plan.track()[i];
        Section section = section(i);

        if (section == Section.TUBE) return;

        // Frames need headroom up to track + 4, so framed tunnel and deck blocks get
        // clearOverFrame on top of their normal section.
        boolean framed = (section == Section.TUNNEL || section == Section.BRIDGE) && hasFrame(i);
        Templated templated = templated(i);

        for (int offset = -7; offset < 8; offset++) {
            int x = plan.x()[i] + side.getStepX() * offset;
            int z = plan.z()[i] + side.getStepZ() * offset;
            int distance = Math.abs(offset);

            // Trees are cleared only over the track and its walls, at offsets within 2.
            if (distance <= DOUBLE_TRACK) {
                clearTrees(x, z, track);
            }

            // cells covered by a template slice are built from the template, except porches
            if (templated != null && !templated.slice().porch()
                    && offset >= templated.low() && offset <= templated.high()) continue;

            // Outside the chunk only a tunnel's floor, roof and wall are patched, and only in a
            // reachable neighbour during lining.
            if (!inChunk(x, z)) {
                if (lining && section == Section.TUNNEL && distance <= DOUBLE_TRACK
                        && canWrite(x, z)) resealNeighbour(i, x, z, track, distance);
                continue;
            }

            switch (section) {
                case TUNNEL -> buildTunnel(i, x, z, track, distance);
                case BRIDGE -> buildBridge(i, x, z, track, offset);
                default -> buildOpen(i, x, z, track, distance, section);
            }

            if (framed) clearOverFrame(x, z, track, distance);
        }

        if (templated != null && templated.own()) buildSlice(i, templated.slice());
    }

    /** Digs out the line's tube in this chunk, then lines it with glass and prismarine. */
    private void buildTubes() {
        // computeIfAbsent records nothing when TubeShape.of returns null, so a line with no tube
        // in this chunk is asked again in the next pass.
        TubeShape tube = tubes.computeIfAbsent(plan, line -> TubeShape.of(line, chunk));
        if (tube == null) return;

        for (int x = chunk.getMinBlockX(); x <= chunk.getMaxBlockX(); x++) {
            for (int z = chunk.getMinBlockZ(); z <= chunk.getMaxBlockZ(); z++) {
                if (!tube.covers(x, z)) continue;
                int track = tube.track(x, z);

                // top tracks the highest tube cell in the column; it stays at track - 2 when the
                // column has no tube cells.
                int top = track - 2;

                // Scans track - 2 to track + 6. Inside cells are dug and remembered in tubeInside
                // during the dig pass. Wall cells are set during lining, except where some line
                // dug them out.
                for (int y = track - 2; y <= track + 6; y++) {
                    if (tube.inside(x, y, z)) {
                        if (!lining) {
                            clear(x, y, z);
                            tubeInside.add(BlockPos.asLong(x, y, z));
                        }
                        top = y;
                    } else if (tube.isWall(x, y, z)) {
                        if (lining && !carved.contains(BlockPos.asLong(x, y, z))) {
                            set(x, y, z, tube.isRibTop(x, y, z) ? SEA_LANTERN
                                    : (tube.isRib(x, z) || tube.isFloor(x, y, z)) ? PRISMARINE : GLASS);
                        }
                        top = y;
                    }
                }

                // Kelp and seagrass standing on the tube are turned to water, from the block above
                // the highest tube cell upward.
                if (lining) clearSeaPlants(x, top + 1, z);
            }
        }

        // a prismarine column under each rib
        if (lining) {
            // Each rib gets a prismarine column from below the tube floor down to dry ground, for
            // its columns inside this chunk.
            for (TubeShape.Rib rib : tube.ribs()) {
                for (int[] column : TubeShape.columns(rib)) {
                    if (inChunk(column[0], column[1])) {
                        tubeColumn(column[0], rib.track() - 2, column[1]);
                    }
                }
            }
        }
    }

    /** Replaces kelp and seagrass above the tube with water. */
    private void clearSeaPlants(int x, int fromY, int z) {
        // Stops at the first block that is not kelp or seagrass, so only an unbroken plant column
        // directly above is replaced.
        for (int y = fromY; y < level.getMaxBuildHeight() - 1; y++) {
            BlockState state = level.getBlockState(pos.set(x, y, z));

            if (!state.is(Blocks.KELP) && !state.is(Blocks.KELP_PLANT)
                    && !state.is(Blocks.SEAGRASS) && !state.is(Blocks.TALL_SEAGRASS)) break;

            set(x, y, z, WATER);
        }
    }

    /** A prismarine column down to solid ground. */
    private void tubeColumn(int x, int fromY, int z) {
        // Goes at most 48 blocks down and stops at the first solid, fluid-free block; water and
        // empty cells above it become prismarine.
        for (int y = fromY; y > fromY - SCAN_DOWN; y--) {
            BlockState state = level.getBlockState(pos.set(x, y, z));
            if (state.isSolid() && state.getFluidState().isEmpty()) break;

            set(x, y, z, PRISMARINE);
        }
    }

    /** Builds one block's slice of a tunnel template: dug cells, shell, fittings and the odd cobweb. */
    private void buildSlice(int i, TemplateSlice slice) {
        // Handles each template cell. Outside the chunk only WALL cells are lined, with stone
        // written straight to the level, bypassing set and not recorded in placed. Inside the
        // chunk the dig pass clears CLEAR cells. Lining then places the cobweb, seals WALL cells
        // and sets BLOCK cells to the template's state turned to forward.
        TunnelTemplate template = slice.template();
        // Porch slices get no cobweb.
        int[] cobweb = slice.porch() ? null : cobweb(i, slice);
        BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();

        for (int up = template.minUp; up <= template.maxUp; up++) {
            for (int across = template.minAcross; across <= template.maxAcross; across++) {
                cell(plan, i, slice, across, up, cell);

                int x = cell.getX();
                int y = cell.getY();
                int z = cell.getZ();

                byte kind = template.kind(slice.slice(), across, up);

                if (!inChunk(x, z)) {
                    if (lining && kind == TunnelTemplate.WALL && canWrite(x, z)
                            && needsLining(level.getBlockState(pos.set(x, y, z)))) {
                        level.setBlock(pos, STONE, WRITE);
                    }
                } else if (!lining) {
                    // Only CLEAR cells are dug; WALL and BLOCK cells keep the terrain until
                    // lining.
                    if (kind == TunnelTemplate.CLEAR) clear(x, y, z);
                } else if (cobweb != null && cobweb[0] == across && cobweb[1] == up) {
                    set(x, y, z, COBWEB);
                } else if (kind == TunnelTemplate.WALL) {
                    seal(x, y, z);
                } else if (kind == TunnelTemplate.BLOCK) {
                    set(x, y, z, template.state(slice.slice(), across, up, slice.forward()));
                }
            }
        }
    }

    /** Builds the corner piece centred on block c from the corner template. */
    private void buildCorner(int c) {
        // Same scheme as buildSlice, over the whole three-dimensional corner template and without
        // cobwebs; LEAVE cells are skipped outright.
        TunnelTemplate.Corner corner = TunnelTemplate.CORNER;
        Direction along = cornerAlong(plan, c);
        BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();

        for (int cx = 0; cx < corner.sizeX; cx++) {
            for (int cy = 0; cy < corner.sizeY; cy++) {
                for (int cz = 0; cz < corner.sizeZ; cz++) {
                    byte kind = corner.kind(cx, cy, cz);
                    if (kind == TunnelTemplate.LEAVE) continue;

                    cornerCell(plan, c, cx, cy, cz, cell);

                    int x = cell.getX();
                    int y = cell.getY();
                    int z = cell.getZ();

                    if (!inChunk(x, z)) {
                        if (lining && kind == TunnelTemplate.WALL && canWrite(x, z)
                                && needsLining(level.getBlockState(pos.set(x, y, z)))) {
                            level.setBlock(pos, STONE, WRITE);
                        }
                    } else if (!lining) {
                        if (kind == TunnelTemplate.CLEAR) clear(x, y, z);
                    } else if (kind == TunnelTemplate.WALL) {
                        seal(x, y, z);
                    } else if (kind == TunnelTemplate.BLOCK) {
                        set(x, y, z, corner.state(cx, cy, cz, along));
                    }
                }
            }
        }
    }

    /** The world position of one cell of a corner template. */
    private static BlockPos.MutableBlockPos cornerCell(TrackPlan plan, int c, int x, int y, int z,
                                                       BlockPos.MutableBlockPos out) {
        // Template x runs along cornerAlong's heading, z to its right and y up from the rail
        // level, all measured from the template's rail cell. Example: the cell one past railX in
        // x, at railLevel, lands one block ahead of block c along the heading, at track height.
        TunnelTemplate.Corner corner = TunnelTemplate.CORNER;
        Direction along = cornerAlong(plan, c);
        Direction right = along.getClockWise();

        int ahead = x - corner.railX;
        int across = z - corner.railZ;

        return out.set(plan.x()[c] + along.getStepX() * ahead + right.getStepX() * across,
                plan.track()[c] + y - corner.railLevel,
                plan.z()[c] + along.getStepZ() * ahead + right.getStepZ() * across);
    }

    /** The world position of one cell of a template slice. */
    private static void cell(TrackPlan plan, int i, TemplateSlice slice, int across, int up,
                             BlockPos.MutableBlockPos out) {
        // across is counted from the slice's middle towards the right of forward, and up from the
        // track. Example: with middle 1, across 0 lands one block to forward's left.
        Direction right = slice.forward().getClockWise();
        int offset = across - slice.middle();

        out.set(plan.x()[i] + right.getStepX() * offset,
                plan.track()[i] + up,
                plan.z()[i] + right.getStepZ() * offset);
    }

    /** Whether a template places this log itself, so tree clearing must spare it. */
    private boolean isTemplateLog(BlockPos block) {
        // Built once per builder and covering every line: western station logs wherever the
        // station stands, plus corner and slice logs for blocks within 24 of the chunk. Planning a
        // line's templates here fills templateSlices and bricked as a side effect.
        if (templateLogs == null) {
            templateLogs = new HashSet<>();

            int minX = chunk.getMinBlockX() - 16, maxX = chunk.getMaxBlockX() + 16;
            int minZ = chunk.getMinBlockZ() - 16, maxZ = chunk.getMaxBlockZ() + 16;

            BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();

            StructureFile western = StructureFile.load(WESTERN_STATION);
            for (TrackPlan line : plans) {
                if (line.western()) {
                    // The station is keyed to the line's middle block, as in placeWesternHouse, so
                    // the logs collected here are the ones it places.
                    int middle = line.length() / 2;
                    Rotation rotation = westernRotation(line.direction(middle, middle + 1).getCounterClockWise());
                    BlockPos origin = westernOrigin(line, middle);

                    for (int x = 0; x < western.sizeX; x++) {
                        for (int y = 0; y < western.sizeY; y++) {
                            for (int z = 0; z < western.sizeZ; z++) {
                                BlockState state = western.get(x, y, z);
                                if (state != null && state.is(BlockTags.LOGS)) {
                                    templateLogs.add(westernBlock(origin, rotation, x, y, z).asLong());
                                }
                            }
                        }
                    }
                }

                // For a second track this array is empty and the track has no corner list, so only
                // main lines add template logs.
                TemplateSlice[] slices = templateSlices(line);

                TunnelTemplate.Corner corner = TunnelTemplate.CORNER;

                for (int c : cornerPieces.getOrDefault(line, List.of())) {
                    if (line.x()[c] < minX - 8 || line.x()[c] > maxX + 8
                            || line.z()[c] < minZ - 8 || line.z()[c] > maxZ + 8) continue;

                    Direction along = cornerAlong(line, c);
                    for (int x = 0; x < corner.sizeX; x++) {
                        for (int y = 0; y < corner.sizeY; y++) {
                            for (int z = 0; z < corner.sizeZ; z++) {
                                if (corner.kind(x, y, z) == TunnelTemplate.BLOCK
                                        && corner.state(x, y, z, along).is(BlockTags.LOGS)) {
                                    templateLogs.add(cornerCell(line, c, x, y, z, cell).asLong());
                                }
                            }
                        }
                    }
                }

                for (int i = 0; i < line.length(); i++) {
                    TemplateSlice slice = slices[i];
                    // The sentinels carry no template to read.
                    if (slice == null || slice == COVERED || slice == CORNER_PIECE
                            || line.x()[i] < minX - 8 || line.x()[i] > maxX + 8
                            || line.z()[i] < minZ - 8 || line.z()[i] > maxZ + 8) continue;

                    TunnelTemplate template = slice.template();

                    for (int up = template.minUp; up <= template.maxUp; up++) {
                        for (int across = template.minAcross; across <= template.maxAcross; across++) {
                            if (template.kind(slice.slice(), across, up) == TunnelTemplate.BLOCK
                                    && template.state(slice.slice(), across, up, slice.forward()).is(BlockTags.LOGS)) {

                                cell(line, i, slice, across, up, cell);
                                templateLogs.add(cell.asLong());
                            }
                        }
                    }
                }
            }
        }
        return templateLogs.contains(block.asLong());
    }

    /**
     * The template cell that gets a cobweb at this block, if any: a short
     * run of blocks in every stretch of COBWEB_SPACING, on one side.
     */
    private int[] cobweb(int i, TemplateSlice slice) {
        // A hash of the 30-block stretch and the crossing coordinate picks a run of 1 to 3 blocks
        // and where it starts. Example: hash mod 3 = 1 gives count 2; if (hash >>> 2) mod 29 = 10,
        // the blocks at along mod 30 = 10 and 11 get a cobweb. Bit 16 then picks the side, and the
        // first cell on that side that the slice accepts is used.
        int at = along(i);
        int crossing = alongX(i) ? plan.z()[i] : plan.x()[i];

        int hash = mix(Math.floorDiv(at, COBWEB_SPACING), crossing);
        int count = 1 + Math.floorMod(hash, 3);
        int first = Math.floorMod(hash >>> 2, COBWEB_SPACING - count + 1);
        int k = Math.floorMod(at, COBWEB_SPACING) - first;

        if (k < 0 || k >= count) return null;

        boolean left = (hash >>> 16 & 1) == 0;

        for (int[] cell : slice.template().cobwebs) {
            // Reads as (cell[0] < 0) == left: a left roll takes cells at negative across,
            // otherwise the others.
            if (cell[0] < 0 == left && slice.template().takesCobweb(slice.slice(), cell[0], cell[1])) {
                return cell;
            }
        }
        return null;
    }

    /**
     * Mixes two ints with multiplies and xor-shifts. Int overflow wraps, so the same inputs always
     * give the same output. Results can be negative, which is why callers use floorMod and
     * floorDiv.
     */
    private static int mix(int first, int second) {
        int h = first * 0x9E3779B1 + second * 0x85EBCA77;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 12;
        h *= 0x297A2D39;
        return h ^ (h >>> 15);
    }

    /**
     * Finds the template slice governing block i and the range of cross-section offsets it covers.
     * A main line reads its own slice. A second track reads its main line's slice at its beside
     * block, gets a range moved two blocks and never owns it. A main line with no slice may fall
     * under a parallel track's template. Returns null where the cross-section is built the normal
     * way.
     */
    private Templated templated(int i) {
        TrackPlan line = lineOf.get(plan);
        TemplateSlice slice = line == null ? templateSlices(plan)[i] : templateSlices(line)[plan.beside()[i]];

        // a track paired with another falls under the other track's template
        if (line == null && slice == null) {
            int[] pairing = paired.get(plan);

            // Only a pairing of exactly plus or minus 2 reaches another line's template; its sign
            // picks the side.
            if (pairing != null && Math.abs(pairing[i]) == DOUBLE_TRACK) {
                return pairedTemplate(i, pairing[i] / DOUBLE_TRACK);
            }
        }
        if (slice == null) return null;

        if (slice == COVERED || slice == CORNER_PIECE) {
            // For a main line, a junction or corner piece covers the whole cross-section (-8 to 8)
            // without owning it, so buildCrossSection adds nothing there.
            return line == null ? new Templated(slice, false, -8, 8) : null;
        }

        // Default range, for a walk along forward: the cross side is then forward's left, so
        // template column a lands at offset middle - a and the range is flipped.
        int low = slice.middle() - slice.template().maxAcross;
        int high = slice.middle() - slice.template().minAcross;

        if (line == null) {
            // When the walk runs against forward, the cross side is forward's right and the
            // offsets run a - middle, unflipped.
            if (crossSide(plan, i) != slice.forward().getCounterClockWise()) {
                low = slice.template().minAcross - slice.middle();
                high = slice.template().maxAcross - slice.middle();
            }

            // decks and frames replace the template, except at porches
            return (slice.porch() || !(isDeck(i) || hasFrame(i))) ? new Templated(slice, true, low, high) : null;
        }

        // The second track builds its own cross-section where the main line's slice is a porch, or
        // where the main block has a deck or frame.
        int at = plan.beside()[i];
        return (slice.porch() || onLine(line, j -> isDeck(j) || hasFrame(j), at)) ? null
                : new Templated(slice, false, low - 2, high - 2);
    }

    /** The template of the track two blocks to the given side, as seen from this block. */
    private Templated pairedTemplate(int i, int side) {
        // Looks up the rail two blocks to the paired side and converts that line's template range
        // into this line's offsets. If its cross side points the same way, offset o there is
        // across + o here; otherwise it is across - o. Example: across 2 and a range of -3 to 1
        // becomes -1 to 3, or 1 to 5 when mirrored.
        Direction toward = crossSide(plan, i);
        int across = DOUBLE_TRACK * side;

        int[] other = rails.get(ChunkPos.asLong(plan.x()[i] + toward.getStepX() * across,
                plan.z()[i] + toward.getStepZ() * across));
        if (other == null) return null;

        TrackPlan builder = plans.get(other[0]);
        int at = other[2];

        TemplateSlice slice = templateSlices(builder)[at];
        // No borrowed range at sentinels, at porches, or at decked or framed blocks of the other
        // line.
        if (slice == null || slice == COVERED || slice == CORNER_PIECE || slice.porch()) return null;
        if (onLine(builder, j -> isDeck(j) || hasFrame(j), at)) return null;

        int low = slice.middle() - slice.template().maxAcross;
        int high = slice.middle() - slice.template().minAcross;

        return crossSide(builder, at) == toward ? new Templated(slice, false, across + low, across + high)
                : new Templated(slice, false, across - high, across - low);
    }

    /** Whether a tunnel block lies inside a junction template. */
    private boolean inJunction(int i) {
        // Only main-line tunnel blocks under a junction template, or marked COVERED, count.
        if (lineOf.containsKey(plan) || section(i) != Section.TUNNEL) return false;

        TemplateSlice slice = templateSlices(plan)[i];

        return slice == COVERED || (slice != null
                && (slice.template() == TunnelTemplate.JUNCTION_LEFT || slice.template() == TunnelTemplate.JUNCTION_RIGHT));
    }

    /** The right-hand side of the line at a block. */
    private static Direction crossSide(TrackPlan line, int i) {
        // The cross side used by buildPass: back turned clockwise, with an end block treated as
        // straight.
        Direction back = i > 0 ? line.direction(i, i - 1) : line.direction(i, i + 1).getOpposite();
        return back.getClockWise();
    }

    /** Runs a test about another line's block with plan and index switched. */
    private boolean onLine(TrackPlan line, IntPredicate test, int i) {
        // Per-line helpers such as isDeck and hasFrame read plan, so this swaps plan and planIndex
        // in for the test and restores them in finally, even if the test throws.
        TrackPlan current = plan;
        int currentIndex = planIndex;
        plan = line;
        planIndex = plans.indexOf(line);

        try {
            return test.test(i);
        } finally {
            plan = current;
            planIndex = currentIndex;
        }
    }

    /** The line's template slices, planned the first time they are asked for. */
    private TemplateSlice[] templateSlices(TrackPlan line) {
        // Planning also fills bricked and cornerPieces for the line, so those maps are valid only
        // after this has been called.
        return templateSlices.computeIfAbsent(line, this::planTemplates);
    }

    /** Whether the tunnel walls at this block are lined with bricks. */
    private boolean isBricked(int i) {
        // Calls templateSlices only for its side effect of filling bricked. A second track reads
        // the flag of the main-line block beside it.
        TrackPlan line = lineOf.getOrDefault(plan, plan);
        int at = line == plan ? i : plan.beside()[i];

        templateSlices(line);

        boolean[] lined = bricked.get(line);
        return lined != null && lined[at];
    }

    /**
     * Builds the slice array for a main line. It marks junction and corner pieces first, then lays
     * straight-template stretches over the remaining runs, and finally records which blocks get
     * brick walls. doubled holds per block 0 (single), plus or minus 1 (doubled tunnel, sign
     * giving the side), 2 (parallel track), IN_JUNCTION or IN_CORNER.
     */
    private TemplateSlice[] planTemplates(TrackPlan line) {
        TemplateSlice[] slices = new TemplateSlice[line.length()];
        if (lineOf.containsKey(line)) return slices; // second tracks use their main line's templates
        int[] doubled = new int[line.length()];
        boolean[] secondBeside = new boolean[line.length()];

        int[] pairing = paired.get(line);

        if (pairing != null) {
            for (int i = 0; i < line.length(); i++) {
                // Pairing plus or minus 1 is kept with its sign, plus or minus 2 becomes 2, and
                // junction markers become 0, since they are handled below.
                doubled[i] = Math.abs(pairing[i]) == 1 ? pairing[i]
                        : Math.abs(pairing[i]) == DOUBLE_TRACK ? DOUBLE_TRACK : 0;
            }
        }

        // where a second track runs beside, the tunnel is double
        for (TrackPlan second : line.seconds()) {
            // The first two and last two blocks of each second track are left out of the doubling.
            for (int p = 2; p < second.length() - 2; p++) {
                doubled[second.beside()[p]] = 1;
                secondBeside[second.beside()[p]] = true;
            }
        }

        if (pairing != null) {
            for (int i = 0; i < line.length(); i++) {
                if (Math.abs(pairing[i]) == JUNCTION_ON) {
                    // pairing[i] / JUNCTION_ON turns plus or minus 3 into the side, plus or minus
                    // 1.
                    layJunction(line, slices, doubled, pairing, i, pairing[i] / JUNCTION_ON);
                } else if (pairing[i] == JUNCTION_OFF) {
                    // away points away from the paired stretch: forward if the block before is
                    // paired, backward otherwise. The blocks from JUNCTION_CORNER before to
                    // JUNCTION_TURNED_OUT after, counted in that direction, are marked COVERED.
                    int away = i > 0 && pairing[i - 1] != 0 ? 1 : -1;

                    for (int t = -TunnelTemplate.JUNCTION_CORNER; t <= TunnelTemplate.JUNCTION_TURNED_OUT; t++) {
                        int j = i + t * away;

                        if (j >= 0 && j < line.length()) {
                            slices[j] = COVERED;
                            doubled[j] = IN_JUNCTION;
                        }
                    }

                    // An open exit follows the covered run if the tunnel ends right there.
                    layExitAfter(line, slices, doubled, i + TunnelTemplate.JUNCTION_TURNED_OUT * away, away);
                }
            }
        }

        List<Integer> corners = new ArrayList<>();

        for (int c = 0; c < line.length(); c++) {
            // Only planned corners where the whole piece fits become corner pieces; other corners
            // keep no slice.
            if (!line.corner()[c] || !fitsCorner(line, c, slices, doubled, secondBeside)) {
                continue;
            }

            int arm = TunnelTemplate.CORNER.arm;

            // The arm blocks on both sides of c become CORNER_PIECE and IN_CORNER, which keeps
            // stretches and later corners off them.
            for (int j = c - arm; j <= c + arm; j++) {
                slices[j] = CORNER_PIECE;
                doubled[j] = IN_CORNER;
            }
            corners.add(c);

            // Each arm gets an exit template where the tunnel opens right after it.
            layExitAfter(line, slices, doubled, c - arm, -1);
            layExitAfter(line, slices, doubled, c + arm, +1);
        }
        cornerPieces.put(line, corners);

        // each run of template blocks of equal doubling becomes one stretch
        for (int i = 0; i < line.length(); i++) {
            // Each maximal run of template-eligible blocks with the same doubling is laid as one
            // stretch, and i jumps to the run's end. layStretch may also write past the run when
            // it lengthens a stretch or adds porches.
            if (!inTemplate(line, i, doubled, secondBeside)) continue;

            int last = i;
            while (last + 1 < line.length() && inTemplate(line, last + 1, doubled, secondBeside) && doubled[last + 1] == doubled[i]) {
                last++;
            }
            layStretch(line, slices, i, last, doubled, secondBeside);
            i = last;
        }

        // blocks near a corner that has a double tunnel close by
        boolean[] doubleCorner = new boolean[line.length()];
        // A corner that is not a piece, but has any doubled non-piece block within 4, marks the 9
        // blocks around it.
        int reach = 4;

        for (int c = 0; c < line.length(); c++) {
            if (!line.corner()[c] || isPiece(doubled[c])) continue;

            boolean twin = false;

            for (int j = Math.max(0, c - reach); j <= Math.min(line.length() - 1, c + reach); j++) {
                twin |= doubled[j] != 0 && !isPiece(doubled[j]);
            }

            for (int j = Math.max(0, c - reach); twin && j <= Math.min(line.length() - 1, c + reach); j++) {
                doubleCorner[j] = true;
            }
        }

        // Brick walls go on template-eligible blocks that ended up with no slice, such as a
        // stretch too short for a template, and on plain tunnel blocks around the marked corners.
        boolean[] lined = new boolean[line.length()];

        for (int i = 0; i < line.length(); i++) {
            lined[i] = slices[i] == null
                    && (inTemplate(line, i, doubled, secondBeside)
                    || (doubleCorner[i] && !isPiece(doubled[i]) && plainTunnel(line, i)));
        }

        bricked.put(line, lined);
        return slices;
    }

    /** Whether this block may be built from a straight tunnel template. */
    private static boolean inTemplate(TrackPlan line, int i, int[] doubled, boolean[] secondBeside) {
        // Excludes parallel-track blocks and pieces, and any block with an unpieced corner within
        // 2 blocks, or within 4 where a second track runs beside.
        if (doubled[i] == DOUBLE_TRACK || isPiece(doubled[i]) || !plainTunnel(line, i)) {
            return false;
        }

        int reach = secondBeside[i] ? 4 : 2;

        for (int j = Math.max(0, i - reach); j <= Math.min(line.length() - 1, i + reach); j++) {
            if (line.corner()[j] && !isPiece(doubled[j])) {
                return false;
            }
        }
        return true;
    }

    private static boolean isPiece(int doubled) {
        return doubled == IN_JUNCTION || doubled == IN_CORNER;
    }

    /** Whether a corner piece fits at corner c: a free, level, plain tunnel around it. */
    private static boolean fitsCorner(TrackPlan line, int c, TemplateSlice[] slices, int[] doubled,
                                      boolean[] secondBeside) {
        // Needs c - arm - 1 to be at least 1 and c + arm + 1 at most length - 2. Every block in
        // that span must be slice-free, undoubled, without a second track beside, level with c,
        // and free of corners other than c. The arm span itself must be plain tunnel.
        int arm = TunnelTemplate.CORNER.arm;

        if (c - arm - 1 < 1 || c + arm + 1 > line.length() - 2) {
            return false;
        }

        for (int j = c - arm - 1; j <= c + arm + 1; j++) {
            if (j != c && line.corner()[j]) {
                return false;
            }

            if (slices[j] != null || doubled[j] != 0 || secondBeside[j]) {
                return false;
            }
            if (line.track()[j] != line.track()[c]) {
                return false;
            }
        }

        for (int j = c - arm; j <= c + arm; j++) {
            if (!plainTunnel(line, j)) {
                return false;
            }
        }
        return true;
    }

    /** The heading a corner piece is laid along. */
    private static Direction cornerAlong(TrackPlan line, int c) {
        // Of the two legs, returns the one whose clockwise turn is the other leg, so in cornerCell
        // the template's right-hand axis runs down the other leg. Example: back WEST and ahead
        // NORTH give WEST; back WEST and ahead SOUTH give SOUTH.
        Direction back = line.direction(c, c - 1);
        Direction ahead = line.direction(c, c + 1);

        return back.getClockWise() == ahead ? back : ahead;
    }

    /** A planned tunnel block away from tubes and ramps. */
    private static boolean plainTunnel(TrackPlan line, int i) {
        // Reads the planned sections, not the terrain-adjusted ones from section. Rejects line
        // ends, any TUBE within 5 blocks, and ramps at or next to i.
        if (i < 1 || i > line.length() - 2 || line.sections()[i] != Section.TUNNEL) {
            return false;
        }

        for (int j = Math.max(0, i - 4 - 1); j <= Math.min(line.length() - 1, i + 4 + 1); j++) {
            if (line.sections()[j] == Section.TUBE) {
                return false;
            }
        }

        for (int j = i - 1; j <= i + 1; j++) {
            if (line.isRamp(j)) {
                return false;
            }
        }
        return true;
    }

    /** Lays a junction template's entrance around block k, and the plain exit behind it. */
    private static void layJunction(TrackPlan line, TemplateSlice[] slices, int[] doubled, int[] pairing,
                                    int k, int side) {
        // on is 1 when the block before k is paired and -1 otherwise. The entrance starts
        // JUNCTION_CORNER blocks back from k, against on, and runs size blocks in direction on.
        // The junction is skipped when that span touches a line end. LEFT or RIGHT is chosen from
        // the pairing side and the walking direction together.
        int on = k > 0 && pairing[k - 1] != 0 ? 1 : -1;

        int size = TunnelTemplate.JUNCTION_RIGHT.entrance.size();
        int first = k - TunnelTemplate.JUNCTION_CORNER * on;
        int last = first + (size - 1) * on;

        if (Math.min(first, last) < 1 || Math.max(first, last) > line.length() - 2) {
            return;
        }

        Direction forward = line.direction(k, k + on);
        TunnelTemplate template = side * on > 0 ? TunnelTemplate.JUNCTION_LEFT : TunnelTemplate.JUNCTION_RIGHT;

        for (int t = 0; t < size; t++) {
            int j = first + t * on;

            slices[j] = new TemplateSlice(template, template.entrance.get(t), forward, 0, false);
            doubled[j] = IN_JUNCTION;
        }

        layExitAfter(line, slices, doubled, last, on);
    }

    /** Lays the single template's exit after block end, where the tunnel opens out. */
    private static void layExitAfter(TrackPlan line, TemplateSlice[] slices, int[] doubled,
                                     int end, int step) {
        // Writes the SINGLE template's exit slices after end, in direction step, only when the
        // next block is no longer tunnel and the exit's full length fits straight. Slices from
        // inside() onward are porches. All are marked IN_JUNCTION, so neighbouring stretches treat
        // them as a joint.
        int next = end + step;
        TunnelTemplate template = TunnelTemplate.SINGLE;
        int count = template.exit.size();

        if (next < 1 || next > line.length() - 2 || line.sections()[next] == Section.TUNNEL
                || !straightOutside(line, slices, end, step, count)) {
            return;
        }

        Direction forward = line.direction(end, next);

        for (int k = 0; k < count; k++) {
            int j = end + step * (k + 1);

            slices[j] = new TemplateSlice(template, template.exit.get(k), forward, 0, k >= template.inside());
            doubled[j] = IN_JUNCTION;
        }
    }

    /**
     * Lays a tunnel template over a stretch: entrance, repeating sections,
     * exit, and porches outside where they fit.
     */
    private static void layStretch(TrackPlan line, TemplateSlice[] slices, int first, int last,
                                   int[] doubled, boolean[] secondBeside) {

        // DOUBLE is used for doubled runs. middle equals the doubling, so -1, 0 or 1, which shifts
        // the template one block to the side the track takes.
        TunnelTemplate template = doubled[first] != 0 ? TunnelTemplate.DOUBLE : TunnelTemplate.SINGLE;
        int middle = doubled[first] * DOUBLE_TRACK / 2; // which side of the template's middle the track runs on
        Direction forward = line.direction(first, first + 1);

        // first - 1 and last + 1 are in range because plainTunnel keeps template blocks off both
        // line ends.
        boolean jointIn = isPiece(doubled[first - 1]);
        boolean jointOut = isPiece(doubled[last + 1]);

        if (jointIn || jointOut) {
            // A joint with a junction starts the sections one slice in; corner joints start at
            // zero.
            int leadIn = jointIn && doubled[first - 1] == IN_JUNCTION ? 1 : 0;
            int leadOut = jointOut && doubled[last + 1] == IN_JUNCTION ? 1 : 0;

            layJoined(line, slices, first, last, jointIn, jointOut, template, middle, leadIn, leadOut);
            return;
        }
        int inside = template.inside();
        int period = template.period();
        // Runs shorter than 2 * inside + 1 blocks get no template and are bricked instead.
        if (last - first + 1 < 2 * inside + 1) return;

        boolean portalIn = line.sections()[first - 1] != Section.TUNNEL;
        boolean portalOut = line.sections()[last + 1] != Section.TUNNEL;

        // the sections must come out whole: lengthen at a portal, or shorten
        int spare = Math.floorMod(last - first + 1 - 2 * inside - 1, period);

        // The run must be 2 * inside + 1 plus a whole number of periods. Example with inside 2 and
        // period 4: a 14-block run leaves 9, so spare is 1. The stretch is lengthened by 3 at an
        // open portal if that ground fits, with room for the porch; otherwise it is shortened by 1
        // and its out-portal porch is dropped.
        if (spare != 0) {
            int more = period - spare;

            if (portalOut && fitsOutside(line, slices, last, 1, more + template.outside, doubled, secondBeside)) {
                last += more;
            } else if (portalIn && fitsOutside(line, slices, first, -1, more + template.outside, doubled, secondBeside)) {
                first -= more;
            } else {
                last -= spare;
                portalOut = false;
            }
        }

        int at = first;

        // The entrance's first outside slices form the porch, laid below only if there is room;
        // the rest start at first.
        for (int k = template.outside; k < template.entrance.size(); k++) {
            slices[at++] = new TemplateSlice(template, template.entrance.get(k), forward, middle, false);
        }

        // Each section but the last is a whole period, alternating A and B; the last contributes a
        // single slice, which closes the pattern before the exit.
        int sections = (last - first + 1 - 2 * inside - 1) / period;

        for (int n = 0; n <= sections; n++) {
            List<TunnelTemplate.Slice> section = n % 2 == 0 ? template.sectionA : template.sectionB;

            for (int k = 0; k < (n < sections ? period : 1); k++) {
                slices[at++] = new TemplateSlice(template, section.get(k), forward, middle, false);
            }
        }

        for (int k = 0; k < inside; k++) {
            slices[at++] = new TemplateSlice(template, template.exit.get(k), forward, middle, false);
        }

        // Porches go on open ground just outside each portal when they fit; an out-portal
        // shortened above never gets one.
        if (portalIn && fitsOutside(line, slices, first, -1, template.outside, doubled, secondBeside)) {
            for (int k = 0; k < template.outside; k++) {
                slices[first - template.outside + k] = new TemplateSlice(template, template.entrance.get(k),
                        forward, middle, true);
            }
        }
        if (portalOut && fitsOutside(line, slices, last, 1, template.outside, doubled, secondBeside)) {
            for (int k = 0; k < template.outside; k++) {
                slices[last + 1 + k] = new TemplateSlice(template, template.exit.get(inside + k), forward, middle,
                        true);
            }
        }
    }

    /**
     * Lays a stretch that joins a junction or corner piece at one or both
     * ends, lengthening it where the sections do not come out whole.
     */
    private static void layJoined(TrackPlan line, TemplateSlice[] slices, int first, int last,
                                  boolean jointIn, boolean jointOut,
                                  TunnelTemplate template, int middle, int leadIn, int leadOut) {
        // Handles stretches that meet a junction or corner piece. With pieces at both ends, only
        // section slices are laid. Otherwise the stretch is walked from one end, lengthened or
        // offset so the sections come out whole, and closed with an entrance or exit at its free
        // end.
        int inside = template.inside();
        int period = template.period();

        if (jointIn && jointOut) {
            // joined at both ends: sections only
            int step = leadOut > leadIn ? -1 : 1;
            // Walks from the out end when its lead is larger, otherwise from the in end, starting
            // the section count at that end's lead. Walking backwards flips middle through step.
            int from = step > 0 ? first : last;
            Direction forward = line.direction(from, from + step);

            int start = step > 0 ? leadIn : leadOut;

            for (int k = 0; k <= last - first; k++) {
                slices[from + step * k] = sectionSlice(template, start + k, forward, step * middle);
            }
            return;
        }

        boolean intoJunction = template == TunnelTemplate.DOUBLE;
        // A DOUBLE stretch is walked from its free end towards the piece and opens with the
        // entrance at that free end. A SINGLE stretch is walked from the piece towards its free
        // end and closes with the exit.
        int step = intoJunction == jointOut ? 1 : -1;
        int from = step > 0 ? first : last;
        int to = step > 0 ? last : first;

        Direction forward = line.direction(from, from + step);
        int facing = step * middle;
        int length = (to - from) * step + 1;

        // Too short for the entrance or exit: the stretch is lengthened at its free end if that
        // stays straight, and otherwise left without slices.
        if (length < inside) {
            int lacking = inside - length;

            if (intoJunction && straightOutside(line, slices, from, -step, lacking)) {
                from -= step * lacking;
            } else if (!intoJunction && straightOutside(line, slices, to, step, lacking)) {
                to += step * lacking;
            } else return;

            length = inside;
        }

        int count = length - inside;
        int start = 0;

        if (intoJunction) {
            // Adds blocks at the free end until the sections make a whole number of periods.
            // Without room, the count starts part way in instead, so the pattern still meets the
            // piece at a period boundary. Example: count 5 with period 4 needs 3 more.
            int more = Math.floorMod(-count, period);

            if (more > 0 && straightOutside(line, slices, from, -step, more + template.outside)) {
                from -= step * more;
                count += more;
            } else {
                start = more;
            }
        } else if (count > 0) {
            start = jointIn ? leadIn : leadOut;

            // Lengthens the free end until start + count is one past a whole number of periods,
            // matching layStretch's single closing slice. Example: start 1, count 3 and period 4
            // give more 1.
            int more = Math.floorMod(1 - start - count, period);
            if (more > 0 && straightOutside(line, slices, to, step, more + template.outside)) {
                to += step * more;
                count += more;
            }
        }

        int at = from;

        if (intoJunction) {
            for (int k = template.outside; k < template.entrance.size(); k++) {
                slices[at] = new TemplateSlice(template, template.entrance.get(k), forward, facing, false);
                at += step;
            }
        }

        for (int n = start; n < start + count; n++) {
            slices[at] = sectionSlice(template, n, forward, facing);
            at += step;
        }

        if (!intoJunction) {
            for (int k = 0; k < inside; k++) {
                slices[at] = new TemplateSlice(template, template.exit.get(k), forward, facing, false);
                at += step;
            }
        }

        if (intoJunction && straightOutside(line, slices, from, -step, template.outside)) {
            for (int k = 0; k < template.outside; k++) {
                slices[from - step * (template.outside - k)] = new TemplateSlice(template, template.entrance.get(k),
                        forward, facing, true);
            }
        }

        if (!intoJunction && straightOutside(line, slices, to, step, template.outside)) {
            for (int k = 0; k < template.outside; k++) {
                slices[to + step * (k + 1)] = new TemplateSlice(template, template.exit.get(inside + k), forward,
                        facing, true);
            }
        }
    }

    /** Slice n of the alternating sections. */
    private static TemplateSlice sectionSlice(TunnelTemplate template, int n, Direction forward, int middle) {
        // Example with period 4: n = 5 falls in the second period, so it is section B, slice 1.
        int period = template.period();
        List<TunnelTemplate.Slice> section = (n / period) % 2 == 0 ? template.sectionA : template.sectionB;

        return new TemplateSlice(template, section.get(n % period), forward, middle, false);
    }

    /** Whether the count blocks beyond from are free, level, straight and away from halts. */
    private static boolean straightOutside(TrackPlan line, TemplateSlice[] slices, int from, int step, int count) {
        // Checks the count blocks after from: each must lie within 1..length-2, have no slice yet,
        // be level with from, have no corner at or next to it, and have no halt within 5.
        for (int k = 1; k <= count; k++) {
            int j = from + step * k;

            if (j < 1 || j > line.length() - 2 || slices[j] != null || line.track()[j] != line.track()[from]) {
                return false;
            }
            if (line.corner()[j - 1] || line.corner()[j] || line.corner()[j + 1]) {
                return false;
            }
            for (int halt : line.halts()) {
                if (Math.abs(halt - j) <= 5) return false;
            }
        }
        return true;
    }

    /**
     * Like straightOutside, but the blocks must also be open ground with the
     * same doubling and no corner within reach.
     */
    private static boolean fitsOutside(TrackPlan line, TemplateSlice[] slices, int from,
                                       int step, int count, int[] doubled, boolean[] secondBeside) {
        // Also requires the same doubling as from and a planned FLAT, FILL or TRENCH section, and
        // keeps 2 blocks clear of corners (4 with a second track beside).
        int reach = secondBeside[from] ? 4 : 2;

        for (int k = 1; k <= count; k++) {
            int j = from + step * k;

            if (j < 1 || j > line.length() - 2 || slices[j] != null || line.track()[j] != line.track()[from]
                    || doubled[j] != doubled[from]) return false;

            Section section = line.sections()[j];
            if (section != Section.FLAT && section != Section.FILL && section != Section.TRENCH) {
                return false;
            }

            for (int c = Math.max(0, j - reach); c <= Math.min(line.length() - 1, j + reach); c++) {
                if (line.corner()[c]) {
                    return false;
                }
            }
            for (int halt : line.halts()) {
                if (Math.abs(halt - j) <= 5) return false;
            }
        }
        return true;
    }

    /** An open block: clear above the cut, fill below the rail. */
    private void buildOpen(int i, int x, int z, int track, int distance, Section section) {
        // Cuts down to the lower of the ground and the cut top. The track and its two neighbours
        // get at least three clear blocks, plus a stone bed and fill below during lining, with
        // stone from the ground up under FILL blocks. Farther cells are cleared from track +
        // distance - 1, so the sides step back one block for each block outward.
        int ground = surface(x, z, track);
        int top = Math.min(ground, cutTop(i));

        if (distance <= 1) {
            for (int y = track; y <= Math.max(track + 2, top - 1); y++) {
                clear(x, y, z);
            }

            if (section == Section.FILL) {
                for (int y = ground; y < track; y++) {
                    build(x, y, z, STONE);
                }
            }

            if (lining) {
                // fillUnder starts just under the bed and stops at dry solid ground.
                fillUnder(x, track - 2, z);
                set(x, track - 1, z, STONE);
            }
        } else {
            // the cut's sides slope away from the track
            for (int y = track + distance - 1; y < top; y++) {
                clear(x, y, z);
            }
        }
    }

    /** A tunnel block: dug out first, then floored, walled and roofed while lining. */
    private void buildTunnel(int i, int x, int z, int track, int distance) {
        // Headroom is 3 blocks, or 5 on ramps. During lining the floor becomes planks over a gap
        // or is sealed, the roof at track + height is bricked or sealed, and the wall at distance
        // 2 runs from the floor to the roof. Cells 3 or more out are not touched.
        boolean ramp = isRamp(i);
        int height = ramp ? 5 : 3;
        boolean bricks = lining && isBricked(i);

        if (distance <= 1) {
            for (int y = track; y < track + height; y++) {
                clear(x, y, z);
            }

            if (!lining) return;

            // The dig pass cleared only from track upward, so air under the rail here means a cave
            // gap, which gets a plank deck.
            BlockState floor = level.getBlockState(pos.set(x, track - 1, z));
            if (floor.isAir()) {
                set(x, track - 1, z, DECK);
                support(i, x, z, track, distance);
            } else {
                seal(x, track - 1, z);
            }

            if (bricks) {
                brick(x, track + height, z);
            } else {
                seal(x, track + height, z);
            }

            // upside-down stairs under the roof of a ramp
            if (ramp && level.getBlockState(pos.set(x, track + height, z)).isSolid()) {
                set(x, track + height - 1, z, Blocks.COBBLESTONE_STAIRS.defaultBlockState()
                        .setValue(StairBlock.HALF, Half.TOP)
                        .setValue(StairBlock.FACING, uphill(i).getOpposite()));
            }

            // and in the roof next to a ramp
            Direction fromRamp = ramp ? null : fromTunnelRamp(i);
            // Next to a tunnel ramp the roof block itself becomes an upside-down stair, facing
            // from the ramp towards this block.
            if (fromRamp != null && level.getBlockState(pos.set(x, track + height, z)).isSolid()) {
                set(x, track + height, z, Blocks.COBBLESTONE_STAIRS.defaultBlockState()
                        .setValue(StairBlock.HALF, Half.TOP)
                        .setValue(StairBlock.FACING, fromRamp));
            }
        } else if (distance == DOUBLE_TRACK && lining) {
            for (int y = track - 1; y <= track + height; y++) {
                if (bricks && y >= track) brick(x, y, z); else seal(x, y, z);
            }
        }
    }

    /** A tunnel wall brick, cracked or mossy by a fixed hash of its position. */
    private void brick(int x, int y, int z) {
        // Skips dug-out and air cells, so bricks never close an opening. The position hash fixes
        // the choice: a roll of 0-14 gives cracked, 15-26 mossy, 27-99 plain.
        if (carved.contains(BlockPos.asLong(x, y, z))
                || level.getBlockState(pos.set(x, y, z)).isAir()) return;

        int roll = Math.floorMod(mix(x, mix(y, z)), 100);

        set(x, y, z, roll < 15 ? CRACKED_BRICKS : roll < 27 ? MOSSY_BRICKS : BRICKS);
    }

    /** Extra headroom above a frame. */
    private void clearOverFrame(int x, int z, int track, int distance) {
        // A frame's top fence sits at track + 3, so the centre cells are dug two blocks higher and
        // roofed at track + 5, and the walls are raised to match.
        if (distance <= 1) {
            clear(x, track + 3, z);
            clear(x, track + 4, z);

            if (lining) {
                seal(x, track + 5, z);
            }
        } else if (distance == DOUBLE_TRACK && lining) {
            for (int y = track + 3; y <= track + 5; y++) {
                seal(x, y, z);
            }
        }
    }

    /** A bridge block: plank deck underground, stone deck with pillars in the open. */
    private void buildBridge(int i, int x, int z, int track, int offset) {
        // Builds only the track and its two neighbours. Under cover it lays a plank deck with
        // supports. In the open it lays a stone deck, cuts clear above up to the surface or the
        // cut top, and puts a stone pillar under the centre every pillarSpacing blocks of line
        // index.
        int distance = Math.abs(offset);

        if (distance > 1) return;

        for (int y = track; y <= track + 2; y++) {
            clear(x, y, z);
        }

        boolean underground = isUnderground(x, z, track);

        if (!underground) {
            for (int y = track + 3; y < Math.min(surface(x, z, track), cutTop(i)); y++) {
                clear(x, y, z);
            }
        }

        if (!lining) return;

        if (underground) {
            set(x, track - 1, z, DECK);
            support(i, x, z, track, distance);
            return;
        }

        set(x, track - 1, z, STONE);

        if (distance == 0 && i % settings.pillarSpacing() == 0) {
            // The pillar runs down to the first dry solid block, or to just above the bottom of
            // the world.
            for (int y = track - 2; y > level.getMinBuildHeight(); y--) {
                BlockState state = level.getBlockState(pos.set(x, y, z));

                if (state.isSolid() && state.getFluidState().isEmpty()) break;
                set(x, y, z, STONE);
            }
        }
    }

    /** Whether solid ground, not plants, lies above the track. */
    private boolean isUnderground(int x, int z, int track) {
        // Looks from track + 4 up to track + 47. Plants do not count as cover, but fittings do.
        for (int y = track + 4; y < track + SCAN_DOWN; y++) {
            BlockState state = level.getBlockState(pos.set(x, y, z));

            if (state.isSolid() && !isPlant(state)) return true;
        }
        return false;
    }

    /**
     * Buffers come first, so ends of small-station lines get them too. Then the rail shape is
     * chosen (ascending, curved, branch curve or switch), and the rail is laid powered or plain.
     * Only straight, level rails go on to get torches, frames, lamps or railings. side is the
     * walk's right-hand side.
     */
    private void placeTrack(int i, Direction side) {
        // junction templates bring their own track
        if (inJunction(i)) return;

        int x = plan.x()[i];
        int z = plan.z()[i];
        int track = plan.track()[i];

        boolean end = (i == 0 || i == plan.length() - 1);

        if (end) placeBuffer(i);

        // the small station's template brings its own track
        if (isSmallStation()) return;

        // an end rail already laid stays
        if (end && level.getBlockState(pos.set(x, track, z)).getBlock() instanceof BaseRailBlock) {
            return;
        }

        RailShape shape = railShape(plan, i);
        boolean slope = shape.isAscending();

        // a branch leaving sideways turns the rail onto it
        Direction branch = branchSide(i);
        // Example: a rail running along x with a branch to the north becomes curve(EAST, NORTH),
        // which is NORTH_EAST.
        if (branch != null && !isCurve(shape)) {
            shape = curve(alongX(i) ? Direction.EAST : Direction.SOUTH, branch);
        }

        // the end of a second track beside this block makes it a switch
        Turnout turnout = turnout(i);
        // A switch overrides the branch curve, and its lever is placed at the same time.
        if (turnout != null) {
            shape = curve(turnout.single(), turnout.branch());

            placeSwitchLever(i, turnout);
        }

        boolean torch = hasTorch(i);

        // The index neighbours of a long-group torch block get powered rails too, provided they
        // are straight and not a branch.
        boolean besideTorch = (branch == null && !isCurve(shape))
                && (isLongGroup(i - 1) || isLongGroup(i + 1));

        if (slope || torch || besideTorch) {
            set(x, track, z, Blocks.POWERED_RAIL.defaultBlockState()
                    .setValue(BlockStateProperties.RAIL_SHAPE_STRAIGHT, shape)
                    .setValue(BlockStateProperties.POWERED, true));

            // Decks, open bridges and tubes get no hidden torch under these extra powered rails.
            if (besideTorch && !isDeck(i) && !isOpenBridge(i) && section(i) != Section.TUBE) {
                placeHiddenTorch(x, track, z);
            }
        } else {
            set(x, track, z, Blocks.RAIL.defaultBlockState()
                    .setValue(BlockStateProperties.RAIL_SHAPE, shape));
        }

        // Any oak fence or lantern in the two blocks above the rail is removed.
        clearPostAbove(x, track, z);

        if (branch != null && !plan.corner()[i]) {
            placeJunctionLever(i, branch.getOpposite());
        }

        Section section = section(i);

        // Ramps get stairs on both sides facing uphill, except on bridges, and nothing else.
        if (slope) {
            if (section != Section.BRIDGE) {
                placeStep(x + side.getStepX(), track, z + side.getStepZ(), section, uphill(i));
                placeStep(x - side.getStepX(), track, z - side.getStepZ(), section, uphill(i));
            }
            return;
        }

        if (isCurve(shape)) return;

        // with a parallel track two blocks away, fittings go between the two
        Direction pair = pairSide(i, side);
        // With a parallel track, torches and open-line lanterns go on the side facing it, and that
        // track's fittings on its far side are removed.
        Direction lit = pair != null ? pair : side;

        if (pair != null) {
            clearFarSide(i, pair, torch);
        }

        // On decks, open bridges and tubes the torch stands in view beside the rail; elsewhere it
        // is hidden beneath it.
        if (torch && (isDeck(i) || isOpenBridge(i) || section == Section.TUBE)) {
            placeTorch(x + lit.getStepX(), track, z + lit.getStepZ());
        } else if (torch) {
            placeHiddenTorch(x, track, z);
        }

        if (hasFrame(i)) {
            placeFrame(i, side);
        } else if (!isShortDeck(i) && !isOpenBridge(i)) {
            // Template-built tunnel blocks get no posts or lanterns here. Open lines get a lantern
            // post at along mod 24 = 12, unless a template covers the block or the line is a
            // station.
            if (section == Section.TUNNEL && templated(i) == null) {
                // fence posts at the lamp spots, lanterns halfway between
                if (isLampSpot(i, 0)) {
                    placePost(x + side.getStepX(), track, z + side.getStepZ(), FENCE);
                    placePost(x - side.getStepX(), track, z - side.getStepZ(), FENCE);
                }

                if (Math.floorMod(along(i), LAMP_SPACING) == LAMP_SPACING / 2) {
                    hangLantern(x + side.getStepX(), track, z + side.getStepZ());
                    hangLantern(x - side.getStepX(), track, z - side.getStepZ());
                }
            } else if (section != Section.BRIDGE && section != Section.TUNNEL && section != Section.TUBE
                    && templated(i) == null && !isTwoTrackStation() && isLampSpot(i, LAMP_SPACING / 2)) {
                placePost(x + lit.getStepX(), track, z + lit.getStepZ(), LANTERN);
            }
        } else {
            // Short decks and open bridges without a frame get railings.
            placeBridgeSides(i, side, pair);
        }
    }

    /** Places the part of the western station template that falls into this chunk. */
    private void placeWesternHouse() {
        // Places the template clipped to this chunk's columns, so each chunk places only its own
        // part, and skips it when its bounds miss the chunk. The random source is seeded from the
        // origin, so every chunk's part is placed with the same randomness. Solid bottom cells get
        // stone filled in below.
        StructureTemplate house = StructureFile.template(WESTERN_STATION);

        int middle = plan.length() / 2;
        Direction out = plan.direction(middle, middle + 1).getCounterClockWise();

        // This local shadows the settings field for the rest of the method.
        StructurePlaceSettings settings = westernSettings(out).setBoundingBox(new BoundingBox(
                chunk.getMinBlockX(), level.getMinBuildHeight(), chunk.getMinBlockZ(),
                chunk.getMaxBlockX(), level.getMaxBuildHeight() - 1, chunk.getMaxBlockZ()));

        BlockPos origin = westernOrigin(plan, middle);
        BoundingBox box = house.getBoundingBox(settings, origin);

        if (box.maxX() < chunk.getMinBlockX() || box.minX() > chunk.getMaxBlockX()
                || box.maxZ() < chunk.getMinBlockZ() || box.minZ() > chunk.getMaxBlockZ()) {
            return;
        }

        house.placeInWorld(level, origin, origin, settings,
                RandomSource.create(origin.asLong()), WRITE);

        for (int x = Math.max(box.minX(), chunk.getMinBlockX());
             x <= Math.min(box.maxX(), chunk.getMaxBlockX()); x++) {
            for (int z = Math.max(box.minZ(), chunk.getMinBlockZ());
                 z <= Math.min(box.maxZ(), chunk.getMaxBlockZ()); z++) {

                if (level.getBlockState(pos.set(x, box.minY(), z)).isSolid()) {
                    fillUnder(x, box.minY() - 1, z);
                }
            }
        }
    }

    /**
     * The western station's dispensers, loaded with minecarts, with a button
     * on top, and a powered rail with a hidden torch in front of each.
     */
    private void placeWesternDispensers() {
        // For each of the station's two tracks, at template z 4 and 2, a dispenser one block
        // farther in z faces the track, gets two minecarts and has a floor button on top. A rail
        // in front of it becomes a powered rail with a hidden torch.
        int middle = plan.length() / 2;
        Direction out = plan.direction(middle, middle + 1).getCounterClockWise();
        Rotation rotation = westernRotation(out);
        // Unrotated, each track lies north of its dispenser (lower z), so NORTH turned by the
        // station's rotation points at the track.
        Direction towardsTracks = rotation.rotate(Direction.NORTH);
        Direction along = plan.direction(middle, middle + 1);

        BlockPos origin = westernOrigin(plan, middle);

        for (int trackZ : new int[]{WESTERN_TRACK_Z, WESTERN_TRACK_Z - 2}) {
            BlockPos dispenser = westernBlock(origin, rotation, WESTERN_DISPENSER_X, WESTERN_RAIL_Y, trackZ + 1);
            BlockPos rail = westernBlock(origin, rotation, WESTERN_DISPENSER_X, WESTERN_RAIL_Y, trackZ);

            if (!inChunk(dispenser.getX(), dispenser.getZ())) continue;

            set(dispenser.getX(), dispenser.getY(), dispenser.getZ(), Blocks.DISPENSER.defaultBlockState()
                    .setValue(BlockStateProperties.FACING, towardsTracks));

            // Slots 0 and 1 each get one minecart.
            if (level.getBlockEntity(dispenser) instanceof DispenserBlockEntity carts) {
                carts.setItem(0, new ItemStack(Items.MINECART));
                carts.setItem(1, new ItemStack(Items.MINECART));
            }

            set(dispenser.getX(), dispenser.getY() + 1, dispenser.getZ(),
                    Blocks.STONE_BUTTON.defaultBlockState()
                            .setValue(BlockStateProperties.ATTACH_FACE, AttachFace.FLOOR)
                            .setValue(BlockStateProperties.HORIZONTAL_FACING, along));

            if (inChunk(rail.getX(), rail.getZ())
                    && level.getBlockState(rail).getBlock() instanceof BaseRailBlock) {

                set(rail.getX(), rail.getY(), rail.getZ(), Blocks.POWERED_RAIL.defaultBlockState()
                        .setValue(BlockStateProperties.RAIL_SHAPE_STRAIGHT,
                                along.getAxis() == Direction.Axis.X ? RailShape.EAST_WEST : RailShape.NORTH_SOUTH)
                        .setValue(BlockStateProperties.POWERED, true));
                placeHiddenTorch(rail.getX(), rail.getY(), rail.getZ());
            }
        }
    }

    /**
     * Template origin that puts cell (18, 1, 4) on the middle rail. Example: a middle rail at
     * (100, 64, 200) gives origin (82, 63, 196).
     */
    private static BlockPos westernOrigin(TrackPlan plan, int middle) {
        return new BlockPos(plan.x()[middle] - WESTERN_MIDDLE_X,
                plan.track()[middle] - WESTERN_RAIL_Y,
                plan.z()[middle] - WESTERN_TRACK_Z);
    }

    /**
     * Rails, powered rails and structure voids in the template are skipped, so it writes no track;
     * entities are placed.
     */
    private static StructurePlaceSettings westernSettings(Direction out) {
        return new StructurePlaceSettings()
                .setRotation(westernRotation(out))
                .setRotationPivot(new BlockPos(WESTERN_MIDDLE_X, WESTERN_RAIL_Y, WESTERN_TRACK_Z))
                .setIgnoreEntities(false)
                .setKnownShape(true)
                .addProcessor(new BlockIgnoreProcessor(List.of(Blocks.RAIL, Blocks.POWERED_RAIL,
                        Blocks.STRUCTURE_VOID)));
    }

    /**
     * SOUTH, the default, means no rotation; WEST, NORTH and EAST turn the template a quarter, a
     * half and three quarters clockwise.
     */
    private static Rotation westernRotation(Direction out) {
        return switch (out) {
            case WEST -> Rotation.CLOCKWISE_90;
            case NORTH -> Rotation.CLOCKWISE_180;
            case EAST -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    /** The western station's map wall: frame positions, the door, and the way they face. */
    public record MapWall(List<BlockPos> frames, BlockPos door, Direction facing) {
    }

    /**
     * Returns nine frame positions in a 3 by 3 grid centred on the wall cell (22, 4, 16), listed
     * row by row from the top. Within a row, columns step along facing's counter-clockwise side
     * from -1 to 1. The door is mapped the same way from (22, 4, 9).
     */
    public static MapWall mapWall(TrackPlan station) {
        int middle = station.length() / 2;

        Rotation rotation = westernRotation(station.direction(middle, middle + 1)
                .getCounterClockWise());

        BlockPos center = westernBlock(westernOrigin(station, middle), rotation,
                WALL_X, WALL_Y, WALL_Z);
        Direction facing = rotation.rotate(Direction.NORTH);

        int count = 3;
        List<BlockPos> frames = new ArrayList<>();

        for (int row = 0; row < count; row++) {
            for (int column = 0; column < count; column++) {
                frames.add(center.above((count - 1) / 2 - row)
                        .relative(facing.getCounterClockWise(), column - (count - 1) / 2));
            }
        }

        BlockPos door = westernBlock(westernOrigin(station, middle), rotation,
                WALL_X, WALL_Y, DOOR_MAP_Z);

        return new MapWall(frames, door, facing);
    }

    /** Maps a position of the western template into the world. */
    private static BlockPos westernBlock(BlockPos origin, Rotation rotation, int x, int y, int z) {
        // Rotates the template cell about the same pivot that placement uses, then offsets it by
        // the origin. Example: with Rotation.NONE, (22, 1, 5) maps to origin + (22, 1, 5).
        BlockPos pivot = new BlockPos(WESTERN_MIDDLE_X, WESTERN_RAIL_Y, WESTERN_TRACK_Z);

        return StructureTemplate.transform(new BlockPos(x, y, z), Mirror.NONE, rotation, pivot)
                .offset(origin);
    }

    /** A hay-block buffer just beyond the end of the line. */
    private void placeBuffer(int i) {
        // Skipped where another line passes through the end block. Otherwise the hay block goes
        // one block past the end, lying across the line, only in this chunk, and only where no
        // line has a rail planned and no rail stands.
        if (meetsOtherTrack(plan.x()[i], plan.z()[i])) return;

        Direction out = i == 0 ? plan.direction(1, 0) : plan.direction(i - 1, i);

        int x = plan.x()[i] + out.getStepX();
        int z = plan.z()[i] + out.getStepZ();
        int track = plan.track()[i];

        if (inChunk(x, z) && !rails.containsKey(ChunkPos.asLong(x, z))
                && !(level.getBlockState(pos.set(x, track, z)).getBlock() instanceof BaseRailBlock)) {
            set(x, track, z, Blocks.HAY_BLOCK.defaultBlockState()
                    .setValue(BlockStateProperties.AXIS, out.getClockWise().getAxis()));
            fillUnder(x, track - 1, z);
        }
    }

    /** Whether another line runs through this column. */
    private boolean meetsOtherTrack(int x, int z) {
        // Scans every block of every other line.
        for (TrackPlan other : plans) {
            if (other == plan) continue;

            for (int j = 0; j < other.length(); j++) {
                if (other.x()[j] == x && other.z()[j] == z) return true;
            }
        }
        return false;
    }

    /** Whether the line, or its main line, is a western or small station. */
    private boolean isTwoTrackStation() {
        TrackPlan line = lineOf.get(plan);

        return plan.western() || plan.small()
                || (line != null && (line.western() || line.small()));
    }

    /** Whether the line, or its main line, is a small station. */
    private boolean isSmallStation() {
        TrackPlan line = lineOf.get(plan);

        return plan.small() || (line != null && line.small());
    }

    /** Places the part of the small station template that falls into this chunk. */
    private void placeSmallStation() {
        // Unlike the western house, rails are not filtered out, since the template brings the
        // line's track. The same chunk clipping, fixed seed and fill below apply, and afterwards
        // its dispensers get two minecarts each.
        StructureTemplate station = StructureFile.template(SMALL_STATION);

        int middle = plan.length() / 2;
        Direction out = plan.direction(middle, middle + 1).getCounterClockWise();

        StructurePlaceSettings settings = new StructurePlaceSettings()
                .setRotation(westernRotation(out))
                .setRotationPivot(new BlockPos(SMALL_MIDDLE_X, SMALL_RAIL_Y, SMALL_TRACK_Z))
                .setKnownShape(true)
                .addProcessor(new BlockIgnoreProcessor(List.of(Blocks.STRUCTURE_VOID)))
                .setBoundingBox(new BoundingBox(chunk.getMinBlockX(), level.getMinBuildHeight(),
                        chunk.getMinBlockZ(), chunk.getMaxBlockX(), level.getMaxBuildHeight() - 1,
                        chunk.getMaxBlockZ()));

        BlockPos origin = new BlockPos(plan.x()[middle] - SMALL_MIDDLE_X,
                plan.track()[middle] - SMALL_RAIL_Y, plan.z()[middle] - SMALL_TRACK_Z);
        BoundingBox box = station.getBoundingBox(settings, origin);

        if (box.maxX() < chunk.getMinBlockX() || box.minX() > chunk.getMaxBlockX()
                || box.maxZ() < chunk.getMinBlockZ() || box.minZ() > chunk.getMaxBlockZ()) {
            return;
        }

        station.placeInWorld(level, origin, origin, settings,
                RandomSource.create(origin.asLong()), WRITE);

        // straight rails that turned the wrong way under the 180 rotation are set back
        if (settings.getRotation() == Rotation.CLOCKWISE_180) {
            for (Block rail : List.of(Blocks.RAIL, Blocks.POWERED_RAIL)) {
                if (!turnsStraightWrong(rail)) continue;

                // filterBlocks with the same settings yields where each rail was placed and in
                // what state; only cells in this chunk are set.
                for (var info : station.filterBlocks(origin, settings, rail)) {
                    if (inChunk(info.pos().getX(), info.pos().getZ())) {
                        set(info.pos().getX(), info.pos().getY(), info.pos().getZ(),
                                straightBack(info.state()));
                    }
                }
            }
        }

        // load the station's dispensers with minecarts
        for (int x = Math.max(box.minX(), chunk.getMinBlockX());
             x <= Math.min(box.maxX(), chunk.getMaxBlockX()); x++) {
            for (int z = Math.max(box.minZ(), chunk.getMinBlockZ());
                 z <= Math.min(box.maxZ(), chunk.getMaxBlockZ()); z++) {

                // Scans the template's full height in each column of this chunk that it covers.
                for (int y = box.minY(); y <= box.maxY(); y++) {
                    if (level.getBlockEntity(pos.set(x, y, z)) instanceof DispenserBlockEntity carts) {
                        carts.setItem(0, new ItemStack(Items.MINECART));
                        carts.setItem(1, new ItemStack(Items.MINECART));
                    }
                }

                if (level.getBlockState(pos.set(x, box.minY(), z)).isSolid()) {
                    fillUnder(x, box.minY() - 1, z);
                }
            }
        }
    }

    /** Whether rotating a straight rail by 180 degrees changes its state. */
    private static boolean turnsStraightWrong(Block rail) {
        // Compared by identity, which works because block states are shared instances.
        BlockState straight = rail.defaultBlockState();
        return straight.rotate(Rotation.CLOCKWISE_180) != straight;
    }

    /** Swaps a straight rail between north-south and east-west. */
    private static BlockState straightBack(BlockState rail) {
        var shape = ((BaseRailBlock) rail.getBlock()).getShapeProperty();

        return switch (rail.getValue(shape)) {
            case NORTH_SOUTH -> rail.setValue(shape, RailShape.EAST_WEST);
            case EAST_WEST -> rail.setValue(shape, RailShape.NORTH_SOUTH);
            default -> rail;
        };
    }

    /** The side a branch leaves towards at this block, if one does. */
    private Direction branchSide(int i) {
        // A junction value is 2 * i plus a side bit: bit 1 puts the branch on the right of the
        // back direction, bit 0 on the left. Example: 41 means block 20 with the branch on the
        // right.
        for (int junction : plan.junctions()) {
            if (junction / 2 == i) {
                Direction right = plan.direction(i, i - 1).getClockWise();
                return junction % 2 == 1 ? right : right.getOpposite();
            }
        }
        return null;
    }

    /** A floor lever beside a junction. */
    private void placeJunctionLever(int i, Direction away) {
        // The lever goes one block up, at track + 1, on the side the caller passes, which is
        // opposite the branch.
        int x = plan.x()[i] + away.getStepX();
        int z = plan.z()[i] + away.getStepZ();
        int track = plan.track()[i];

        BlockState lever = Blocks.LEVER.defaultBlockState()
                .setValue(BlockStateProperties.ATTACH_FACE, AttachFace.FLOOR)
                .setValue(BlockStateProperties.HORIZONTAL_FACING, away);

        placeIfFree(x, track + 1, z, lever);
    }

    /**
     * The switch at this block of a main line, if a second track ends next
     * to it: the direction to the second track, and the direction it joins.
     */
    private Turnout turnout(int i) {
        // Only main lines have switches. A second track's first or last block must lie next to
        // block i and be beside it. single is the line's back direction for the second's first
        // block and its forward direction for the last. Example: a main line heading east at i,
        // with a second track starting just north, gives branch NORTH, single WEST and a
        // NORTH_WEST curve.
        if (lineOf.containsKey(plan)) return null;

        Direction back = i > 0 ? plan.direction(i, i - 1) : plan.direction(i, i + 1).getOpposite();

        for (TrackPlan second : plan.seconds()) {
            for (int end : new int[]{0, second.length() - 1}) {
                int dx = second.x()[end] - plan.x()[i];
                int dz = second.z()[end] - plan.z()[i];

                if (second.beside()[end] == i && Math.abs(dx) + Math.abs(dz) == 1) {
                    return new Turnout(Direction.getNearest(dx, 0.0F, dz),
                            end == 0 ? back : back.getOpposite());
                }
            }
        }
        return null;
    }

    /** A floor lever beside a switch, powered when the single track lies north or west. */
    private void placeSwitchLever(int i, Turnout turnout) {
        // The lever goes on the side away from the second track, at track height, facing the
        // single direction; it starts powered for NORTH or WEST.
        Direction away = turnout.branch().getOpposite();
        boolean on = turnout.single() == Direction.NORTH || turnout.single() == Direction.WEST;

        placeIfFree(plan.x()[i] + away.getStepX(), plan.track()[i], plan.z()[i] + away.getStepZ(),
                Blocks.LEVER.defaultBlockState()
                        .setValue(BlockStateProperties.ATTACH_FACE, AttachFace.FLOOR)
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, turnout.single())
                        .setValue(BlockStateProperties.POWERED, on));
    }

    /** Whether a redstone torch powers the rail here: at fixed intervals and at ramp feet. */
    private boolean hasTorch(int i) {
        // No torch at line ends, curves, slopes, branches or switches. Otherwise a torch goes at
        // every multiple of 20 along the heading, and at the level block next to a ramp.
        RailShape shape = railShape(plan, i);

        return i != 0 && i != plan.length() - 1
                && !isCurve(shape) && !shape.isAscending() && branchSide(i) == null && turnout(i) == null
                && ((Math.floorMod(along(i), POWER_SPACING) == 0) || isRampFoot(i));
    }

    /** Whether every second interval's torch is here; its neighbours get powered rails too. */
    private boolean isLongGroup(int i) {
        // Bounds are checked first because placeTrack asks about i - 1 and i + 1.
        return i >= 0 && i < plan.length()
                && Math.floorMod(along(i), POWER_SPACING * 2) == 0 && hasTorch(i);
    }

    /**
     * True when a level neighbour's rail ascends, meaning the climb starts right beside i.
     */
    private boolean isRampFoot(int i) {
        for (int j : new int[]{i - 1, i + 1}) {
            if (j >= 0 && j < plan.length() && plan.track()[j] == plan.track()[i] && railShape(plan, j).isAscending()) {
                return true;
            }
        }
        return false;
    }

    /** Whether this block is the spot for a post at the given offset in the lamp spacing. */
    private boolean isLampSpot(int i, int offset) {
        // Looks for a spot within one block. If the exact spot cannot hold a post, the next block
        // ahead takes it, then the one behind. Example with offset 0: at along 120 a torch blocks
        // the post. From along 119, candidate 120 fails and 121 is chosen, so along 121 answers
        // true.
        int at = along(i);

        for (int shift = -1; shift <= 1; shift++) {
            if (Math.floorMod(at + shift - offset, LAMP_SPACING) == 0) {
                // where the exact spot does not fit a post, a neighbour takes it
                for (int candidate : new int[]{shift, shift + 1, shift - 1}) {
                    int j = blockAt(i, candidate);

                    if (j >= 0 && fitsPost(j)) {
                        return j == i;
                    }
                }
            }
        }
        return false;
    }

    private boolean fitsPost(int i) {
        RailShape shape = railShape(plan, i);

        return !shape.isAscending() && !isCurve(shape) && !hasTorch(i);
    }

    /** The block's coordinate along the track's heading. */
    private int along(int i) {
        return alongX(i) ? plan.x()[i] : plan.z()[i];
    }

    /** Whether the track runs along the x axis here. */
    private boolean alongX(int i) {
        // Looks at the next block, or the previous one at the line's end; at a bend, the next
        // block decides.
        int neighbour = i + 1 < plan.length() ? i + 1 : i - 1;

        return plan.x()[neighbour] != plan.x()[i];
    }

    /** The index of the block k steps along the heading from i, or -1. */
    private int blockAt(int i, int k) {
        // Tries indices i + k and i - k, since the line may run either way along the axis. Returns
        // -1 when neither sits at the spot, such as near a bend or past an end.
        int x = plan.x()[i] + (alongX(i) ? k : 0);
        int z = plan.z()[i] + (alongX(i) ? 0 : k);

        for (int j : new int[]{i + k, i - k}) {
            if (j >= 0 && j < plan.length() && plan.x()[j] == x && plan.z()[j] == z) {
                return j;
            }
        }
        return -1;
    }

    /** The side on which another line runs parallel, two blocks away at the same height. */
    private Direction pairSide(int i, Direction side) {
        // The walk's right side is tried first. A match needs another line's rail two blocks away
        // at the same height.
        for (Direction towards : new Direction[]{side, side.getOpposite()}) {
            int[] other = rails.get(ChunkPos.asLong(plan.x()[i] + towards.getStepX() * DOUBLE_TRACK,
                    plan.z()[i] + towards.getStepZ() * DOUBLE_TRACK));

            if (other != null && other[0] != planIndex && other[1] == plan.track()[i]) {
                return towards;
            }
        }
        return null;
    }

    /** Removes the paired track's torch and lamp post from the outer side, now between the tracks. */
    private void clearFarSide(int i, Direction pair, boolean torch) {
        // x, z is one block beyond the paired track, on its far side. Nothing is removed when a
        // rail is planned or standing one block farther out. A torch there is removed only when
        // this block has one. A lamp post is removed only outside tunnels, at a lamp spot, and
        // only when all three of its blocks are found.
        int x = plan.x()[i] + pair.getStepX() * 3;
        int z = plan.z()[i] + pair.getStepZ() * 3;
        int track = plan.track()[i];

        int beyondX = x + pair.getStepX();
        int beyondZ = z + pair.getStepZ();

        if (rails.containsKey(ChunkPos.asLong(beyondX, beyondZ))
                || level.getBlockState(pos.set(beyondX, track, beyondZ)).getBlock() instanceof BaseRailBlock) {
            return;
        }

        if (torch && level.getBlockState(pos.set(x, track, z)).is(Blocks.REDSTONE_TORCH)) {
            set(x, track, z, AIR);
        }

        if (section(i) != Section.TUNNEL && isLampSpot(i, LAMP_SPACING / 2)
                && level.getBlockState(pos.set(x, track, z)).is(Blocks.OAK_FENCE)
                && level.getBlockState(pos.set(x, track + 1, z)).is(Blocks.OAK_FENCE)
                && level.getBlockState(pos.set(x, track + 2, z)).getBlock() instanceof LanternBlock) {
            for (int y = track; y <= track + 2; y++) {
                set(x, y, z, AIR);
            }
        }
    }

    /** A redstone torch two blocks under the rail, below a stone block and boxed in by stone. */
    private void placeHiddenTorch(int x, int track, int z) {
        set(x, track - 1, z, STONE);
        set(x, track - 2, z, Blocks.REDSTONE_TORCH.defaultBlockState());
        // The redstone torch at track - 2 powers the stone at track - 1, which powers the rail
        // above it. Below and beside the torch, any cell that is not dry and solid becomes stone,
        // except a neighbouring torch.
        BlockState below = level.getBlockState(pos.set(x, track - 3, z));

        if (!below.isSolid() || !below.getFluidState().isEmpty()) {
            set(x, track - 3, z, STONE);
        }

        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockState beside = level.getBlockState(pos.set(x + side.getStepX(), track - 2, z + side.getStepZ()));

            if (beside.is(Blocks.REDSTONE_TORCH) || beside.isSolid() && beside.getFluidState().isEmpty()) {
                continue;
            }
            set(x + side.getStepX(), track - 2, z + side.getStepZ(), STONE);
        }
    }

    /** A visible redstone torch beside the rail. */
    private void placeTorch(int x, int y, int z) {
        set(x, y, z, Blocks.REDSTONE_TORCH.defaultBlockState());
        clearPostAbove(x, y, z);
    }

    /** Removes a fence post or lantern standing in the two blocks above. */
    private void clearPostAbove(int x, int y, int z) {
        // Stops at the first block that is neither an oak fence nor a lantern, so only a post
        // standing right on the cell is removed.
        for (int above = y + 1; above <= y + 2; above++) {
            BlockState state = level.getBlockState(pos.set(x, above, z));

            if (!state.is(Blocks.OAK_FENCE) && !(state.getBlock() instanceof LanternBlock)) break;
            set(x, above, z, AIR);
        }
    }

    /** A two-fence post with the given block on top. */
    private void placePost(int x, int y, int z, BlockState top) {
        // Only in this chunk and only on an air cell; the upper two blocks are added only where
        // free.
        if (!inChunk(x, z) || !level.getBlockState(pos.set(x, y, z)).isAir()) return;

        set(x, y, z, FENCE);
        placeIfFree(x, y + 1, z, FENCE);
        placeIfFree(x, y + 2, z, top);
    }

    /** The section at a block; open blocks below high ground become tunnel, over a drop bridge. */
    private Section section(int i) {
        // Decided once per block from the terrain. A planned open block becomes TUNNEL when its
        // chunk is reachable and the surface rises above the cut top, and BRIDGE when it and a
        // neighbour both have nothing under them. Example: track 64, cut depth 5 and planned
        // ground 66 give cut top 70; a surface of 72 makes the block tunnel.
        Section[] known = sections.computeIfAbsent(plan, line -> new Section[line.length()]);

        if (known[i] == null) {
            Section planned = plan.sections()[i];
            int x = plan.x()[i];
            int z = plan.z()[i];
            int track = plan.track()[i];

            boolean open = planned == Section.FLAT || planned == Section.FILL || planned == Section.TRENCH;
            boolean covered = open && reachable.test(x >> 4, z >> 4) && surface(x, z, track) > cutTop(i);

            boolean dropped = open && !covered && (fallsAway(i) && (fallsAway(i - 1) || fallsAway(i + 1)));

            known[i] = covered ? Section.TUNNEL : dropped ? Section.BRIDGE : planned;
        }
        return known[i];
    }

    /** Whether nothing solid and no fluid lies in the four blocks under the track. */
    private boolean fallsAway(int i) {
        // Indices off the line and unreachable chunks answer false, so they count as supported.
        if (i < 0 || i >= plan.length()) {
            return false;
        }

        int x = plan.x()[i];
        int z = plan.z()[i];
        int track = plan.track()[i];

        if (!reachable.test(x >> 4, z >> 4)) return false;

        // Checks MAX_FILL + 1 blocks, from track - 1 down to track - MAX_FILL - 1.
        for (int y = track - 1; y >= track - Section.MAX_FILL - 1; y--) {
            BlockState state = level.getBlockState(pos.set(x, y, z));

            if (state.isSolid() || !state.getFluidState().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** The height up to which an open section is cut. */
    private int cutTop(int i) {
        // One above the deeper of cutDepth and the planned ground over the track. Example: track
        // 64, cut depth 5 and planned ground 72 give 64 + 8 + 1 = 73.
        int track = plan.track()[i];
        return track + Math.max(settings.cutDepth(), plan.ground()[i] - track) + 1;
    }

    /** Whether the track runs on a plank deck here. */
    private boolean isDeck(int i) {
        // Cached on the first call, so later writes under the rail do not change the answer.
        // Because oak planks count as deck, a block first asked after lining still reads as deck.
        byte[] known = decks.computeIfAbsent(plan, line -> new byte[line.length()]);

        if (known[i] == 0) {
            known[i] = (byte) (hasDeckBelow(i) ? 2 : 1);
        }

        return known[i] == 2;
    }

    /**
     * Only tunnels and bridges in reachable chunks qualify. A bridge has a deck when covered; a
     * tunnel has one when the block under the rail is air or planks.
     */
    private boolean hasDeckBelow(int i) {
        int x = plan.x()[i], z = plan.z()[i], track = plan.track()[i];
        Section section = section(i);

        if (section != Section.TUNNEL && section != Section.BRIDGE || !reachable.test(x >> 4, z >> 4)) {
            return false;
        }

        if (section == Section.BRIDGE) return isUnderground(x, z, track);

        BlockState floor = level.getBlockState(pos.set(x, track - 1, z));
        return floor.isAir() || floor.is(Blocks.OAK_PLANKS);
    }

    /** Whether a wooden frame stands over the track here, near a long deck. */
    private boolean hasFrame(int i) {
        // Not on ramps or curves, and only on tunnels and decked bridges with a long deck within
        // FRAME_BLEND blocks by index. Example: a tunnel block 3 indices before a 20-block deck
        // gets a frame; one 5 indices before does not.
        if (i < 0 || i >= plan.length() || isRamp(i) || isCurve(railShape(plan, i))) return false;

        Section section = section(i);
        if (section != Section.TUNNEL && (section != Section.BRIDGE || !isDeck(i))) return false;

        for (int j = Math.max(0, i - FRAME_BLEND); j <= Math.min(plan.length() - 1, i + FRAME_BLEND); j++) {
            if (isDeck(j) && !isShortDeck(j)) {
                return true;
            }
        }
        return false;
    }

    /** Whether this block is on a deck shorter than SHORT_BRIDGE. */
    private boolean isShortDeck(int i) {
        // Counts the deck run both ways from i, stopping once it reaches 10. Example: a 9-block
        // deck is short; a 10-block one is not.
        if (!isDeck(i)) return false;

        int run = 1;

        for (int j = i - 1; j >= 0 && run < SHORT_BRIDGE && isDeck(j); j--, run++) {}
        for (int j = i + 1; j < plan.length() && run < SHORT_BRIDGE && isDeck(j); j++, run++) {}

        return run < SHORT_BRIDGE;
    }

    /** A bridge in the open, without a plank deck. */
    private boolean isOpenBridge(int i) {
        return section(i) == Section.BRIDGE && !isDeck(i);
    }

    /**
     * Railings along a bridge or short deck, with lanterns; only on the
     * outer side where another track runs parallel.
     */
    private void placeBridgeSides(int i, Direction side, Direction pair) {
        // With a parallel track, only the outer side gets a railing: offset -1 when the pair lies
        // on side, +1 otherwise. Open bridges next to another track use scattered lanterns; all
        // others use isRailingLantern's pattern.
        int x = plan.x()[i];
        int z = plan.z()[i];
        int track = plan.track()[i];

        boolean scattered = isOpenBridge(i) && pair != null;

        int[] offsets = (pair != null)
                ? new int[]{pair == side ? -1 : +1}
                : new int[]{-1, +1};

        Direction forward = alongX(i) ? Direction.EAST : Direction.SOUTH;

        // join the railing to its neighbours along the track
        boolean back = hasRailing(blockAt(i, -1));
        boolean ahead = hasRailing(blockAt(i, +1));

        for (int offset : offsets) {
            int railingX = x + side.getStepX() * offset;
            int railingZ = z + side.getStepZ() * offset;

            if (inChunk(railingX, railingZ)
                    && level.getBlockState(pos.set(railingX, track, railingZ)).isAir()) {

                set(railingX, track, railingZ, fence(RAILING,
                        back ? forward.getOpposite() : null,
                        ahead ? forward : null));

                if (scattered ? isScatteredLantern(i, railingX, railingZ) : isRailingLantern(i)) {
                    placeIfFree(railingX, track + 1, railingZ, LANTERN);
                }
            }
        }
    }

    /** Whether the railing carries a lantern here, in a pattern counted over the whole bridge. */
    private boolean isRailingLantern(int i) {
        // Finds the run of the same kind around i (deck for short decks, open bridge otherwise),
        // then places lanterns at pattern / 2 past the run's lowest along value. Example: a
        // 12-block open bridge from along 100 to 111 uses pattern 5, so lanterns go at 102 and
        // 107.
        boolean cave = isShortDeck(i);
        int first = i, last = i;

        while (first > 0 && (cave ? isDeck(first - 1) : isOpenBridge(first - 1))) first--;
        while (last < plan.length() - 1 && (cave ? isDeck(last + 1) : isOpenBridge(last + 1))) last++;

        int pattern = (last - first + 1 <= SHORT_RAILING_BRIDGE
                ? SHORT_RAILING_PATTERN : LONG_RAILING_PATTERN);
        int start = Math.min(along(first), along(last));

        return Math.floorMod(along(i) - start, pattern) == pattern / 2;
    }

    /** At most one lantern per cell, at a hashed spot, never two adjacent across cells. */
    private boolean isScatteredLantern(int i, int railingX, int railingZ) {
        // The 7-block cell and the railing's crossing coordinate pick one block of the cell, or
        // none. A pick of 0 is dropped when the previous cell picked its last block, 6, so two
        // lanterns never stand side by side across cells.
        int at = along(i);
        int crossing = alongX(i) ? railingZ : railingX;

        int cell = Math.floorDiv(at, SCATTERED_LANTERN_CELL);
        int pick = scatteredLantern(cell, crossing);

        if (pick < 0 || Math.floorMod(at, SCATTERED_LANTERN_CELL) != pick) return false;

        return pick != 0 || scatteredLantern(cell - 1, crossing) != SCATTERED_LANTERN_CELL - 1;
    }

    /**
     * A hash mod 4 of 0 means no lantern (-1); otherwise the next hash bits pick a block from 0 to
     * 6.
     */
    private static int scatteredLantern(int cell, int crossing) {
        int hash = mix(cell, crossing);

        // one cell in four has no lantern
        return Math.floorMod(hash, 4) == 0 ? -1 : Math.floorMod(hash >>> 2, SCATTERED_LANTERN_CELL);
    }

    /** Whether this block gets a railing. */
    private boolean hasRailing(int i) {
        // Railings go only on straight, level, frameless blocks of short decks or open bridges.
        if (i < 0 || i >= plan.length()) return false;

        RailShape shape = railShape(plan, i);

        return !isCurve(shape) && !shape.isAscending() && !hasFrame(i)
                && (isShortDeck(i) || isOpenBridge(i));
    }

    /**
     * A wooden frame over the track: posts every FRAME_SPACING blocks joined
     * by a beam on top, fence brackets between, and hanging lanterns.
     */
    private void placeFrame(int i, Direction side) {
        // Along the heading, at = along mod 4. At 2 stands a post (two fences and a joined top); 0
        // may take a hanging lantern; 1 and 3 get a fence bracket at track + 2 joined towards the
        // post. Both sides get a top rail at track + 3 joined to the frames on either side, and
        // over a post a beam crosses the track.
        int x = plan.x()[i];
        int z = plan.z()[i];
        int track = plan.track()[i];

        Direction forward = alongX(i) ? Direction.EAST : Direction.SOUTH;
        int at = Math.floorMod(along(i), FRAME_SPACING);
        boolean post = at == FRAME_SPACING / 2;

        boolean back = hasFrame(blockAt(i, -1));
        boolean ahead = hasFrame(blockAt(i, +1));

        for (Direction towards : new Direction[]{side, side.getOpposite()}) {
            int fx = x + towards.getStepX();
            int fz = z + towards.getStepZ();

            // The post's two lower fences are placed only if the cell beside the rail is free; the
            // top fence is tried in any case.
            if (post) {
                if (level.getBlockState(pos.set(fx, track, fz)).isAir()) {
                    placeIfFree(fx, track, fz, FENCE);
                    placeIfFree(fx, track + 1, fz, FENCE);
                }
                placeIfFree(fx, track + 2, fz, fence(FENCE,
                        back ? forward.getOpposite() : null, ahead ? forward : null));
            } else {
                if (at == 0) {
                    if (isFrameLantern(i)) placeIfFree(fx, track + 2, fz, LANTERN.setValue(BlockStateProperties.HANGING, true));
                } else {
                    placeIfFree(fx, track + 2, fz, fence(FENCE, at < 2 ? forward : forward.getOpposite()));
                }
            }

            set(fx, track + 3, fz, fence(FENCE,
                    back ? forward.getOpposite() : null,
                    ahead ? forward : null,
                    post ? towards.getOpposite() : null));
        }

        // the beam across the track over a post
        if (post) {
            set(x, track + 3, z, fence(FENCE, side, side.getOpposite()));
        }
    }

    /** Which frame spans carry a lantern: every fifth, and one hashed between. */
    private boolean isFrameLantern(int i) {
        // Groups spans of 4 blocks in fives. Span 0 of each group has a lantern, and a hash of the
        // group picks span 2 or 3 for a second one. Example: spans 10 to 14 light span 10 and
        // either 12 or 13.
        int span = Math.floorDiv(along(i), FRAME_SPACING);
        int k = Math.floorMod(span, 5);

        return k == 0 || k == ((mix(Math.floorDiv(span, 5), 0) & 1) == 0 ? 2 : 3);
    }

    /** A fence state joined in the given directions; nulls are skipped. */
    private static BlockState fence(BlockState unjoined, Direction... joined) {
        // Sets the side property for each given direction; the state keeps any connections it
        // already had.
        BlockState state = unjoined;

        for (Direction direction : joined) {
            if (direction != null) {
                state = state.setValue(PipeBlock.PROPERTY_BY_DIRECTION.get(direction), true);
            }
        }
        return state;
    }

    /** Stair brackets and plank pillars under a long deck. */
    private void support(int i, int x, int z, int track, int distance) {
        // Only for the cells on either side of the rail, on long decks. The first direction along
        // the track whose deck-level neighbour is solid non-plank ground gets an upside-down oak
        // stair under the deck; the second direction then finds the cell filled. At along mod 8 =
        // 2, off ramps, a plank pillar with braces goes down.
        if (distance != 1 || !isDeck(i) || isShortDeck(i)) return;

        Direction forward = alongX(i) ? Direction.EAST : Direction.SOUTH;

        for (Direction towards : new Direction[]{forward, forward.getOpposite()}) {
            BlockState beyond = level.getBlockState(pos.set(x + towards.getStepX(), track - 1, z + towards.getStepZ()));

            if (beyond.isSolid() && !beyond.is(Blocks.OAK_PLANKS) && level.getBlockState(pos.set(x, track - 2, z)).isAir()) {
                set(x, track - 2, z, Blocks.OAK_STAIRS.defaultBlockState()
                        .setValue(StairBlock.HALF, Half.TOP)
                        .setValue(StairBlock.FACING, towards));
            }
        }

        if (isRamp(i) || Math.floorMod(along(i), CAVE_PILLAR_SPACING) != CAVE_PILLAR_SPACING / 4) return;

        // The pillar starts under the deck edge, at track - 2.
        pillar(x, track - 2, z);

        // braces from the pillar to both sides
        for (Direction towards : new Direction[]{forward, forward.getOpposite()}) {
            // Each brace is a plank beside the pillar top, an upside-down stair one block farther
            // out at the same level, and another stair under the plank, all placed only into air.
            int braceX = x + towards.getStepX(), braceZ = z + towards.getStepZ();

            BlockState brace = Blocks.OAK_STAIRS.defaultBlockState()
                    .setValue(StairBlock.HALF, Half.TOP)
                    .setValue(StairBlock.FACING, towards.getOpposite());

            if (level.getBlockState(pos.set(braceX, track - 2, braceZ)).isAir()) {
                set(braceX, track - 2, braceZ, DECK);
            }

            int cornerX = braceX + towards.getStepX(), cornerZ = braceZ + towards.getStepZ();

            if (level.getBlockState(pos.set(cornerX, track - 2, cornerZ)).isAir()) {
                set(cornerX, track - 2, cornerZ, brace);
            }

            if (level.getBlockState(pos.set(braceX, track - 3, braceZ)).isAir()) {
                set(braceX, track - 3, braceZ, brace);
            }
        }
    }

    /** A halt beside the track from the halt template: cleared, built, then fitted out. */
    private void buildHalt(int i, int pass, Direction away) {
        // Heads along the line, or backwards at the line's end or on a corner. Pass 0 clears trees
        // over the whole footprint and digs the template's air cells. Pass 1 places its blocks,
        // keeping existing solid ground where the template has grass, and fills under every
        // column. Pass 2 adds the details.
        int track = plan.track()[i];
        Direction along = (i < plan.length() - 1 && !plan.corner()[i]) ? plan.direction(i, i + 1) : plan.direction(i, i - 1);

        if (pass == 0) {
            for (int u = -HaltPlanner.HALF_LENGTH; u <= HaltPlanner.HALF_LENGTH; u++) {
                for (int v = 1; v <= HaltPlanner.DEPTH; v++) {
                    int x = plan.x()[i] + along.getStepX() * u + away.getStepX() * v;
                    int z = plan.z()[i] + along.getStepZ() * u + away.getStepZ() * v;

                    clearTrees(x, z, track);
                }
            }
        }

        StructureFile house = StructureFile.load(HALT);

        for (int fx = 0; fx < house.sizeX; fx++) {
            for (int fz = 0; fz < house.sizeZ; fz++) {
                // Template x runs along the line, centred on the halt block; template z starts one
                // block off the rail on the away side.
                int u = fx - HaltPlanner.HALF_LENGTH;
                int v = fz + 1;

                int x = plan.x()[i] + along.getStepX() * u + away.getStepX() * v;
                int z = plan.z()[i] + along.getStepZ() * u + away.getStepZ() * v;

                for (int fy = 0; fy < house.sizeY; fy++) {
                    BlockState state = house.get(fx, fy, fz);
                    if (state == null) continue;

                    if (pass == 0 && state.isAir()) {
                        clear(x, track + fy, z);
                    } else if (pass == 1 && !state.isAir()
                            && !(state.is(Blocks.GRASS_BLOCK) && level.getBlockState(pos.set(x, track + fy, z)).isSolid())) {
                        set(x, track + fy, z, StructureFile.transform(state, along, away));
                    }
                }

                if (pass == 1) fillUnder(x, track - 1, z);
            }
        }

        if (pass != 2) return;

        placeHaltDetails(i, track, along, away);
    }

    /** Loads the halt's dispenser with minecarts and powers the rail in front of it. */
    private void placeHaltDetails(int i, int track, Direction along, Direction away) {
        // The dispenser sits 3 blocks along and 1 away, at track level. The rail 3 blocks along
        // becomes powered, with a hidden torch.
        int x = plan.x()[i] + along.getStepX() * 3 + away.getStepX();
        int z = plan.z()[i] + along.getStepZ() * 3 + away.getStepZ();

        if (inChunk(x, z) && level.getBlockEntity(pos.set(x, track, z)) instanceof DispenserBlockEntity dispenser) {
            dispenser.setItem(0, new ItemStack(Items.MINECART));
            dispenser.setItem(1, new ItemStack(Items.MINECART));
        }

        int railX = plan.x()[i] + along.getStepX() * 3;
        int railZ = plan.z()[i] + along.getStepZ() * 3;

        if (inChunk(railX, railZ) && level.getBlockState(pos.set(railX, track, railZ)).getBlock() instanceof BaseRailBlock) {
            set(railX, track, railZ, Blocks.POWERED_RAIL.defaultBlockState()
                    .setValue(BlockStateProperties.RAIL_SHAPE_STRAIGHT, along.getAxis() == Direction.Axis.X ? RailShape.EAST_WEST : RailShape.NORTH_SOUTH)
                    .setValue(BlockStateProperties.POWERED, true));

            placeHiddenTorch(railX, track, railZ);
        }
    }

    /** A stair beside a ramp rail, in oak on a deck, cobblestone in a tunnel, stone elsewhere. */
    private void placeStep(int x, int y, int z, Section section, Direction up) {
        // Oak stairs on plank ground, cobblestone in tunnels, stone elsewhere.
        BlockState below = level.getBlockState(pos.set(x, y - 1, z));

        Block stairs = (below.is(Blocks.OAK_PLANKS)) ? Blocks.OAK_STAIRS
                : (section == Section.TUNNEL) ? Blocks.COBBLESTONE_STAIRS
                : Blocks.STONE_STAIRS;

        set(x, y, z, stairs.defaultBlockState().setValue(StairBlock.FACING, up));
    }

    /** A lantern hanging from the ceiling, or standing on the floor where there is none. */
    private void hangLantern(int x, int track, int z) {
        // A solid ceiling at track + 3 holds a hanging lantern at track + 2; otherwise the lantern
        // stands at track level.
        boolean ceiling = level.getBlockState(pos.set(x, track + 3, z)).isSolid();

        if (ceiling) {
            placeIfFree(x, track + 2, z, LANTERN.setValue(BlockStateProperties.HANGING, true));
        } else {
            placeIfFree(x, track, z, LANTERN);
        }
    }

    /** The direction from a neighbouring tunnel ramp block towards this one, if there is one. */
    private Direction fromTunnelRamp(int i) {
        // Returns the first tunnel ramp neighbour found, checking the earlier index first.
        for (int j : new int[]{i - 1, i + 1}) {
            if (j >= 0 && j < plan.length() && isRamp(j) && section(j) == Section.TUNNEL) {
                return plan.direction(j, i);
            }
        }
        return null;
    }

    /** Whether the track block here belongs to a ramp. */
    private boolean isRamp(int i) {
        return plan.isRamp(i);
    }

    /** The direction the track rises towards at this block. */
    private Direction uphill(int i) {
        // Prefers a higher next block, then a higher previous one. On level ground it returns the
        // heading from i + 1 to i, or from i - 1 to i at the line's end.
        if (i < plan.length() - 1 && plan.track()[i + 1] > plan.track()[i]) return plan.direction(i, i + 1);
        if (i > 0 && plan.track()[i - 1] > plan.track()[i]) return plan.direction(i, i - 1);

        return i < plan.length() - 1 ? plan.direction(i + 1, i) : plan.direction(i - 1, i);
    }

    /** The rail shape at a block: ascending, curved or straight. */
    static RailShape railShape(TrackPlan plan, int i) {
        // A higher next block gives a rail ascending towards it; failing that, a higher previous
        // block does. Ends are straight, and legs on different axes give a curve. Example: back
        // NORTH and ahead EAST give NORTH_EAST.
        int track = plan.track()[i];

        Direction back = i > 0 ? plan.direction(i, i - 1) : null;
        Direction ahead = i < plan.length() - 1 ? plan.direction(i, i + 1) : null;

        if (ahead != null && plan.track()[i + 1] > track) return ascending(ahead);
        if (back != null && plan.track()[i - 1] > track) return ascending(back);

        Direction one = back != null ? back : ahead.getOpposite();
        Direction other = ahead != null ? ahead : back.getOpposite();

        if (one.getAxis() != other.getAxis()) return curve(one, other);

        return one.getAxis() == Direction.Axis.X ? RailShape.EAST_WEST : RailShape.NORTH_SOUTH;
    }

    private static RailShape ascending(Direction towards) {
        return switch (towards) {
            case EAST -> RailShape.ASCENDING_EAST;
            case WEST -> RailShape.ASCENDING_WEST;
            case NORTH -> RailShape.ASCENDING_NORTH;
            default -> RailShape.ASCENDING_SOUTH;
        };
    }

    /**
     * Expects two perpendicular horizontal directions; only whether NORTH and EAST are among them
     * matters.
     */
    private static RailShape curve(Direction first, Direction second) {
        boolean north = first == Direction.NORTH || second == Direction.NORTH;
        boolean east = first == Direction.EAST || second == Direction.EAST;

        if (north) return east ? RailShape.NORTH_EAST : RailShape.NORTH_WEST;
        return east ? RailShape.SOUTH_EAST : RailShape.SOUTH_WEST;
    }

    private static boolean isCurve(RailShape shape) {
        return shape == RailShape.NORTH_EAST || shape == RailShape.NORTH_WEST
                || shape == RailShape.SOUTH_EAST || shape == RailShape.SOUTH_WEST;
    }

    /** The first free height above solid ground, scanning down from above the track. */
    private int surface(int x, int z, int track) {
        // Plants and fittings are skipped, so trees and posts do not raise the ground. Example:
        // with grass at 70 under a tree, the result is 71.
        for (int y = track + SCAN_UP; y > track - SCAN_DOWN; y--) {

            BlockState state = level.getBlockState(pos.set(x, y, z));

            // plants and fittings do not count as ground
            if (state.isSolid() && !isPlant(state) && !isFitting(state)) {
                return y + 1;
            }
        }

        return track - SCAN_DOWN;
    }

    /** Removes trees, bamboo and foliage above the track while digging. */
    private void clearTrees(int x, int z, int track) {
        // Runs only in the dig pass and only in writable-range columns. Writes go straight to the
        // level, so they reach neighbour chunks and are recorded neither as carved nor as placed.
        if (lining || !canWrite(x, z)) return;

        for (int y = track; y < track + TREE_CLEARANCE; y++) {
            BlockState state = level.getBlockState(pos.set(x, y, z));

            if (isTree(state) && !isTemplateLog(pos)) {
                // A new position is passed, since pos is reused for every read.
                removeTree(new BlockPos(x, y, z));
            } else if (isStalk(state)) {
                removeStalk(x, y, z);
            } else if (isLeafy(state)) {
                level.setBlock(pos, AIR, WRITE);
            }
        }
    }

    /**
     * Huge mushroom blocks count as trees, so they are felled the same way.
     */
    private static boolean isTree(BlockState state) {
        return state.is(BlockTags.LOGS) || state.is(Blocks.MUSHROOM_STEM) ||
                state.is(Blocks.RED_MUSHROOM_BLOCK) || state.is(Blocks.BROWN_MUSHROOM_BLOCK);
    }

    private static boolean isLeafy(BlockState state) {
        return state.is(BlockTags.LEAVES) || state.is(Blocks.VINE)
                || state.is(Blocks.COCOA) || state.is(Blocks.GLOW_LICHEN);
    }

    private static boolean isStalk(BlockState state) {
        return state.is(Blocks.BAMBOO) || state.is(Blocks.BAMBOO_SAPLING);
    }

    private static boolean isPlant(BlockState state) {
        return isTree(state) || isLeafy(state) || isStalk(state);
    }

    /** Removes a whole bamboo stalk, from its foot upward. */
    private void removeStalk(int x, int y, int z) {
        // Walks down to the stalk's foot first, so the whole stalk goes even when the scan hit it
        // part way up.
        int foot = y;

        while (isStalk(level.getBlockState(pos.set(x, foot - 1, z)))) {
            foot--;
        }

        for (int up = foot; isStalk(level.getBlockState(pos.set(x, up, z))); up++) {
            level.setBlock(pos, AIR, WRITE);
        }
    }

    /** Fells a whole tree: its connected logs, what they held up, and leaves no longer held by a log. */
    private void removeTree(BlockPos start) {
        // Collects logs connected in all 26 directions, up to 512, in reachable columns and
        // sparing template logs. It removes them, then anything beside them that can no longer
        // stand, then loose foliage within 4 blocks of the trunk.
        List<BlockPos> trunk = new ArrayList<>();
        Set<Long> seen = new HashSet<>();

        Deque<BlockPos> queue = new ArrayDeque<>();
        queue.add(start);
        seen.add(start.asLong());

        while (!queue.isEmpty() && trunk.size() < MAX_TREE_BLOCKS) {
            BlockPos block = queue.poll();
            trunk.add(block);

            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos next = block.offset(dx, dy, dz);

                        if (canWrite(next.getX(), next.getZ()) && seen.add(next.asLong())
                                && isTree(level.getBlockState(next)) && !isTemplateLog(next)) {
                            queue.add(next);
                        }
                    }
                }
            }
        }

        // The trunk goes first, so heldByTrunk below no longer sees its logs.
        for (BlockPos t : trunk) {
            level.setBlock(t, AIR, WRITE);
        }

        // blocks attached to the trunk that cannot stand without it
        for (BlockPos t : trunk) {
            for (Direction direction : Direction.values()) {
                BlockPos next = t.relative(direction);

                if (!canWrite(next.getX(), next.getZ())) continue;

                BlockState state = level.getBlockState(next);

                if (!state.isAir() && !isTree(state) && !state.canSurvive(level, next)) {
                    level.setBlock(next, AIR, WRITE);
                }
            }
        }

        // foliage around the trunk: vines and the like always, leaves with no log in reach
        Set<Long> leavesSeen = new HashSet<>();

        for (BlockPos t : trunk) {
            for (BlockPos leaf : BlockPos.betweenClosed(t.offset(-LEAF_REACH, -LEAF_REACH, -LEAF_REACH), t.offset(LEAF_REACH, LEAF_REACH, LEAF_REACH))) {
                if (!canWrite(leaf.getX(), leaf.getZ()) || !leavesSeen.add(leaf.asLong())) continue;

                BlockState state = level.getBlockState(leaf);

                // Vines, cocoa and glow lichen go in any case; leaves go only when no log remains
                // within reach.
                if ((isLeafy(state) && !state.is(BlockTags.LEAVES)) ||
                        (state.is(BlockTags.LEAVES) && !heldByTrunk(leaf))) {
                    level.setBlock(leaf, AIR, WRITE);
                    dropUnsupportedAbove(leaf.getX(), leaf.getY(), leaf.getZ());
                }
            }
        }
    }

    /** Whether a log lies within leaf reach. */
    private boolean heldByTrunk(BlockPos leaf) {
        // Any log counts, including template logs and other trees.
        for (BlockPos near : BlockPos.betweenClosed(leaf.offset(-LEAF_REACH, -LEAF_REACH, -LEAF_REACH), leaf.offset(LEAF_REACH, LEAF_REACH, LEAF_REACH))) {
            if (canWrite(near.getX(), near.getZ()) && level.getBlockState(near).is(BlockTags.LOGS)) {
                return true;
            }
        }

        return false;
    }

    /** Removes what lost its support above the dug-out cells, except inside tubes. */
    private void removeUnsupported() {
        // Tube interiors are skipped; every other dug cell may have left blocks hanging above it.
        for (long hollow : carved) {
            if (tubeInside.contains(hollow)) continue;
            dropUnsupportedAbove(BlockPos.getX(hollow), BlockPos.getY(hollow), BlockPos.getZ(hollow));
        }
    }

    /** Removes unsupported blocks above a position, up to the first air or supported block. */
    private void dropUnsupportedAbove(int x, int y, int z) {
        // Checks the three blocks above and stops at air or at the first block that can stand.
        // Trees, bamboo and standing fittings are removed whole and end the walk; any other block
        // that cannot stand is removed and the walk goes on.
        for (int above = y + 1; above < y + LEAF_REACH; above++) {
            if (!canWrite(x, z)) return;

            BlockPos at = new BlockPos(x, above, z);
            BlockState state = level.getBlockState(at);

            if (state.isAir()) return;

            // trees, stalks and standing fittings go as a whole
            if (isTree(state) && !isTemplateLog(at)) {
                removeTree(at);
                return;
            }

            if (isStalk(state)) {
                removeStalk(x, above, z);
                return;
            }

            // Hanging fittings are kept, since they hang from above rather than stand on this
            // cell.
            if (isFitting(state) && !isHanging(state)) {
                removeFitting(at);
                return;
            }

            if (state.canSurvive(level, at)) return;

            level.setBlock(at, AIR, WRITE);
        }
    }

    /** Fences, walls, signs, lanterns and similar thin fittings. */
    private static boolean isFitting(BlockState state) {
        // surface uses this to ignore posts, and dropUnsupportedAbove to remove standing fittings
        // whole.
        return state.is(BlockTags.FENCES) || state.is(BlockTags.WALLS)
                || state.is(BlockTags.FENCE_GATES) || state.is(BlockTags.TRAPDOORS)
                || state.is(BlockTags.ALL_SIGNS) || state.is(Blocks.IRON_BARS)
                || state.is(Blocks.CHAIN) || isLantern(state) || state.is(Blocks.REDSTONE_LAMP)
                || state.is(Blocks.DAYLIGHT_DETECTOR);
    }

    /** Chains and hanging lanterns. */
    private static boolean isHanging(BlockState state) {
        return state.is(Blocks.CHAIN)
                || (isLantern(state) && state.getValue(LanternBlock.HANGING));
    }

    private static boolean isLantern(BlockState state) {
        return state.is(Blocks.LANTERN) || state.is(Blocks.SOUL_LANTERN);
    }

    /** Removes a group of connected fittings, up to MAX_FITTING_BLOCKS. */
    private void removeFitting(BlockPos start) {
        // Removes fittings connected face to face in writable-range columns. Once more than 32
        // have been found, those still queued stay.
        Deque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();

        queue.add(start);
        seen.add(start);

        while (!queue.isEmpty() && seen.size() <= MAX_FITTING_BLOCKS) {
            BlockPos at = queue.poll();
            level.setBlock(at, AIR, WRITE);

            for (Direction direction : Direction.values()) {
                BlockPos next = at.relative(direction);
                if (!canWrite(next.getX(), next.getZ()) || seen.contains(next)) continue;

                if (isFitting(level.getBlockState(next))) {
                    seen.add(next);
                    queue.add(next);
                }
            }
        }
    }

    /** Stone down to solid ground, at most MAX_FILL_UNDER blocks. */
    private void fillUnder(int x, int fromY, int z) {
        // Stops at dry solid ground; water and air are replaced. Example: starting at 63, it can
        // fill 63 down to 58.
        for (int y = fromY; y > fromY - MAX_FILL_UNDER; y--) {
            BlockState state = level.getBlockState(pos.set(x, y, z));
            if (state.isSolid() && state.getFluidState().isEmpty()) return;

            set(x, y, z, STONE);
        }
    }

    /** A plank pillar down to solid ground. */
    private void pillar(int x, int fromY, int z) {
        // Works like fillUnder, but with planks and up to 48 blocks.
        for (int y = fromY; y > fromY - SCAN_DOWN; y--) {
            BlockState state = level.getBlockState(pos.set(x, y, z));
            if (state.isSolid() && state.getFluidState().isEmpty()) return;

            set(x, y, z, DECK);
        }
    }

    /** Replaces fluids, falling blocks and dirt with stone, except in dug-out cells. */
    private void seal(int x, int y, int z) {
        // Cells dug in this build are never refilled, even when another line dug them. Only
        // fluids, falling blocks and dirt become stone; rock stays.
        if (carved.contains(BlockPos.asLong(x, y, z))) return;
        if (needsLining(level.getBlockState(pos.set(x, y, z)))) {
            set(x, y, z, STONE);
        }
    }

    /**
     * Waterlogged blocks count, since their fluid state is not empty.
     */
    private static boolean needsLining(BlockState state) {
        return !state.getFluidState().isEmpty()
                || state.getBlock() instanceof FallingBlock
                || state.is(BlockTags.DIRT);
    }

    /** Lines the tunnel's floor, roof and outer wall where it reaches into a neighbouring chunk. */
    private void resealNeighbour(int i, int x, int z, int track, int distance) {
        // Writes straight to the level, outside this chunk, so callers check canWrite first. At
        // the wall distance the whole height is lined; nearer cells get only floor and roof.
        int height = isRamp(i) ? 5 : 3;

        for (int y = track - 1; y <= track + height; y++) {
            if ((distance == DOUBLE_TRACK || y == track - 1 || y == track + height)
                    && needsLining(level.getBlockState(pos.set(x, y, z)))) {
                level.setBlock(pos, STONE, WRITE);
            }
        }
    }

    /** Places a block only into air. */
    private void placeIfFree(int x, int y, int z, BlockState state) {
        if (writable(x, z) && level.getBlockState(pos.set(x, y, z)).isAir()) {
            set(x, y, z, state);
        }
    }

    /**
     * Every write that must stay within this chunk, or within built neighbours while repairing,
     * goes through here. Non-air blocks are recorded for secureAttachments.
     */
    private void set(int x, int y, int z, BlockState state) {
        if (!writable(x, z)) return;

        pos.set(x, y, z);
        // Fences are joined before placing, reading the cell's current state.
        if (state.is(BlockTags.WOODEN_FENCES)) state = joinFences(x, y, z, state);

        level.setBlock(pos.set(x, y, z), state, WRITE);
        if (!state.isAir()) placed.add(pos.asLong());
    }

    /** Joins a wooden fence to the wooden fences around it, and them to it. */
    private BlockState joinFences(int x, int y, int z, BlockState fence) {
        // Keeps the connections of any fence already in the cell, joins towards every wooden fence
        // beside it, and turns each such neighbour towards the new fence when its column is within
        // writable range.
        BlockState there = level.getBlockState(pos.set(x, y, z));
        BlockState joined = fence;
        BlockPos.MutableBlockPos beside = new BlockPos.MutableBlockPos();

        for (Direction side : Direction.Plane.HORIZONTAL) {
            BooleanProperty property = PipeBlock.PROPERTY_BY_DIRECTION.get(side);

            if (there.is(BlockTags.WOODEN_FENCES) && there.getValue(property)) {
                joined = joined.setValue(property, true);
            }

            beside.set(x + side.getStepX(), y, z + side.getStepZ());
            BlockState neighbour = level.getBlockState(beside);

            if (!neighbour.is(BlockTags.WOODEN_FENCES)) continue;

            joined = joined.setValue(property, true);

            BooleanProperty back = PipeBlock.PROPERTY_BY_DIRECTION.get(side.getOpposite());

            if (!neighbour.getValue(back) && canWrite(beside.getX(), beside.getZ())) {
                level.setBlock(beside, neighbour.setValue(back, true), WRITE);
            }
        }
        return joined;
    }

    /** Gives placed blocks that cannot stand a stone support, or removes them. */
    private void secureAttachments() {
        // Each recorded block that cannot stand gets stone on its support side, if that cell is
        // open, in writable range and not dug. If the stone does not help, the cell is restored
        // and the block removed; without an open support cell the block is simply removed. Blocks
        // overwritten since they were placed are judged by their current state.
        BlockPos.MutableBlockPos support = new BlockPos.MutableBlockPos();

        for (long at : placed) {
            BlockPos attachment = BlockPos.of(at);

            BlockState state = level.getBlockState(attachment);
            if (state.isAir() || state.canSurvive(level, attachment)) continue;

            support.setWithOffset(attachment, supportSide(state));

            BlockState there = level.getBlockState(support);
            boolean open = there.isAir() || !there.getFluidState().isEmpty() || there.canBeReplaced();

            if (open && canWrite(support.getX(), support.getZ()) && !carved.contains(support.asLong())) {
                level.setBlock(support, STONE, WRITE);

                if (!state.canSurvive(level, attachment)) {
                    // the stone did not help: put back what was there
                    level.setBlock(support, there, WRITE);
                    level.setBlock(attachment, AIR, WRITE);
                }
            } else {
                level.setBlock(attachment, AIR, WRITE);
            }
        }
    }

    /** The side a block hangs from. */
    private static Direction supportSide(BlockState state) {
        // Lanterns hang from above or stand on the block below. Wall signs and wall torches lean
        // on the block behind them. Face-attached blocks such as levers and buttons follow their
        // attach face. Everything else stands on the block below.
        if (state.getBlock() instanceof LanternBlock) {
            return state.getValue(BlockStateProperties.HANGING) ? Direction.UP : Direction.DOWN;
        }
        if (state.getBlock() instanceof WallSignBlock || state.getBlock() instanceof WallTorchBlock
                || state.getBlock() instanceof RedstoneWallTorchBlock) {
            return state.getValue(BlockStateProperties.HORIZONTAL_FACING).getOpposite();
        }
        if (state.getBlock() instanceof FaceAttachedHorizontalDirectionalBlock) {
            return switch (state.getValue(BlockStateProperties.ATTACH_FACE)) {
                case CEILING -> Direction.UP;
                case WALL -> state.getValue(BlockStateProperties.HORIZONTAL_FACING).getOpposite();
                default -> Direction.DOWN;
            };
        }
        return Direction.DOWN;
    }

    /** This chunk, or while repairing, a neighbour already built for the line. */
    private boolean writable(int x, int z) {
        // A second track is checked against its main line's built record.
        return inChunk(x, z) || (repairing && canWrite(x, z)
                && built.test(x >> 4, z >> 4, lineOf.getOrDefault(plan, plan)));
    }

    /** Clears terrain that spilled onto the track in a neighbouring chunk. */
    private void clearSpill(int i) {
        // Works only on cells of the rail and its two neighbours that lie in built neighbour
        // chunks. The rail column is cleared from track + 1 and the side columns from track, up to
        // track + 2, and only natural terrain is removed.
        if (section(i) == Section.TUBE) return;

        Direction back = i > 0 ? plan.direction(i, i - 1) : plan.direction(i, i + 1).getOpposite();
        Direction side = back.getClockWise();

        int track = plan.track()[i];

        for (int offset = -1; offset <= 1; offset++) {
            int x = plan.x()[i] + side.getStepX() * offset;
            int z = plan.z()[i] + side.getStepZ() * offset;

            if (inChunk(x, z) || !writable(x, z)) continue;

            for (int y = offset == 0 ? track + 1 : track; y <= track + 2; y++) {
                if (isSpill(level.getBlockState(pos.set(x, y, z)))) {
                    set(x, y, z, AIR);
                }
            }
        }
    }

    private static boolean isSpill(BlockState state) {
        return state.is(BlockTags.DIRT) || state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.SAND) || state.is(Blocks.GRAVEL) || state.is(Blocks.CLAY)
                || state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES)
                || state.is(Blocks.MANGROVE_ROOTS);
    }

    /** Lays a missing rail again: clears the space above, gives it a bed, and places it. */
    private void layRailAgain(int i) {
        // Clears the three cells, adds a stone bed when the floor is not solid, and lays the rail
        // with the usual fittings. It is called only while repairing, so set can reach the
        // neighbour.
        int x = plan.x()[i];
        int z = plan.z()[i];
        int track = plan.track()[i];

        for (int y = track; y <= track + 2; y++) {
            if (!level.getBlockState(pos.set(x, y, z)).isAir()) set(x, y, z, AIR);
        }
        if (!level.getBlockState(pos.set(x, track - 1, z)).isSolid()) set(x, track - 1, z, STONE);

        Direction back = i > 0 ? plan.direction(i, i - 1) : plan.direction(i, i + 1).getOpposite();
        placeTrack(i, back.getClockWise());
    }

    /** Digs out a cell of this chunk, only while not lining. */
    private void clear(int x, int y, int z) {
        // Records the cell as carved even when it was already air, so seal and brick keep off it.
        if (lining || !inChunk(x, z)) return;

        carved.add(BlockPos.asLong(x, y, z));
        set(x, y, z, AIR);
    }

    /**
     * For fills that must wait for the lining pass.
     */
    private void build(int x, int y, int z, BlockState state) {
        if (lining) set(x, y, z, state);
    }

    /**
     * Shifting right by 4 floors negative coordinates correctly, which division would not.
     */
    private boolean inChunk(int x, int z) {
        return (x >> 4) == chunk.x && (z >> 4) == chunk.z;
    }

    /** Whether a column lies in this chunk or a reachable direct neighbour. */
    private boolean canWrite(int x, int z) {
        // The 3 by 3 chunks around this one, and only those that are reachable.
        int chunkX = x >> 4;
        int chunkZ = z >> 4;

        return Math.abs(chunkX - chunk.x) <= 1 && Math.abs(chunkZ - chunk.z) <= 1
                && reachable.test(chunkX, chunkZ);
    }
}
