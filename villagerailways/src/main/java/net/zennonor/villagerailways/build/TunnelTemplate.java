/*
 * Loads the tunnel-interior templates once, when the class initialises, from JSON files in the
 * mod's data resources and the structure pieces those files name. Each straight piece is cut along
 * its X axis into cross-section slices. Every cell gets a kind, and each placed block also gets
 * its state pre-rotated for all four horizontal directions, so callers only pick by direction.
 * Cells are addressed relative to the rail, across around the JSON "middle" column and up around
 * "rail_level". A missing or unreadable file throws IllegalStateException, so the class fails to
 * initialise.
 */
package net.zennonor.villagerailways.build;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Tunnel-interior templates: the straight cross-section sequences (entrance, sections {@code A}/{@code B},
 * exit), the junction piece and the corner piece, read from JSON data files and their structure pieces.
 */
final class TunnelTemplate {
    /**
     * Each of these files names its own four pieces and gives its own middle, rail level, outside
     * count and cobweb cells.
     */
    static final TunnelTemplate SINGLE = load("single");
    static final TunnelTemplate DOUBLE = load("double");
    /** The junction piece as stored and mirrored across, one per side. */
    static final TunnelTemplate JUNCTION_RIGHT = loadJunction(false);
    /**
     * Reads the same junction piece flipped across Z, so its middle column is counted from the
     * other side.
     */
    static final TunnelTemplate JUNCTION_LEFT = loadJunction(true);
    /**
     * junction.json is read again for each of these two values, which are kept as plain integers
     * for the code that places the junction.
     */
    static final int JUNCTION_CORNER = read("junction").get("corner").getAsInt();
    static final int JUNCTION_TURNED_OUT = read("junction").get("turned_out").getAsInt();
    static final Corner CORNER = loadCorner();

    /** One cross-section: cell kinds, and block states per horizontal direction. */
    static final class Slice {
        /**
         * Indexed [up - minUp][across - minAcross]; states has a leading index, the direction's 2D
         * data value.
         */
        private final byte[][] kinds;
        private final BlockState[][][] states;

        private Slice(byte[][] kinds, BlockState[][][] states) {
            this.kinds = kinds;
            this.states = states;
        }
    }

    /**
     * The corner piece with its rail anchor, rail level and arm length, its states pre-rotated to
     * all four horizontal directions.
     */
    static final class Corner {
        final int sizeX;
        final int sizeY;
        final int sizeZ;
        final int railX;
        final int railLevel;
        final int railZ;
        final int arm;
        /** Cell kinds, and block states per horizontal direction. */
        private final byte[][][] kinds;
        private final BlockState[][][][] states;

        /**
         * Only BLOCK cells get rotated states; every other cell leaves its four state entries
         * null.
         */
        private Corner(StructureFile file, int railX, int railLevel, int railZ, int arm) {
            sizeX = file.sizeX;
            sizeY = file.sizeY;
            sizeZ = file.sizeZ;
            this.railX = railX;
            this.railLevel = railLevel;
            this.railZ = railZ;
            this.arm = arm;
            kinds = new byte[sizeX][sizeY][sizeZ];
            states = new BlockState[4][sizeX][sizeY][sizeZ];
            for (int x = 0; x < sizeX; x++) {
                for (int y = 0; y < sizeY; y++) {
                    for (int z = 0; z < sizeZ; z++) {
                        BlockState state = file.get(x, y, z);
                        kinds[x][y][z] = kindOf(state, false);
                        if (kinds[x][y][z] == BLOCK) {
                            for (Direction along : Direction.Plane.HORIZONTAL) {
                                // One state per horizontal direction, rotated by the rotation
                                // StructureFile gives for that direction.
                                states[along.get2DDataValue()][x][y][z] =
                                        state.rotate(StructureFile.rotationTo(along));
                            }
                        }
                    }
                }
            }
        }

        byte kind(int x, int y, int z) {
            return kinds[x][y][z];
        }

