package net.zennonor.villagerailways.map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.world.level.saveddata.maps.MapId;
import net.zennonor.villagerailways.network.NetworkPlanner;

/**
 * Keeps track of the network maps whose blocks per pixel their scale doesn't give, and of the map
 * walls of the stations, in JSON files of the save folder.
 */
public final class NetworkMaps {
    private static final Gson GSON = new Gson();
    /**
     * TreeMap keeps the keys sorted, so the files are written in a stable order.
     */
    private static final Type SCALES = new TypeToken<TreeMap<Integer, Integer>>() {}.getType();
    private static final Type WALLS = new TypeToken<TreeMap<String, List<Integer>>>() {}.getType();

    /** The registries of the loaded overworld, or {@code null} when it isn't loaded. */
    private static volatile NetworkMaps current;

    private final Path folder;

    /** The blocks per pixel of the maps whose scale doesn't give them. */
    private final Map<Integer, Integer> blocksPerPixel;

    /** The map ids of the wall of the station of each village pair, by {@link #key}. */
    private final Map<String, List<Integer>> walls;

    private NetworkMaps(Path folder, Map<Integer, Integer> blocksPerPixel, Map<String, List<Integer>> walls) {
        this.folder = folder;
        this.blocksPerPixel = blocksPerPixel;
        this.walls = walls;
    }

    /** Loads the registries from {@code folder}. */
    public static void load(Path folder) throws IOException {
        Map<Integer, Integer> scales = read(folder.resolve("maps.json"), SCALES);
        Map<String, List<Integer>> walls = read(folder.resolve("walls.json"), WALLS);
        // Both files are read before publishing, so a failed read leaves the previous registries
        // in place.
        current = new NetworkMaps(folder, scales, walls);
    }

    /** Forgets the loaded registries, when the overworld unloads. */
    public static void unload() {
        current = null;
    }

    /** The blocks per pixel of the map {@code id}, or zero when it isn't registered. */
    public static int blocksPerPixel(MapId id) {
        // The volatile field is read once, so an unload between the check and the use cannot null
        // it.
        NetworkMaps maps = current;
        if (maps == null) {
            return 0;
        }
        // The lock is the instance, which serializes readers and writers of these maps and their
        // file writes.
        synchronized (maps) {
            return maps.blocksPerPixel.getOrDefault(id.id(), 0);
        }
    }

    /** Whether the wall of this station was already delivered. */
    public static boolean hasWall(NetworkPlanner.VillagePair station) {
        // This throws when the overworld is not loaded, whereas blocksPerPixel returns zero.
        NetworkMaps maps = loaded();
        synchronized (maps) {
            return maps.walls.containsKey(key(station));
        }
    }

    /** The maps of every wall delivered at a station. */
    public static List<MapId> wallMaps() {
        NetworkMaps maps = loaded();
        synchronized (maps) {
            // This returns a new list, so callers iterate it without holding the lock.
            return maps.walls.values().stream()
                    .flatMap(List::stream)
                    .map(MapId::new)
                    .toList();
        }
    }

    /** Registers a map of {@code blocksPerPixel} blocks per pixel, to redraw it with the network. */
    static void register(MapId id, int blocksPerPixel) throws IOException {
        NetworkMaps maps = loaded();
        synchronized (maps) {
            maps.blocksPerPixel.put(id.id(), blocksPerPixel);
            // The whole file is rewritten on every registration, while the lock is held, so writes
            // never interleave.
            maps.write("maps.json", maps.blocksPerPixel, SCALES);
        }
    }

    /** Registers the wall of a station. */
    public static void registerWall(NetworkPlanner.VillagePair station, List<MapId> ids) throws IOException {
        NetworkMaps maps = loaded();
        synchronized (maps) {
            // This replaces any earlier wall registered for the same station.
            maps.walls.put(key(station), ids.stream().map(MapId::id).toList());
            maps.write("walls.json", maps.walls, WALLS);
        }
    }

    private static NetworkMaps loaded() {
        NetworkMaps maps = current;
        if (maps == null) {
            throw new IllegalStateException("The overworld is not loaded");
        }
        return maps;
    }

    private static String key(NetworkPlanner.VillagePair station) {
        // Order matters: the pair (a, b) gives "a_b", which is a different key from "b_a".
        return station.first() + "_" + station.second();
    }

    private static <T> T read(Path file, Type type) throws IOException {
        if (!Files.exists(file)) {
            // A missing file yields an empty, mutable TreeMap, so later puts work.
            return GSON.fromJson("{}", type);
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, type);
        }
    }

    private void write(String name, Object value, Type type) throws IOException {
        // The folder may not exist yet in a new world.
        Files.createDirectories(folder);
        try (Writer writer = Files.newBufferedWriter(folder.resolve(name), StandardCharsets.UTF_8)) {
            GSON.toJson(value, type, writer);
        }
    }
}
