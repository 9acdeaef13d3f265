package net.zennonor.villagerailways;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.zennonor.villagerailways.network.PlannerSettings;
import net.zennonor.villagerailways.profile.TrackSettings;

/**
 * The server settings, kept in a properties file in the config folder.
 *
 * <p>Every setting is a whole number within a fixed range. A value that is
 * missing or out of its range falls back to its default with a warning, and
 * is so written back.</p>
 */
public final class RailwayConfig {

    /**
     * The ordinal is the index into the values array and the position in values() and of(List).
     * Reordering the constants changes what a stored list means. The key is the property name in
     * the file.
     */
    public enum Setting {
        MAX_LINKS("maxLinks", 1, 3, PlannerSettings.DEFAULT.maxLinks()),
        /**
         * The upper bound is the planner's group length, so an ordinary line can never be set
         * longer than that.
         */
        MAX_LENGTH("maxLength", 300, PlannerSettings.DEFAULT.maxGroupLength(),
                PlannerSettings.DEFAULT.maxLength()),
        MIN_RUN("minRun", 16, 64, PlannerSettings.DEFAULT.minRun()),
        MAX_RUN("maxRun", 32, 128, PlannerSettings.DEFAULT.maxRun()),
        STARTER_MAP("starterMap", 0, 1, 0),
        UPDATE_CHECK("updateCheck", 0, 1, 1),
        SUPPORT_MESSAGE("supportMessage", 0, 1, 1),
        CUT_DEPTH("cutDepth", 2, 7, TrackSettings.DEFAULT.cutDepth()),
        PILLAR_SPACING("pillarSpacing", 4, 16, TrackSettings.DEFAULT.pillarSpacing()),
        SEA_TUBES("seaTubes", 0, 1, TrackSettings.DEFAULT.seaTubes() ? 1 : 0);

        public final String key;
        public final int min;
        public final int max;
        public final int fallback;

        Setting(String key, int min, int max, int fallback) {
            this.key = key;
            this.min = min;
            this.max = max;
            this.fallback = fallback;
        }

        /** Part of what a world keeps from its first start. */
        public boolean keptByWorld() {
            return this == CUT_DEPTH || this == PILLAR_SPACING || this == SEA_TUBES;
        }

        /** Written and edited as 0/1 rather than as a number. */
        public boolean isSwitch() {
            // True for STARTER_MAP, UPDATE_CHECK, SUPPORT_MESSAGE and SEA_TUBES.
            return min == 0 && max == 1;
        }
    }

    private final int[] values;

    private RailwayConfig(int[] values) {
        this.values = values;
    }

    /** Reads the file, filling in and writing back what is missing or not accepted. */
    public static RailwayConfig load(Path configDir) {
        Properties props = read(file(configDir));
        int[] values = new int[Setting.values().length];
        for (Setting setting : Setting.values()) {
            values[setting.ordinal()] = readInt(props, setting);
        }
        RailwayConfig config = of(values);
        // Always rewrites the file, so missing keys show up with their defaults and rejected
        // values are replaced. If the write fails, it is only logged.
        config.save(configDir);
        return config;
    }

    /**
     * Takes the given values, in order of Setting.
     *
     * <p>A value that is not there or out of its range falls back to its default.</p>
     */
    public static RailwayConfig of(List<Integer> given) {
        int[] values = new int[Setting.values().length];
        for (Setting setting : Setting.values()) {
            // A short list is padded with defaults and extra entries are ignored. Each value is
            // then range-checked on its own.
            int value = setting.ordinal() < given.size() ? given.get(setting.ordinal()) : setting.fallback;
            values[setting.ordinal()] = value >= setting.min && value <= setting.max ? value : setting.fallback;
        }
        return of(values);
    }

    /**
     * The per-setting ranges allow minRun=64 with maxRun=32. Here such a pair is caught, and both
     * are reset together, so minRun=60, maxRun=40 becomes the two defaults rather than a mix.
     */
    private static RailwayConfig of(int[] values) {
        int minRun = values[Setting.MIN_RUN.ordinal()];
        int maxRun = values[Setting.MAX_RUN.ordinal()];
        if (maxRun < minRun) {
            VillageRailways.LOGGER.warn("maxRun={} is shorter than minRun={}, using {} and {}",
                    maxRun, minRun, Setting.MIN_RUN.fallback, Setting.MAX_RUN.fallback);
            values[Setting.MIN_RUN.ordinal()] = Setting.MIN_RUN.fallback;
            values[Setting.MAX_RUN.ordinal()] = Setting.MAX_RUN.fallback;
        }
        return new RailwayConfig(values);
    }

