/*
 * Keeps the planner's state as pretty-printed JSON in {@code network.json} inside the given
 * folder. {@code load} gives a fresh planner when the file is absent; otherwise it passes each
 * saved field to the planner's constructor and turns missing lists and maps into empty ones.
 * {@code save} writes every field, with version 1, to a temporary sibling and then moves it over
 * the real file.
 */
package net.zennonor.villagerailways.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

/** Persists the planner's long-lived state as a small JSON file. */
public final class NetworkStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final Path file;

    public NetworkStore(Path folder) {
        this.file = folder.resolve("network.json");
    }

    public NetworkPlanner load(PlannerSettings settings) throws IOException {
        // No saved file means a new, empty planner built from the given settings.
        if (!Files.exists(file)) return new NetworkPlanner(settings);
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Saved saved = GSON.fromJson(reader, Saved.class);
            return new NetworkPlanner(settings, saved.villages(), saved.links(), orEmpty(saved.stations()),
                    orEmpty(saved.exploredCells()),
                    saved.partlyExplored() == null ? Map.of() : saved.partlyExplored(),
                    orEmpty(saved.deferred()),
                    saved.served() == null ? Map.of() : saved.served());
        }
    }

    public void save(NetworkPlanner planner) throws IOException {
        Files.createDirectories(file.getParent());
        // The temporary file is, for example, {@code network.json.tmp} in the same folder, so the
        // move stays on one file system.
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        try (Writer writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
            GSON.toJson(new Saved(1, planner.villages(), planner.links(), planner.stations(), planner.exploredCells(),
                    planner.partlyExploredCells(), planner.deferredPairs(), planner.servedVillages()), writer);
        }
        // With ATOMIC_MOVE the old file is replaced in one step or the move throws, so a failed
        // write leaves the previous file untouched.
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Gson leaves fields missing from the JSON as null, so this lets files lacking newer fields
     * still load.
     */
    private static <T> List<T> orEmpty(List<T> list) {
        return list == null ? List.of() : list;
    }

    /** A missing {@code served} map reads back as nobody served. */
    private record Saved(int version, List<Village> villages, List<Link> links, List<Link> stations,
                         List<Long> exploredCells, Map<Long, long[]> partlyExplored,
                         List<NetworkPlanner.VillagePair> deferred,
                         Map<Long, Long> served) {
    }
}