        /** The state rotated for {@code along}. */
        BlockState state(int x, int y, int z, Direction along) {
            return states[along.get2DDataValue()][x][y][z];
        }
    }

    /**
     * These are the values kindOf returns, and placement code branches on them.
     */
    static final byte LEAVE = 0; // no cell in the source: left untouched
    static final byte CLEAR = 1; // air, or a dropped rail
    static final byte WALL = 2; // a barrier in the source
    static final byte BLOCK = 3; // placed from the source structure

    /**
     * Slice bounds relative to the rail: a piece 7 wide with middle 3 and 5 high with rail_level 1
     * gives across -3..3 and up -1..3.
     */
    final int minAcross;
    final int maxAcross;
    final int minUp;
    final int maxUp;
    /** Leading entrance slices that stand outside the portal. */
    final int outside;
    /** Slices along the tunnel: entrance, the two alternating sections, and exit. */
    final List<Slice> entrance;
    final List<Slice> sectionA;
    final List<Slice> sectionB;
    final List<Slice> exit;
    /** {across, up} cells that may carry a cobweb. */
    final List<int[]> cobwebs;

    private TunnelTemplate(int minAcross, int maxAcross, int minUp, int maxUp, int outside, List<Slice> entrance,
                           List<Slice> sectionA, List<Slice> sectionB, List<Slice> exit, List<int[]> cobwebs) {
        this.minAcross = minAcross;
        this.maxAcross = maxAcross;
        this.minUp = minUp;
        this.maxUp = maxUp;
        this.outside = outside;
        this.entrance = entrance;
        this.sectionA = sectionA;
        this.sectionB = sectionB;
        this.exit = exit;
        this.cobwebs = cobwebs;
    }

    /** Entrance slices that stand inside the portal. */
    int inside() {
        // For example, 6 entrance slices with outside 2 leave 4 slices inside the portal.
        return entrance.size() - outside;
    }

    /** Slices per section. */
    int period() {
        // Only sectionA is measured here.
        return sectionA.size();
    }

    byte kind(Slice slice, int across, int up) {
        // Shifts relative coordinates to array indices: with minUp -1, up 0 reads row 1.
        return slice.kinds[up - minUp][across - minAcross];
    }

    BlockState state(Slice slice, int across, int up, Direction forward) {
        return slice.states[forward.get2DDataValue()][up - minUp][across - minAcross];
    }

    /** Whether a cobweb may go on this cell: cleared cells and wall signs. */
    boolean takesCobweb(Slice slice, int across, int up) {
        byte kind = kind(slice, across, up);
        // The NORTH state stands for all four, since every rotation keeps the same block and so
        // the same tag. The && reads a state only for BLOCK cells, the only ones that have states.
        return kind == CLEAR || kind == BLOCK && state(slice, across, up, Direction.NORTH).is(BlockTags.WALL_SIGNS);
    }

    private static TunnelTemplate load(String name) {
        return parse(read(name));
    }

    private static JsonObject read(String name) {
        // Looked up from the classpath root, so data packs in the world do not affect it.
        String path = "/data/village_railways/tunnel_templates/" + name + ".json";
        try (InputStream in = TunnelTemplate.class.getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalStateException("Missing tunnel template " + path);
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read tunnel template " + path, e);
        }
    }

    /** The junction piece with its rails kept, mirrored across for the left-hand side. */
    private static TunnelTemplate loadJunction(boolean mirrored) {
        JsonObject json = read("junction");
        // The piece name carries a namespace prefix, which is removed before loading.
        StructureFile file = StructureFile.load(json.get("piece").getAsString().replace("village_railways:", ""));
        int middle = json.get("middle").getAsInt();
        if (mirrored) {
            // With sizeZ 9 and middle 3, the mirrored middle is 5, giving across -5..3 instead of
            // -3..5.
            middle = file.sizeZ - 1 - middle;
        }
        int railLevel = json.get("rail_level").getAsInt();
        // The whole junction piece becomes the entrance list, with rails kept and no outside
        // slices; the section, exit and cobweb lists stay empty.
        return new TunnelTemplate(-middle, file.sizeZ - 1 - middle, -railLevel, file.sizeY - 1 - railLevel, 0,
                slices(file, true, mirrored), List.of(), List.of(), List.of(), List.of());
    }