    /** The current value of a setting. */
    public int get(Setting setting) {
        return values[setting.ordinal()];
    }

    /** All values, in order of Setting. */
    public List<Integer> values() {
        // A new list each call, so changing it does not change this config.
        List<Integer> list = new ArrayList<>();
        for (int value : values) {
            list.add(value);
        }
        return list;
    }

    /**
     * The planner settings from this config, with the mod's defaults for the rest.
     */
    public PlannerSettings planner() {
        // Only maxLinks, maxLength, minRun and maxRun come from the file. The rest are always the
        // planner defaults.
        PlannerSettings defaults = PlannerSettings.DEFAULT;
        return new PlannerSettings(get(Setting.MAX_LINKS), get(Setting.MAX_LENGTH),
                get(Setting.MIN_RUN), get(Setting.MAX_RUN),
                defaults.clearance(), defaults.stationMargin(), defaults.stationSpacing(),
                defaults.villageMargin(), defaults.structureMargin(),
                defaults.minAngle(), defaults.maxGroupLinks(), defaults.maxGroupLength());
    }

    public boolean starterMap() {
        return get(Setting.STARTER_MAP) == 1;
    }

    /** Whether the server looks for a newer release when it starts. */
    public boolean updateCheck() {
        return get(Setting.UPDATE_CHECK) == 1;
    }

    /** Whether admins hear where to ask questions and report bugs, when they join. */
    public boolean supportMessage() {
        return get(Setting.SUPPORT_MESSAGE) == 1;
    }

    /**
     * The build values from the config, which a new world starts with.
     *
     * <p>A world keeps the values it was first started with; see
     * {@link #trackFor(Path)}.</p>
     */
    public TrackSettings track() {
        return new TrackSettings(get(Setting.CUT_DEPTH), get(Setting.PILLAR_SPACING),
                get(Setting.SEA_TUBES) == 1);
    }

    /**
     * The track values this world keeps, written to its folder on its first start.
     */
    public TrackSettings trackFor(Path folder) throws IOException {
        // Unlike save, this throws if the track file cannot be written.
        Path file = folder.resolve(TRACK_FILE);
        TrackSettings kept;
        // An existing track file always wins over the config. Out-of-range values in it fall back
        // with a warning, but the file is not rewritten.
        if (Files.exists(file)) {
            kept = keptBy(folder);
        } else {
            // A world that already has a network plan keeps the defaults;
            // a new world takes the values from the config
            kept = Files.exists(folder.resolve("network.json")) ? TrackSettings.DEFAULT : newWorldTrack();
            // The world folder may not exist yet on the first start.
            Files.createDirectories(folder);
            try (Writer writer = Files.newBufferedWriter(file)) {
                writer.write("# The build values this world was first started with. Village Railways keeps them, so\n");
                writer.write("# lines planned before and after a restart meet. Do not change them.\n");
                writeTrack(writer, kept);
            }
        }
        // Only informs. The kept values are returned either way.
        if (!kept.equals(track())) {
            VillageRailways.LOGGER.info("This world keeps cutDepth={}, pillarSpacing={} and seaTubes={}"
                    + " from its first start; the values in the config apply to new worlds",
                    kept.cutDepth(), kept.pillarSpacing(), kept.seaTubes() ? 1 : 0);
        }
        return kept;
    }

    /** The config's track values, with the sea tubes choice made for a new world, if any. */
    private TrackSettings newWorldTrack() {
        TrackSettings track = track();
        // Read and cleared here, so one choice is used by at most one world.
        Boolean chosen = newWorldSeaTubes;
        // A choice applies to one world only
        newWorldSeaTubes = null;
        return chosen == null ? track
                : new TrackSettings(track.cutDepth(), track.pillarSpacing(), chosen.booleanValue());
    }

    /**
     * A sea tubes choice for the next new world, used when its track file is
     * first written.
     */
    private static volatile Boolean newWorldSeaTubes;

    public static void chooseNewWorldSeaTubes(boolean seaTubes) {
        newWorldSeaTubes = seaTubes;
    }

