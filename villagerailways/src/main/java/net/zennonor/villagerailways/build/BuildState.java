package net.zennonor.villagerailways.build;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.LongPredicate;

import net.minecraft.world.level.ChunkPos;
import net.zennonor.villagerailways.network.NetworkPlanner;
import net.zennonor.villagerailways.network.Point;

/**
 * The bookkeeping of how the railway lines of a world are built: which line
 * runs across which chunks, which chunks were already decorated, which land
 * is closed to lines, and which lines wait on which chunks. Chunks are
 * recorded as bitsets, one set of 1024 bits per region.
 */
public class BuildState {
    /** The reach in blocks around a path within which chunks belong to its line. */
    public static final int REACH = 8;

    /** The current file layout. */
    private static final int LAYOUT = -4;

    /** The file layout with queued lines, from before built chunks and opened land were tracked. */
    private static final int LAYOUT_QUEUE = -2;

    /** The file layout with built chunks, from before opened land was tracked. */
    private static final int LAYOUT_BUILT = -3;

    /** The name of region files: r.&lt;x&gt;.&lt;z&gt;.mca. */
    private static final java.util.regex.Pattern REGION_FILE =
            java.util.regex.Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca");

    /** The file holding the state. */
    private final Path file;

    /** One bit per decorated chunk, keyed by region. */
    private final java.util.Map<Long, long[]> decorated = new java.util.HashMap<>();

    /** One bit per chunk opened to railway lines. */
    private final java.util.Map<Long, long[]> opened = new java.util.HashMap<>();

    /** One bit per chunk marked as lived in, which closes it. */
    private final java.util.Map<Long, long[]> lived = new java.util.HashMap<>();

    /** One bit per chunk found in the region files when the state was first created. */
    private final java.util.Map<Long, long[]> preexisting = new java.util.HashMap<>();

    /** The lines running across each chunk. */
    private final java.util.Map<Long, List<NetworkPlanner.VillagePair>> linesByChunk = new java.util.HashMap<>();

    /** The chunks each line runs across. */
    private final java.util.Map<NetworkPlanner.VillagePair,
            java.util.Set<Long>> chunksByLine = new java.util.HashMap<>();

    /** The lines queued for each chunk, in insertion order. */
    private final java.util.Map<Long, java.util.Set<NetworkPlanner.VillagePair>> laterByChunk =
            new java.util.LinkedHashMap<>();

    /** The chunks on which each line was already built. */
    private final java.util.Map<NetworkPlanner.VillagePair, java.util.Set<Long>> builtByLine =
            new java.util.HashMap<>();

    private BuildState(Path file) {
        this.file = file;
    }

    /**
     * Loads the state. Without a saved state, every chunk stored in the
     * region files of the world is marked as preexisting land.
     */
    public static BuildState load(Path folder, Path regionFolder) throws IOException {
        // The state lives in decorated.bin inside the given folder.
        BuildState state = new BuildState(folder.resolve("decorated.bin"));
        if (Files.exists(state.file)) {
            try (var in = new java.io.DataInputStream(Files.newInputStream(state.file))) {
                // Layouts are told apart by a negative first int; older files begin with the
                // region count of decorated, which is never negative.
                int first = in.readInt();
                if (first != LAYOUT && first != LAYOUT_BUILT && first != LAYOUT_QUEUE) {
                    // A layout from before line bookkeeping: keep the chunks without the queues.
                    readBits(in, first, state.decorated);
                } else {
                    // The order is decorated, preexisting, lived, then opened; save must write in
                    // the same order.
                    readBits(in, in.readInt(), state.decorated);
                    readBits(in, in.readInt(), state.preexisting);
                    readBits(in, in.readInt(), state.lived);
                    if (first == LAYOUT) {
                        // Files from before LAYOUT carry no opened land, so all closed land there
                        // stays closed.
                        readBits(in, in.readInt(), state.opened);
                    }
                    int chunks = in.readInt();
                    for (int i = 0; i < chunks; i++) {
                        long chunk = in.readLong();
                        int count = in.readInt();
                        for (int j = 0; j < count; j++) {
                            state.laterByChunk.computeIfAbsent(chunk, key -> new java.util.LinkedHashSet<>())
                                    .add(new NetworkPlanner.VillagePair(in.readLong(), in.readLong()));
                        }
                    }
                    // LAYOUT_QUEUE files carry no built chunks, so their lines count as unbuilt
                    // everywhere.
                    if (first == LAYOUT || first == LAYOUT_BUILT) {
                        int lines = in.readInt();
                        for (int i = 0; i < lines; i++) {
                            NetworkPlanner.VillagePair line =
                                    new NetworkPlanner.VillagePair(in.readLong(), in.readLong());
                            int count = in.readInt();
                            java.util.Set<Long> built =
                                    state.builtByLine.computeIfAbsent(line, key -> new java.util.HashSet<>());
                            for (int j = 0; j < count; j++) {
                                built.add(in.readLong());
                            }
                        }
                    }
                }
            }
        } else if (Files.isDirectory(regionFolder)) {
            // Only without a state file: a fresh state on an existing world closes every chunk
            // already saved, and a world without a region folder starts with nothing closed.
            state.markExistingChunks(regionFolder);
        }
        return state;
    }