    private static Corner loadCorner() {
        JsonObject json = read("corner");
        StructureFile file = StructureFile.load(json.get("piece").getAsString().replace("village_railways:", ""));
        // The JSON "corner" array holds the rail anchor's x, then its z.
        JsonArray rail = json.getAsJsonArray("corner");
        return new Corner(file, rail.get(0).getAsInt(), json.get("rail_level").getAsInt(),
                rail.get(1).getAsInt(), json.get("arm").getAsInt());
    }

    private static TunnelTemplate parse(JsonObject json) {
        JsonObject pieces = json.getAsJsonObject("pieces");
        Map<String, StructureFile> files = new HashMap<>();
        for (String piece : List.of("entrance", "section_a", "section_b", "exit")) {
            // All four pieces must be named in "pieces"; a missing key makes pieces.get return
            // null and initialisation fail.
            files.put(piece, StructureFile.load(pieces.get(piece).getAsString().replace("village_railways:", "")));
        }
        StructureFile first = files.get("entrance");
        int middle = json.get("middle").getAsInt();
        int railLevel = json.get("rail_level").getAsInt();
        List<int[]> cobwebs = new ArrayList<>();
        for (JsonElement cell : json.getAsJsonArray("cobwebs")) {
            cobwebs.add(new int[] {cell.getAsJsonArray().get(0).getAsInt(), cell.getAsJsonArray().get(1).getAsInt()});
        }
        // The across and up bounds come from the entrance piece alone, and every other piece is
        // indexed with the same offsets.
        return new TunnelTemplate(-middle, first.sizeZ - 1 - middle, -railLevel, first.sizeY - 1 - railLevel,
                json.get("outside").getAsInt(),
                slices(files.get("entrance"), false, false), slices(files.get("section_a"), false, false),
                slices(files.get("section_b"), false, false), slices(files.get("exit"), false, false), cobwebs);
    }

    /** Reads slices along X, clearing rails unless {@code keepRails}. A {@code mirrored} read flips
     *  every slice across Z and mirrors every state. */
    private static List<Slice> slices(StructureFile file, boolean keepRails, boolean mirrored) {
        List<Slice> slices = new ArrayList<>();
        for (int x = 0; x < file.sizeX; x++) {
            byte[][] kinds = new byte[file.sizeY][file.sizeZ];
            BlockState[][][] states = new BlockState[4][file.sizeY][file.sizeZ];
            for (int y = 0; y < file.sizeY; y++) {
                for (int z = 0; z < file.sizeZ; z++) {
                    // A mirrored read takes z from the opposite side and mirrors each state, so
                    // sided blocks face the right way after the flip. Empty cells stay null.
                    BlockState state = file.get(x, y, mirrored ? file.sizeZ - 1 - z : z);
                    if (state != null && mirrored) {
                        state = state.mirror(Mirror.LEFT_RIGHT);
                    }
                    kinds[y][z] = kindOf(state, keepRails);
                    if (kinds[y][z] == BLOCK) {
                        for (Direction forward : Direction.Plane.HORIZONTAL) {
                            states[forward.get2DDataValue()][y][z] = state.rotate(StructureFile.rotationTo(forward));
                        }
                    }
                }
            }
            slices.add(new Slice(kinds, states));
        }
        // The returned list cannot be modified.
        return List.copyOf(slices);
    }

    private static byte kindOf(BlockState state, boolean keepRails) {
        if (state == null) {
            return LEAVE;
        }
        // Air, and rails unless they are kept, become CLEAR. The straight pieces therefore carve
        // out their rails, while the junction keeps its rails.
        if (state.isAir()
                || !keepRails && state.getBlock() instanceof BaseRailBlock) {
            return CLEAR;
        }
        return state.is(Blocks.BARRIER) ? WALL : BLOCK;
    }

}