    /** The track values belonging to this world, if the world has been started. */
    public static TrackSettings keptBy(Path folder) {
        // With no track file, read gives empty properties, so this returns the fallback values
        // rather than failing.
        Properties props = read(folder.resolve(TRACK_FILE));
        return new TrackSettings(readInt(props, Setting.CUT_DEPTH), readInt(props, Setting.PILLAR_SPACING),
                readInt(props, Setting.SEA_TUBES) == 1);
    }

    private static final String TRACK_FILE = "track.properties";

    public void save(Path configDir) {
        Path file = file(configDir);
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                writer.write("# Village Railways\n");
                writer.write("# Read when a world starts. A value out of its range falls back to the default, with a\n");
                writer.write("# warning in the log.\n");
                writer.write("#\n");
                writer.write("# Changes to these apply to the lines planned after the next start. Lines planned before\n");
                writer.write("# stay as they are.\n");
                writer.write("\n# Most lines one village may have (1-3).\n");
                writer.write("maxLinks=" + get(Setting.MAX_LINKS) + "\n");
                writer.write("\n# Longest line between two villages, measured between their centres, in blocks (300-"
                        + Setting.MAX_LENGTH.max + ").\n");
                writer.write("# Trunk lines, which join groups of villages that would be left apart, may be longer.\n");
                writer.write("maxLength=" + get(Setting.MAX_LENGTH) + "\n");
                writer.write("\n# A line at a slant is built as a staircase of straights: the shortest straight\n");
                writer.write("# (16-64) and the longest side step (32-128, at least minRun), in blocks.\n");
                writer.write("minRun=" + get(Setting.MIN_RUN) + "\n");
                writer.write("maxRun=" + get(Setting.MAX_RUN) + "\n");
                writer.write("\n# Whether a player joining the world for the first time gets a map of the railway\n");
                writer.write("# network (1) or not (0).\n");
                writer.write("starterMap=" + get(Setting.STARTER_MAP) + "\n");
                writer.write("\n# Whether the server asks GitHub once when it starts if a newer version is out, and tells\n");
                writer.write("# admins when they join (1) or not (0). Nothing about the server or its players is sent.\n");
                writer.write("updateCheck=" + get(Setting.UPDATE_CHECK) + "\n");
                writer.write("\n# Whether admins get a line with the Discord link for questions and bugs when they join\n");
                writer.write("# (1) or not (0).\n");
                writer.write("supportMessage=" + get(Setting.SUPPORT_MESSAGE) + "\n");
                writer.write("\n# A world keeps these from its first start, so changes apply to new worlds only.\n");
                writeTrack(writer, track());
            }
        } catch (IOException e) {
            // The values in memory stay in use even when they could not be written.
            VillageRailways.LOGGER.warn("Could not write {}", file, e);
        }
    }

    private static Path file(Path configDir) {
        return configDir.resolve("village_railways.properties");
    }

    private static void writeTrack(Writer writer, TrackSettings settings) throws IOException {
        writer.write("# Deepest open cut, in blocks; where the ground is higher the line goes into a tunnel (2-7).\n");
        writer.write("cutDepth=" + settings.cutDepth() + "\n");
        writer.write("# Blocks between the pillars of a bridge in the open (4-16).\n");
        writer.write("pillarSpacing=" + settings.pillarSpacing() + "\n");
        writer.write("# Whether lines cross seas in glass tubes under water (1) or keep off open sea (0).\n");
        writer.write("seaTubes=" + (settings.seaTubes() ? 1 : 0) + "\n");
    }

    private static Properties read(Path file) {
        Properties props = new Properties();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                props.load(reader);
            } catch (IOException e) {
                // An unreadable file acts like an empty one. Whatever load read before the error
                // is kept.
                VillageRailways.LOGGER.warn("Could not read {}, using defaults", file, e);
            }
        }
        return props;
    }

    private static int readInt(Properties props, Setting setting) {
        String raw = props.getProperty(setting.key);
        // A missing key falls back silently. Only a value that is present but not accepted is
        // warned about.
        if (raw == null) {
            return setting.fallback;
        }
        try {
            // The trim lets trailing spaces through, e.g. "cutDepth=4 " gives 4. Text such as
            // "4.5" or "yes" lands in the catch and falls back.
            int value = Integer.parseInt(raw.trim());
            if (value >= setting.min && value <= setting.max) {
                return value;
            }
        } catch (NumberFormatException ignored) {
            // falls through to the warning
        }
        VillageRailways.LOGGER.warn("Invalid {}={} (allowed {}-{}), using {}",
                setting.key, raw, setting.min, setting.max, setting.fallback);
        return setting.fallback;
    }

}