    /** Writes the state down through a temporary file that replaces the old one atomically. */
    public synchronized void save() throws IOException {
        Files.createDirectories(file.getParent());
        // Written to a temporary file and then moved, so a failure midway leaves the old file
        // whole; ATOMIC_MOVE throws where the file system cannot move atomically.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (var out = new java.io.DataOutputStream(Files.newOutputStream(tmp))) {
            out.writeInt(LAYOUT);
            writeBits(out, decorated);
            writeBits(out, preexisting);
            writeBits(out, lived);
            writeBits(out, opened);
            out.writeInt(laterByChunk.size());
            for (var entry : laterByChunk.entrySet()) {
                out.writeLong(entry.getKey());
                out.writeInt(entry.getValue().size());
                for (NetworkPlanner.VillagePair line : entry.getValue()) {
                    out.writeLong(line.first());
                    out.writeLong(line.second());
                }
            }
            out.writeInt(builtByLine.size());
            for (var entry : builtByLine.entrySet()) {
                out.writeLong(entry.getKey().first());
                out.writeLong(entry.getKey().second());
                out.writeInt(entry.getValue().size());
                for (long chunk : entry.getValue()) {
                    out.writeLong(chunk);
                }
            }
        }
        Files.move(tmp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                java.nio.file.StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Books a line's chunks and yields whether it was accepted. A line that
     * is not restored is refused when its chunks touch closed land, and is
     * queued on those of its chunks that are decorated but not built yet.
     */
    public synchronized boolean register(net.zennonor.villagerailways.network.Link link,
            boolean restored, int reach) {
        java.util.Set<Long> chunks = chunksOf(link.path(), reach);
        // A restored line is accepted even over closed land and is never queued here.
        if (!restored && chunks.stream().anyMatch(this::isClosed)) {
            return false;
        }
        chunksByLine.put(link.key(), chunks);
        for (long chunk : chunks) {
            linesByChunk.computeIfAbsent(chunk, key -> new java.util.ArrayList<>()).add(link.key());
            // Chunks decorated before the line was known missed it, so it waits on them;
            // undecorated chunks reach it later through decorate.
            if (!restored && isSet(decorated, chunk) && !isBuilt(chunk, link.key())) {
                laterByChunk.computeIfAbsent(chunk, key -> new java.util.LinkedHashSet<>())
                        .add(link.key());
            }
        }
        return true;
    }

    /** Whether the chunks around a planned path touch closed land. */
    public synchronized boolean touchesClosed(List<Point> path) {
        return chunksOf(path, REACH).stream().anyMatch(this::isClosed);
    }

    /** Whether no chunk of a line was decorated yet, or the line is unknown. */
    public synchronized boolean isUnbuilt(NetworkPlanner.VillagePair line) {
        java.util.Set<Long> chunks = chunksByLine.get(line);
        // A line whose path has fewer than two points has no chunks and so counts as unbuilt.
        return chunks == null || chunks.stream().noneMatch(chunk -> isSet(decorated, chunk));
    }

    /** The chunks of a line that got decorated and all its chunks, or null off the network. */
    public synchronized int[] progress(NetworkPlanner.VillagePair line) {
        java.util.Set<Long> chunks = chunksByLine.get(line);
        if (chunks == null) {
            return null;
        }
        // For example {3, 12}: 3 of the line's 12 chunks are decorated.
        return new int[] {(int) chunks.stream().filter(chunk -> isSet(decorated, chunk)).count(), chunks.size()};
    }

    /** Whether the line is still queued on some of its chunks. */
    public synchronized boolean hasQueued(NetworkPlanner.VillagePair line) {
        java.util.Set<Long> chunks = chunksByLine.get(line);
        return chunks != null && chunks.stream().anyMatch(chunk -> {
            java.util.Set<NetworkPlanner.VillagePair> lines = laterByChunk.get(chunk);
            return lines != null && lines.contains(line);
        });
    }

    /** Marks a chunk as decorated and yields the lines running across it. */
    public synchronized List<NetworkPlanner.VillagePair> decorate(ChunkPos chunk) {
        long key = ChunkPos.asLong(chunk.x, chunk.z);
        setBit(decorated, key);
        // A copy, so the caller may keep it while lines are forgotten.
        return List.copyOf(linesByChunk.getOrDefault(key, List.of()));
    }

    /** Records that a line was built on a chunk. */
    public synchronized void markBuilt(long chunk, NetworkPlanner.VillagePair line) {
        builtByLine.computeIfAbsent(line, key -> new java.util.HashSet<>()).add(chunk);
    }

    /** Whether a line was already built on a chunk. */
    public synchronized boolean isBuilt(long chunk, NetworkPlanner.VillagePair line) {
        java.util.Set<Long> chunks = builtByLine.get(line);
        return chunks != null && chunks.contains(chunk);
    }

    /** Whether a chunk was already decorated. */
    public synchronized boolean isDecorated(int chunkX, int chunkZ) {
        return isSet(decorated, ChunkPos.asLong(chunkX, chunkZ));
    }

    /** Opens all preexisting and decorated land to railway lines and marks it as decorated. */
    public synchronized void openExisting() {
        // Lived bits are not read: a lived chunk is opened only if it is also preexisting or
        // decorated.
        for (var pool : List.of(preexisting, decorated)) {
            pool.forEach((region, words) -> {
                // 16 longs hold 1024 bits, one per chunk of a 32 by 32 chunk region.
                long[] open = opened.computeIfAbsent(region, key -> new long[16]);
                // In the second pass the region is already in decorated, so no key is added to the
                // map being iterated.
                long[] generated = decorated.computeIfAbsent(region, key -> new long[16]);
                for (int i = 0; i < 16; i++) {
                    open[i] |= words[i];
                    generated[i] |= words[i];
                }
            });
        }
    }

    /** Queues a line on every decorated chunk of it on which it is not built yet. */
    public synchronized void requeueUnbuilt(NetworkPlanner.VillagePair line) {
        for (long chunk : chunksByLine.getOrDefault(line, java.util.Set.of())) {
            if (isSet(decorated, chunk) && !isBuilt(chunk, line)) {
                laterByChunk.computeIfAbsent(chunk, key -> new java.util.LinkedHashSet<>()).add(line);
            }
        }
    }

    /** Marks a chunk as lived in, which closes it unless it was opened. */
    public synchronized void markLived(long chunk) {
        // Closing affects later calls to register, touchesClosed and takeQueued; lines already
        // booked keep their chunks.
        setBit(lived, chunk);
    }

    /**
     * Takes up to {@code limit} queued chunks that are ready, with their
     * lines, out of the queue. Queued chunks on closed land are dropped.
     */
    public synchronized java.util.Map<Long, List<NetworkPlanner.VillagePair>> takeQueued(LongPredicate ready, int limit) {
        java.util.Map<Long, List<NetworkPlanner.VillagePair>> taken = new java.util.LinkedHashMap<>();
        var entries = laterByChunk.entrySet().iterator();
        // Walks the queue in insertion order; limit counts chunks taken, so closed or unready
        // chunks do not use it up.
        while (entries.hasNext() && taken.size() < limit) {
            var entry = entries.next();
            // A closed chunk is dropped with all its lines, which are then never built there.
            if (isClosed(entry.getKey())) {
                entries.remove();
            } else if (ready.test(entry.getKey())) {
                taken.put(entry.getKey(), List.copyOf(entry.getValue()));
                entries.remove();
            }
        }
        return taken;
    }

    /** Queues a line on a chunk again. */
    public synchronized void requeue(long chunk, NetworkPlanner.VillagePair line) {
        laterByChunk.computeIfAbsent(chunk, key -> new java.util.LinkedHashSet<>()).add(line);
    }

    /** Whether all chunks of a line are decorated and none of them still queues it. */
    public synchronized boolean isComplete(NetworkPlanner.VillagePair line) {
        java.util.Set<Long> chunks = chunksByLine.get(line);
        return chunks != null && chunks.stream().allMatch(chunk -> isSet(decorated, chunk)) && !hasQueued(line);
    }

    /** Forgets a line together with the chunks it was built on. */
    public synchronized void finish(NetworkPlanner.VillagePair line) {
        // forget keeps builtByLine, so a line registered again is not queued on chunks it was
        // built on; finish drops that record too.
        forget(line);
        builtByLine.remove(line);
    }

    /** Drops a line from the chunks it runs across and from the queue. */
    public synchronized void forget(NetworkPlanner.VillagePair line) {
        java.util.Set<Long> chunks = chunksByLine.remove(line);
        if (chunks != null) {
            for (long chunk : chunks) {
                List<NetworkPlanner.VillagePair> lines = linesByChunk.get(chunk);
                if (lines != null) {
                    lines.remove(line);
                    if (lines.isEmpty()) {
                        linesByChunk.remove(chunk);
                    }
                }
                java.util.Set<NetworkPlanner.VillagePair> queued = laterByChunk.get(chunk);
                if (queued != null) {
                    queued.remove(line);
                    if (queued.isEmpty()) {
                        laterByChunk.remove(chunk);
                    }
                }
            }
        }
    }

    /** Whether a chunk is preexisting or lived-in land that was not opened. */
    private boolean isClosed(long chunk) {
        // Opening outweighs both preexisting and lived.
        return (isSet(preexisting, chunk) || isSet(lived, chunk)) && !isSet(opened, chunk);
    }

    /** The chunks around the segments of a path. */
    private static java.util.Set<Long> chunksOf(List<Point> path, int reach) {
        java.util.Set<Long> chunks = new java.util.HashSet<>();
        // Each segment adds the chunks under its bounding box widened by reach; a path of fewer
        // than two points adds none.
        for (int i = 1; i < path.size(); i++) {
            Point a = path.get(i - 1);
            Point b = path.get(i);
            // The shift floors, so block x -1 falls in chunk -1; segment x 10 to 40 with reach 8
            // spans blocks 2 to 48, chunks 0 to 3.
            int minX = (Math.min(a.x(), b.x()) - reach) >> 4;
            int maxX = (Math.max(a.x(), b.x()) + reach) >> 4;
            int minZ = (Math.min(a.z(), b.z()) - reach) >> 4;
            int maxZ = (Math.max(a.z(), b.z()) + reach) >> 4;
            for (int cx = minX; cx <= maxX; cx++) {
                for (int cz = minZ; cz <= maxZ; cz++) {
                    chunks.add(ChunkPos.asLong(cx, cz));
                }
            }
        }
        return chunks;
    }

    /**
     * Marks every chunk with an entry in a region file as preexisting land.
     * The header of the region file tells which chunks were ever saved.
     */
    private void markExistingChunks(Path regionFolder) throws IOException {
        try (var regions = Files.newDirectoryStream(regionFolder, "r.*.mca")) {
            for (Path file : regions) {
                var matcher = REGION_FILE.matcher(file.getFileName().toString());
                // A file shorter than its 4096-byte header is skipped.
                if (!matcher.matches() || Files.size(file) < 4096) {
                    continue;
                }
                int x = Integer.parseInt(matcher.group(1));
                int z = Integer.parseInt(matcher.group(2));
                byte[] header = new byte[4096];
                try (java.io.InputStream in = Files.newInputStream(file)) {
                    in.readNBytes(header, 0, header.length);
                }
                for (int i = 0; i < 1024; i++) {
                    // Each of the 1024 four-byte header entries starts with a three-byte sector
                    // offset; an offset other than zero means the chunk was saved.
                    if (header[i * 4] != 0 || header[i * 4 + 1] != 0 || header[i * 4 + 2] != 0) {
                        // Entry i is local x i&31, z i>>5; region (-1, -1) with i 33 gives chunk
                        // (-31, -31).
                        setBit(preexisting, ChunkPos.asLong(x * 32 + (i & 31), z * 32 + (i >> 5)));
                    }
                }
            }
        }
    }

    private static boolean isSet(java.util.Map<Long, long[]> bits, long chunk) {
        int x = ChunkPos.getX(chunk);
        int z = ChunkPos.getZ(chunk);
        // The shift floors, so chunk -1 lies in region -1, not region 0.
        long[] words = bits.get(regionKey(x >> 5, z >> 5));
        int bit = bitIndex(x, z);
        // For chunk (33, 2): region (1, 0), bit 1 + 64 = 65, which is bit 1 of word 1.
        return words != null && (words[bit >> 6] & (1L << (bit & 63))) != 0;
    }

    private static void setBit(java.util.Map<Long, long[]> bits, long chunk) {
        int x = ChunkPos.getX(chunk);
        int z = ChunkPos.getZ(chunk);
        long[] words = bits.computeIfAbsent(regionKey(x >> 5, z >> 5), key -> new long[16]);
        int bit = bitIndex(x, z);
        words[bit >> 6] |= 1L << (bit & 63);
    }

    private static void readBits(java.io.DataInputStream in, int regions, java.util.Map<Long, long[]> into)
            throws IOException {
        for (int i = 0; i < regions; i++) {
            long key = in.readLong();
            long[] words = new long[16];
            for (int j = 0; j < words.length; j++) {
                words[j] = in.readLong();
            }
            into.put(key, words);
        }
    }

    private static void writeBits(java.io.DataOutputStream out, java.util.Map<Long, long[]> from)
            throws IOException {
        out.writeInt(from.size());
        for (var region : from.entrySet()) {
            out.writeLong(region.getKey());
            for (long word : region.getValue()) {
                out.writeLong(word);
            }
        }
    }

    private static long regionKey(int rx, int rz) {
        // Masking rz keeps a negative rz from filling the upper half with ones.
        return ((long) rx << 32) | (rz & 0xFFFFFFFFL);
    }

    private static int bitIndex(int x, int z) {
        // The same order as the region header: x within a row, z picks the row.
        return (x & 31) + ((z & 31) << 5);
    }
}
