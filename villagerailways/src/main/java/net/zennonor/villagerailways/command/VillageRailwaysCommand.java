/*
 * Registers an operator-only `/villagerailways` command tree with Brigadier and implements each
 * subcommand as a static handler that works on the shared network and service held by
 * `VillageRailways`. Planning and network drawing finish in completion callbacks, and `reply`
 * hands their messages back to the server thread. The other line handlers find the nearest planned
 * links by their path corners and then list them, profile one, or load its chunks and check the
 * placed blocks against its `TrackPlan`. The village handlers compare the structure predictor with
 * the real structure starts. Most handlers return a count as the command result, so the number has
 * a meaning per subcommand.
 */
package net.zennonor.villagerailways.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.zennonor.villagerailways.VillageRailways;
import net.zennonor.villagerailways.build.RailwayService;
import net.zennonor.villagerailways.map.NetworkMapItem;
import net.zennonor.villagerailways.network.Link;
import net.zennonor.villagerailways.network.NetworkMap;
import net.zennonor.villagerailways.network.NetworkPlanner;
import net.zennonor.villagerailways.network.Point;
import net.zennonor.villagerailways.network.RailwayNetwork;
import net.zennonor.villagerailways.profile.ProfileMap;
import net.zennonor.villagerailways.profile.Section;
import net.zennonor.villagerailways.profile.TrackPlan;
import net.zennonor.villagerailways.structure.PredictedStructure;
import net.zennonor.villagerailways.structure.StructurePredictor;

/**
 * Operator commands for inspecting the predictor and railway planner.
 *
 * <pre>
 * /villagerailways villages [radius]   predict villages and list them
 * /villagerailways verify [radius]     check the predictor against real generation
 * /villagerailways network [radius]    plan the railway network for an area
 * /villagerailways map [radius]        draw the network
 * </pre>
 */
public final class VillageRailwaysCommand {
    /**
     * Radius used when the argument is left out of villages, verify, network, lines and map;
     * mapitem and mapwall use the map item's own default instead.
     */
    private static final int DEFAULT_RADIUS = 1000;
    /**
     * Caps how many lines listLines prints one by one; every line in range still counts in its
     * header summary.
     */
    private static final int MAX_LISTED = 30;

    /**
     * Holds only static handlers, so it is never instantiated.
     */
    private VillageRailwaysCommand() {
    }

    /**
     * Each subcommand has a bare form that passes a default and a form with an argument. Brigadier
     * rejects arguments outside the declared ranges before any handler runs. verify is capped at
     * 5000 blocks while the planning subcommands allow 20000, and the map items allow 64 to 16384.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("villagerailways")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("openland")
                        .executes(context -> openLand(context, true))
                        .then(Commands.literal("cancel")
                                .executes(context -> openLand(context, false))))
                .then(Commands.literal("villages")
                        .executes(context -> listVillages(context, DEFAULT_RADIUS))
                        .then(Commands.argument("radius", IntegerArgumentType.integer(16, 20_000))
                                .executes(context -> listVillages(context, IntegerArgumentType.getInteger(context, "radius")))))
                .then(Commands.literal("verify")
                        .executes(context -> verify(context, DEFAULT_RADIUS))
                        .then(Commands.argument("radius", IntegerArgumentType.integer(16, 5_000))
                                .executes(context -> verify(context, IntegerArgumentType.getInteger(context, "radius")))))
                .then(Commands.literal("profile")
                        .executes(context -> profile(context, 1))
                        .then(Commands.argument("n", IntegerArgumentType.integer(1, 100))
                                .executes(context -> profile(context, IntegerArgumentType.getInteger(context, "n")))))
                .then(Commands.literal("speed")
                        .executes(context -> {
                            // getPlayerOrException throws when the source is not a player, so this
                            // subcommand fails from the console; toggle gives back the new state.
                            boolean on = SpeedDisplay
                                    .toggle(context.getSource().getPlayerOrException());
                            context.getSource().sendSuccess(
                                    () -> Component.literal("Minecart speed display " + (on ? "on" : "off")), false);
                            // The command result is 1 when the display was just turned on and 0
                            // when it was turned off.
                            return on ? 1 : 0;
                        }))
                .then(Commands.literal("build")
                        .executes(context -> build(context, 1, false))
                        .then(Commands.argument("n", IntegerArgumentType.integer(1, 100))
                                .executes(context -> build(context, IntegerArgumentType.getInteger(context, "n"), false))))
                .then(Commands.literal("station")
                        .executes(context -> build(context, 1, true))
                        .then(Commands.argument("n", IntegerArgumentType.integer(1, 100))
                                .executes(context -> build(context, IntegerArgumentType.getInteger(context, "n"), true))))
                .then(Commands.literal("network")
                        .executes(context -> plan(context, DEFAULT_RADIUS))
                        .then(Commands.argument("radius", IntegerArgumentType.integer(16, 20_000))
                                .executes(context -> plan(context, IntegerArgumentType.getInteger(context, "radius")))))
                .then(Commands.literal("lines")
                        .executes(context -> listLines(context, DEFAULT_RADIUS))
                        .then(Commands.argument("radius", IntegerArgumentType.integer(16, 20_000))
                                .executes(context -> listLines(context, IntegerArgumentType.getInteger(context, "radius")))))
                .then(Commands.literal("map")
                        .executes(context -> map(context, DEFAULT_RADIUS))
                        .then(Commands.argument("radius", IntegerArgumentType.integer(16, 20_000))
                                .executes(context -> map(context, IntegerArgumentType.getInteger(context, "radius")))))
                .then(Commands.literal("mapitem")
                        .executes(context -> giveMap(context, NetworkMapItem.DEFAULT_RADIUS))
                        .then(Commands.argument("radius", IntegerArgumentType.integer(64, 16_384))
                                .executes(context -> giveMap(context, IntegerArgumentType.getInteger(context, "radius")))))
                .then(Commands.literal("mapwall")
                        .executes(context -> giveMapWall(context, 3, NetworkMapItem.DEFAULT_RADIUS))
                        .then(Commands.argument("maps", IntegerArgumentType.integer(1, 5))
                                .executes(context -> giveMapWall(context, IntegerArgumentType.getInteger(context, "maps"), NetworkMapItem.DEFAULT_RADIUS))
                                .then(Commands.argument("radius", IntegerArgumentType.integer(64, 16_384))
                                        .executes(context -> giveMapWall(context,
                                                IntegerArgumentType.getInteger(context, "maps"),
                                                IntegerArgumentType.getInteger(context, "radius"))))))
        );
    }

    /**
     * Requests, or cancels, opening the land that exists now to railway
     * lines at the next start.
     */
    private static int openLand(CommandContext<CommandSourceStack> context, boolean open) {
        // Returns 0 and sends no success message when the request file cannot be written, so the
        // operator never sees a confirmation for a request that was not stored.
        CommandSourceStack source = context.getSource();
        try {
            // Only records the request in the network folder; the message below says it takes
            // effect at the next start.
            RailwayService.requestOpenLand(VillageRailways.network().folder(), open);
        } catch (IOException e) {
            source.sendFailure(Component.literal("Could not write the request: " + e.getMessage()));
            return 0;
        }
        // The broadcast flag is true here, unlike every other reply in this class, so other
        // operators are told about the change too.
        source.sendSuccess(() -> Component.literal(open
                ? "At the next start the world is backed up, then the land that exists now opens to railway lines."
                + " Lines may then run through player builds. Undo with /villagerailways openland cancel before the restart."
                : "The land stays closed to railway lines at the next start."), true);
        return 1;
    }

    /**
     * Gives a wall of framed maps showing the railway network: a square of
     * {@code count} by {@code count} maps around the player, north at the top.
     */
    private static int giveMapWall(CommandContext<CommandSourceStack> context, int count, int radius)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // Fails with a syntax exception when the source is not a player, because the wall is
        // centred on the player's block position.
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        List<ItemStack> maps;
        try {
            // An IOException means the maps' scale could not be kept, and then no map is handed
            // out at all.
            maps = NetworkMapItem.wall(source.getServer().overworld(),
                    VillageRailways.network().planner(), player.getBlockX(), player.getBlockZ(), count, radius);
        } catch (IOException e) {
            source.sendFailure(Component.literal("Could not keep the maps' scale: " + e.getMessage()));
            return 0;
        }
        // addItem returns false when there is no room, so given counts only the maps that went in.
        // For example, if 5 of 9 maps fit, the player gets a failure message and the result is 5.
        int given = 0;
        for (ItemStack map : maps) {
            given += player.addItem(map) ? 1 : 0;
        }
        // The total comes from the list that was returned, not from count, so the message matches
        // what wall produced.
        int total = maps.size();
        if (given < total) {
            source.sendFailure(Component.literal("Gave you " + given + " of " + total + " maps; no room for the rest"));
            return given;
        }
        source.sendSuccess(() -> Component.literal("Gave you " + total
                + " maps of the railway network for a wall of " + count + " by " + count + " item frames, north at the top"), false);
        return given;
    }

    /** Gives a filled map of the railway network around the player. */
    private static int giveMap(CommandContext<CommandSourceStack> context, int radius)
            throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayerOrException();
        ItemStack map;
        try {
            map = NetworkMapItem.create(source.getServer().overworld(),
                    VillageRailways.network().planner(), player.getBlockX(), player.getBlockZ(), radius);
        } catch (IOException e) {
            source.sendFailure(Component.literal("Could not keep the map's scale: " + e.getMessage()));
            return 0;
        }
        // A map that does not fit is not dropped; the command fails with result 0.
        if (!player.addItem(map)) {
            source.sendFailure(Component.literal("No room in your inventory for the map"));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Gave you a map of the railway network"), false);
        return 1;
    }

    /**
     * Returns 1 at once, because the planning runs through the service and reports through the
     * callback when it finishes.
     */
    private static int plan(CommandContext<CommandSourceStack> context, int radius) {
        CommandSourceStack source = context.getSource();
        RailwayNetwork network = VillageRailways.network();
        long started = System.nanoTime();
        source.sendSuccess(() -> Component.literal("Planning " + radius + " blocks around you..."), false);
        // The origin is captured now, so the map is drawn around where the source stood when the
        // command ran, even if the player moves while planning runs.
        BlockPos origin = BlockPos.containing(source.getPosition());
        VillageRailways.service().planArea(origin, radius, () -> {
            // The elapsed time starts before planArea is called, so it includes any wait before
            // planning began as well as the planning itself.
            long millis = (System.nanoTime() - started) / 1_000_000;
            reply(source, "Planned in " + millis + " ms. " + drawMap(network, origin, radius));
        });
        return 1;
    }

    /**
     * Starts no planning of its own; it only draws what the planner already holds.
     */
    private static int map(CommandContext<CommandSourceStack> context, int radius) {
        CommandSourceStack source = context.getSource();
        RailwayNetwork network = VillageRailways.network();
        BlockPos origin = BlockPos.containing(source.getPosition());
        // Draws once any planning under way has finished.
        VillageRailways.service().afterPlanning(() -> reply(source, drawMap(network, origin, radius)));
        return 1;
    }

    /** Delivers a message from a background thread to the command's source. */
    private static void reply(CommandSourceStack source, String message) {
        // The message may come from a background thread, so the send is scheduled on the server
        // thread through executeIfPossible.
        source.getServer().executeIfPossible(() -> source.sendSuccess(() -> Component.literal(message), false));
    }

    /**
     * Writes network.png in the network folder and returns a one-line summary for chat. On failure
     * it logs the error and returns an error text, so callers always get a message.
     */
    private static String drawMap(RailwayNetwork network, BlockPos origin, int radius) {
        // Adapts the structure filter to the map's obstacle interface: NetworkMap asks for a
        // rectangle, and each structure found there is turned into an Obstacle holding its kind
        // and horizontal bounds.
        NetworkMap.ObstacleSource obstacles = (minX, minZ, maxX, maxZ) -> network.structureFilter()
                .obstaclesIn(minX, minZ, maxX, maxZ).stream()
                .map(structure -> new NetworkMap.Obstacle(structure.structure(),
                        structure.bounds().minX(), structure.bounds().minZ(),
                        structure.bounds().maxX(), structure.bounds().maxZ()))
                .toList();
        try {
            Path map = NetworkMap.write(network.planner(), new Point(origin.getX(), origin.getZ()), radius,
                    network.oceanFilter()::isOcean, obstacles, network.folder().resolve("network.png"));
            // The village and line counts are totals for the whole planner, not only for the drawn
            // radius.
            return "Network: " + network.planner().villages().size() + " villages, "
                    + network.planner().links().size() + " lines. Map: " + map.toAbsolutePath();
        } catch (IOException e) {
            // The full stack trace goes to the server log; the player only sees the exception
            // message.
            VillageRailways.LOGGER.error("Could not draw the railway network", e);
            return "Could not draw the map: " + e.getMessage();
        }
    }

    /**
     * Lists planned links whose nearest path corner lies within the radius, nearest first. The
     * result is the number of links in range.
     */
    private static int listLines(CommandContext<CommandSourceStack> context, int radius) {
        CommandSourceStack source = context.getSource();
        // The position is truncated to whole blocks with an int cast.
        Point origin = new Point((int) source.getPosition().x, (int) source.getPosition().z);
        // Squared so it can be compared with distanceSq without a square root; for example, a
        // radius of 1000 becomes 1000000.
        long radiusSq = (long) radius * radius;
        // Distance is measured to the link's path corners, not to its segments. A link with
        // corners at 0,0 and 3000,0 is left out for a player at 1500,0 with radius 1000, since its
        // nearest corner is 1500 blocks away.
        List<Link> near = VillageRailways.network().planner().links().stream()
                .filter(link -> distanceSq(link, origin) <= radiusSq)
                .sorted(Comparator.comparingLong(link -> distanceSq(link, origin)))
                .toList();
        RailwayService service = VillageRailways.service();
        // Seeded in a fixed order so the summary always names the states as built, building,
        // planned, blocked; states with zero are filtered out later.
        Map<String, Integer> counts = new java.util.LinkedHashMap<>();
        List.of("built", "building", "planned", "blocked").forEach(name -> counts.put(name, 0));
        List<String> report = new ArrayList<>();
        for (int i = 0; i < near.size(); i++) {
            Link link = near.get(i);
            // Build progress for the link, or null when the service has none. The message below
            // reads it as chunks done and chunks in total.
            int[] progress = service.progress(link.key());
            String state = switch (link.status()) {
                case BUILT -> "built";
                case BLOCKED -> "blocked";
                // A planned link with any progress recorded is reported as building rather than
                // planned.
                case PLANNED -> progress != null && progress[0] != 0 ? "building" : "planned";
            };
            counts.merge(state, 1, Integer::sum);
            if (i < MAX_LISTED) {
                // progress is non-null whenever state is building, because that state is only
                // chosen after the null check above.
                String detail = state.equals("building")
                        ? state + ", " + progress[0] + " of " + progress[1] + " chunks" : state;
                report.add("  " + (i + 1) + ". " + (link.trunk() ? "trunk " : "") + describe(link)
                        + ": " + length(link) + " blocks, " + detail);
            }
        }
        // For example, 42 links in range print 30 entries followed by "and 12 more further away".
        if (near.size() > MAX_LISTED) {
            report.add("  and " + (near.size() - MAX_LISTED) + " more further away");
        }
        String summary = counts.entrySet().stream()
                .filter(entry -> entry.getValue() > 0)
                .map(entry -> entry.getValue() + " " + entry.getKey())
                .collect(Collectors.joining(", "));
        // The header goes first but is added last, because the counts are known only after the
        // loop.
        report.addFirst(near.size() + " lines within " + radius + " blocks"
                + (summary.isEmpty() ? "" : ": " + summary));
        report.forEach(line -> source.sendSuccess(() -> Component.literal(line), false));
        return near.size();
    }

    /**
     * Computes the height profile of the n-th nearest line and writes it out
     * as an image.
     */
    private static int profile(CommandContext<CommandSourceStack> context, int n) {
        // Unlike listLines, this ranks every planned link regardless of distance. The nearest n
        // are taken and the last of them is profiled.
        CommandSourceStack source = context.getSource();
        RailwayNetwork network = VillageRailways.network();
        Point origin = new Point((int) source.getPosition().x, (int) source.getPosition().z);
        List<Link> nearest = network.planner().links().stream()
                .sorted(Comparator.comparingLong(link -> distanceSq(link, origin)))
                .limit(n)
                .toList();
        // For example, asking for n = 5 when only 3 links exist fails and suggests planning first.
        if (nearest.size() < n) {
            source.sendFailure(Component.literal("Only " + nearest.size() + " lines planned; run /villagerailways network first"));
            return 0;
        }
        // The list is sorted by ascending distance and cut at n, so its last element is the n-th
        // nearest.
        Link link = nearest.getLast();
        long started = System.nanoTime();
        // Only the call to planOf is timed. An empty result means no height profile fits the link.
        TrackPlan plan = VillageRailways.service().planOf(link).orElse(null);
        long millis = (System.nanoTime() - started) / 1_000_000;
        if (plan == null) {
            source.sendFailure(Component.literal("No height profile fits the line " + describe(link)));
            return 0;
        }
        // Counts blocks per Section in an EnumMap, so the counts print in the enum's declaration
        // order.
        Map<Section, Long> counts = java.util.Arrays.stream(plan.sections())
                .collect(Collectors.groupingBy(section -> section,
                        () -> new java.util.EnumMap<>(Section.class), Collectors.counting()));
        int ramps = 0;
        // Counts the positions where the track height differs from the previous block. For
        // example, heights 64, 64, 65, 65, 66 give 2 ramp blocks.
        for (int i = 1; i < plan.length(); i++) {
            ramps += plan.track()[i] != plan.track()[i - 1] ? 1 : 0;
        }
        // An effectively final copy, so the message lambda can capture the count.
        int rampBlocks = ramps;
        try {
            Path file = ProfileMap.write(plan, describe(link), network.folder().resolve("profile.png"));
            source.sendSuccess(() -> Component.literal(describe(link)
                    + ": " + plan.length() + " blocks, y " + plan.track()[0] + " to "
                    + plan.track()[plan.length() - 1] + ", " + rampBlocks + " ramp blocks, " + counts
                    + " (" + millis + " ms). Profile: " + file.toAbsolutePath()), false);
            // The result is the profiled line's length in blocks.
            return plan.length();
        } catch (IOException e) {
            source.sendFailure(Component.literal("Could not write the profile: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Loads the chunks of the n-th nearest line or station and reports how
     * much of its plan stands in the world: rails, power, second rails,
     * tunnels, tubes, cave bridges, halts and dirt showing in tunnels.
     */
    private static int build(CommandContext<CommandSourceStack> context, int n, boolean station) {
        // Loads the line's chunks and then reads the world along its plan, building one report
        // line per check. The result is the number of plan positions that have a rail.
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getServer().overworld();
        Link link = nthNearest(source, n, station);
        if (link == null) {
            source.sendFailure(Component.literal("Fewer than " + n + (station ? " stations" : " lines") + " planned"));
            return 0;
        }
        TrackPlan plan = VillageRailways.service().planOf(link).orElse(null);
        if (plan == null) {
            source.sendFailure(Component.literal("No height profile fits the line " + describe(link)));
            return 0;
        }
        long started = System.nanoTime();
        // The set removes duplicate chunk keys and keeps them in the order the plan crosses them.
        // The shift by 4 turns block coordinates into chunk coordinates, rounding down for
        // negatives as well, so block -1 lies in chunk -1.
        java.util.Set<Long> chunks = new java.util.LinkedHashSet<>();
        for (int i = 0; i < plan.length(); i++) {
            chunks.add(ChunkPos.asLong(plan.x()[i] >> 4, plan.z()[i] >> 4));
        }
        // Loads every chunk the line crosses, generating any that do not exist yet.
        chunks.forEach(chunk -> level.getChunk(ChunkPos.getX(chunk),
                ChunkPos.getZ(chunk)));
        // Only the chunk loading is timed, not the checks that follow.
        long millis = (System.nanoTime() - started) / 1_000_000;
        int missing = 0;
        int firstMissing = -1;
        // How many rails a powered rail may lie from a torch and still be powered.
        int powerReach = 8;
        // Per plan position: whether a powered rail lies there, and whether a redstone torch
        // touches it.
        boolean[] powered = new boolean[plan.length()];
        boolean[] torch = new boolean[plan.length()];
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < plan.length(); i++) {
            // The rail is expected at the plan's track height. Any block extending BaseRailBlock
            // counts as present; firstMissing keeps the first gap found.
            BlockState rail = level.getBlockState(pos.set(plan.x()[i], plan.track()[i], plan.z()[i]));
            if (!(rail.getBlock() instanceof net.minecraft.world.level.block.BaseRailBlock)) {
                missing++;
                firstMissing = firstMissing < 0 ? i : firstMissing;
            } else {
                powered[i] = rail.is(net.minecraft.world.level.block.Blocks.POWERED_RAIL);
                // A powered rail counts as lit when a redstone torch sits beside it on any of the
                // four horizontal sides, or two blocks below it.
                for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.Plane.HORIZONTAL) {
                    torch[i] |= powered[i] && level.getBlockState(pos.relative(direction))
                            .is(net.minecraft.world.level.block.Blocks.REDSTONE_TORCH);
                }
                torch[i] |= powered[i] && level.getBlockState(pos.below(2))
                        .is(net.minecraft.world.level.block.Blocks.REDSTONE_TORCH);
            }
        }
        // Distance of each powered rail to the nearest torch along an unbroken
        // run of powered rails, found with one pass in each direction.
        int[] fromTorch = new int[plan.length()];
        // Integer.MAX_VALUE stands for no torch reachable along powered rails.
        java.util.Arrays.fill(fromTorch, Integer.MAX_VALUE);
        for (int step : new int[]{1, -1}) {
            int distance = Integer.MAX_VALUE;
            for (int i = step > 0 ? 0 : plan.length() - 1; i >= 0 && i < plan.length(); i += step) {
                // A non-powered position resets the distance, so reach never carries across a gap.
                // The distance also stays at MAX_VALUE until a torch has been seen, which keeps it
                // from overflowing. For powered rails P P T P P P with the torch at index 2, the
                // forward pass gives MAX, MAX, 0, 1, 2, 3, the backward pass gives 2, 1, 0, MAX,
                // MAX, MAX, and the minimum is 2, 1, 0, 1, 2, 3.
                distance = !powered[i] ? Integer.MAX_VALUE
                        : torch[i] ? 0 : distance == Integer.MAX_VALUE ? distance : distance + 1;
                fromTorch[i] = Math.min(fromTorch[i], distance);
            }
        }
        int unpowered = 0;
        int firstUnpowered = -1;
        int poweredCount = 0;
        for (int i = 0; i < plan.length(); i++) {
            if (powered[i]) {
                poweredCount++;
                // When a line is checked rather than a station, its first and last rails are not
                // reported as unpowered.
                boolean stationRail = !station && (i == 0 || i == plan.length() - 1);
                // A rail more than powerReach rails from a torch counts as unpowered; with a reach
                // of 8, a distance of 9 is reported.
                if (fromTorch[i] > powerReach && !stationRail) {
                    unpowered++;
                    firstUnpowered = firstUnpowered < 0 ? i : firstUnpowered;
                }
            }
        }
        NetworkPlanner planner = VillageRailways.network().planner();
        // The status is looked up by key in the stations or the links, matching the mode. It stays
        // null when the key is not found and then prints as "null".
        Link.Status status = (station ? planner.stations() : planner.links()).stream()
                .filter(other -> other.key().equals(link.key()))
                .findFirst().map(Link::status).orElse(null);
        int last = plan.length() - 1;
        List<String> report = new ArrayList<>();
        report.add((station ? "Station " : "Line ") + at(plan, 0) + " to " + at(plan, last)
                + " (" + String.valueOf(status).toLowerCase(java.util.Locale.ROOT) + "): "
                + plan.length() + " blocks, " + chunks.size() + " chunks loaded in " + millis + " ms");
        report.add("  Rails: " + (missing == 0 ? "all in place"
                : missing + " missing, first at " + at(plan, firstMissing)));
        report.add("  Power: " + poweredCount + " powered rails, "
                + (unpowered == 0 ? "all within a torch's reach"
                : unpowered + " out of a torch's reach, first at " + at(plan, firstUnpowered)));
        // Each second rail is its own TrackPlan, and only whether its rails are in place is
        // checked.
        if (!plan.seconds().isEmpty()) {
            int secondBlocks = 0;
            int secondMissing = 0;
            String firstSecondMissing = null;
            for (TrackPlan second : plan.seconds()) {
                secondBlocks += second.length();
                for (int i = 0; i < second.length(); i++) {
                    if (!(level.getBlockState(pos.set(second.x()[i], second.track()[i], second.z()[i])).getBlock()
                            instanceof net.minecraft.world.level.block.BaseRailBlock)) {
                        secondMissing++;
                        firstSecondMissing = firstSecondMissing == null ? at(second, i) : firstSecondMissing;
                    }
                }
            }
            report.add("  Second rail: " + plan.seconds().size() + " stretches, " + secondBlocks
                    + " blocks, " + (secondMissing == 0 ? "all in place"
                    : secondMissing + " missing, first at " + firstSecondMissing));
        }

        // Only tunnels of 50 blocks or more are listed; every tube and cave
        // deck stretch is listed.
        List<String> tunnels = new ArrayList<>();
        List<String> tubes = new ArrayList<>();
        List<String> decks = new ArrayList<>();
        int tunnelStart = -1;
        int tubeStart = -1;
        int deckStart = -1;
        // The loop runs one index past the end, so that this extra index closes any run reaching
        // the last block. For a plan of 10 with a tube at 5 to 9, i = 10 records "5 from" the
        // block at 5 "to" the block at 9.
        for (int i = 0; i <= plan.length(); i++) {
            boolean tube = i < plan.length() && plan.sections()[i] == Section.TUBE;
            if (tube && tubeStart < 0) {
                tubeStart = i;
            } else if (!tube && tubeStart >= 0) {
                tubes.add(i - tubeStart + " from " + at(plan, tubeStart) + " to " + at(plan, i - 1));
                tubeStart = -1;
            }
            boolean tunnel = i < plan.length() && plan.sections()[i] == Section.TUNNEL;
            if (tunnel && tunnelStart < 0) {
                tunnelStart = i;
            } else if (!tunnel && tunnelStart >= 0) {
                // Tunnel runs shorter than 50 blocks are dropped from the report.
                if (i - tunnelStart >= 50) {
                    tunnels.add(i - tunnelStart + " from " + at(plan, tunnelStart) + " to " + at(plan, i - 1));
                }
                tunnelStart = -1;
            }
            // Cave bridges are found in the world, not in the plan: a run of positions with oak
            // planks directly under the rail, whatever their section.
            boolean deck = i < plan.length() && level.getBlockState(pos.set(plan.x()[i], plan.track()[i] - 1,
                    plan.z()[i])).is(net.minecraft.world.level.block.Blocks.OAK_PLANKS);
            if (deck && deckStart < 0) {
                deckStart = i;
            } else if (!deck && deckStart >= 0) {
                decks.add((i - deckStart) + " at " + at(plan, deckStart));
                deckStart = -1;
            }
        }
        report.add("  Tunnels of 50 or more: " + (tunnels.isEmpty() ? "none" : String.join("; ", tunnels)));
        report.add("  Tubes: " + (tubes.isEmpty() ? "none" : String.join("; ", tubes)));
        report.add("  Cave bridges: " + (decks.isEmpty() ? "none" : String.join("; ", decks)));
        // Halts are plan indices, printed as coordinates.
        report.add("  Halts: " + (plan.halts().length == 0 ? "none" : java.util.Arrays.stream(plan.halts())
                .mapToObj(halt -> at(plan, halt)).collect(Collectors.joining("; "))));

        // Counts dirt in the shell around roofed tunnel stretches: the floor
        // and ceiling across the cut, and the walls two blocks to each side.
        int dirt = 0;
        BlockPos firstDirt = null;
        for (int i = 0; i < plan.length(); i++) {
            if (plan.sections()[i] == Section.TUNNEL) {
                // The direction runs from this block to the next one, or from the previous one at
                // the last index; turning it clockwise gives the sideways axis across the track.
                net.minecraft.core.Direction across = (i < last
                        ? plan.direction(i, i + 1) : plan.direction(i - 1, i)).getClockWise();
                int track = plan.track()[i];
                // The roof is looked for three blocks above the rail. This block is also the
                // centre of the ceiling row checked below.
                if (!level.getBlockState(pos.set(plan.x()[i], track + 3, plan.z()[i])).isSolid()) {
                    // No solid roof above the rail: nothing to check here.
                    continue;
                }
                for (int offset = -2; offset <= 2; offset++) {
                    for (int y = track - 1; y <= track + 3; y++) {
                        // At offset ±2 the walls from track height up to two above count; at
                        // offsets -1 to 1 only the floor at track minus 1 and the ceiling at track
                        // plus 3 count.
                        boolean shell = Math.abs(offset) == 2 ? y >= track && y <= track + 2
                                : y == track - 1 || y == track + 3;
                        BlockPos block = new BlockPos(plan.x()[i] + across.getStepX() * offset, y,
                                plan.z()[i] + across.getStepZ() * offset);
                        if (shell && level.getBlockState(block).is(net.minecraft.tags.BlockTags.DIRT)) {
                            dirt++;
                            firstDirt = firstDirt == null ? block : firstDirt;
                        }
                    }
                }
            }
        }
        report.add("  Dirt showing in tunnels: " + (dirt == 0 ? "none"
                : dirt + ", first at " + firstDirt.getX() + " " + firstDirt.getY() + " " + firstDirt.getZ()));
        report.forEach(line -> source.sendSuccess(() -> Component.literal(line), false));
        // For example, a 200-block plan with 3 missing rails returns 197.
        return plan.length() - missing;
    }

    /**
     * Formats plan position i as x, track height and z, separated by spaces.
     */
    private static String at(TrackPlan plan, int i) {
        return plan.x()[i] + " " + plan.track()[i] + " " + plan.z()[i];
    }

    /**
     * True when any of the six blocks sharing a face with the given block is air.
     */
    private static boolean touchesAir(ServerLevel level, BlockPos block) {
        for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.values()) {
            if (level.getBlockState(block.relative(direction)).isAir()) {
                return true;
            }
        }
        return false;
    }

    /** The n-th nearest line or station to the command source, or null. */
    private static Link nthNearest(CommandSourceStack source, int n, boolean station) {
        Point origin = new Point((int) source.getPosition().x, (int) source.getPosition().z);
        NetworkPlanner planner = VillageRailways.network().planner();
        List<Link> nearest = (station ? planner.stations() : planner.links()).stream()
                .sorted(Comparator.comparingLong(link -> distanceSq(link, origin)))
                .limit(n)
                .toList();
        // For example, n = 4 with only 3 entries gives null, which build reports as too few
        // planned.
        return nearest.size() < n ? null : nearest.getLast();
    }

    /**
     * Uses the first and last path corners only, and says "line" for stations too.
     */
    private static String describe(Link link) {
        Point from = link.path().getFirst();
        Point to = link.path().getLast();
        return "line " + from.x() + ", " + from.z() + " to " + to.x() + ", " + to.z();
    }

    /**
     * Sums the x and z distances between consecutive path corners. Corners 0,0 then 10,0 then 10,5
     * give 10 + 5 = 15.
     */
    private static int length(Link link) {
        int length = 0;
        for (int i = 1; i < link.path().size(); i++) {
            Point p = link.path().get(i - 1);
            Point q = link.path().get(i);
            length += Math.abs(q.x() - p.x()) + Math.abs(q.z() - p.z());
        }
        return length;
    }

    /**
     * The smallest squared distance from the origin to any path corner. An empty path gives
     * Long.MAX_VALUE, which sorts such a link last.
     */
    private static long distanceSq(Link link, Point origin) {
        long best = Long.MAX_VALUE;
        for (Point corner : link.path()) {
            best = Math.min(best, corner.distanceSq(origin));
        }
        return best;
    }

    /**
     * Uses the source's own level, while map, build and the map items use the overworld. Only the
     * prediction is timed; the result is the number of villages found.
     */
    private static int listVillages(CommandContext<CommandSourceStack> context, int radius) {
        CommandSourceStack source = context.getSource();
        BlockPos origin = BlockPos.containing(source.getPosition());
        long started = System.nanoTime();
        List<PredictedStructure> villages = VillageRailways.villagePredictor(source.getLevel())
                .structuresNear(origin, radius);
        long millis = (System.nanoTime() - started) / 1_000_000;

        source.sendSuccess(() -> Component.literal(villages.size() + " villages within "
                + radius + " blocks (" + millis + " ms)"), false);
        for (PredictedStructure village : villages) {
            BlockPos center = village.center();
            // The village centre is moved to the origin's height first, so the distance printed is
            // horizontal only.
            int distance = (int) Math.sqrt(origin.distSqr(new BlockPos(center.getX(), origin.getY(), center.getZ())));
            source.sendSuccess(() -> Component.literal("  " + village.structure()
                    + " at " + center.getX() + ", " + center.getY() + ", " + center.getZ()
                    + " (" + distance + " blocks), bounds " + village.bounds()), false);
        }
        return villages.size();
    }

    /**
     * Compares the predictor with actual generation for every candidate
     * chunk within the radius, generating each chunk only up to the
     * structure starts step.
     */
    private static int verify(CommandContext<CommandSourceStack> context, int radius) {
        // Generates chunks only to the STRUCTURE_STARTS status, which is enough to read structure
        // starts without full terrain. Each mismatch is sent as its own failure line, and the
        // result is the mismatch count, so 0 means full agreement.
        CommandSourceStack source = context.getSource();
        ServerLevel level = source.getLevel();
        StructurePredictor predictor = VillageRailways.villagePredictor(level);
        ChunkPos centerChunk = new ChunkPos(BlockPos.containing(source.getPosition()));
        // The radius becomes a chunk count plus one, and the search area is a square, not a
        // circle. A radius of 1000 gives 62 + 1 = 63, so the square spans 127 by 127 chunks.
        int chunkRadius = (radius >> 4) + 1;

        List<ChunkPos> candidates = predictor.candidateChunks(
                centerChunk.x - chunkRadius, centerChunk.z - chunkRadius,
                centerChunk.x + chunkRadius, centerChunk.z + chunkRadius);

        int villages = 0;
        int mismatches = 0;
        for (ChunkPos chunk : candidates) {
            Optional<PredictedStructure> predicted = predictor.firstAt(chunk);
            net.minecraft.world.level.chunk.ChunkAccess access =
                    level.getChunk(chunk.x, chunk.z, net.minecraft.world.level.chunk.status.ChunkStatus.STRUCTURE_STARTS);
            Optional<net.minecraft.world.level.levelgen.structure.StructureStart> actual =
                    access.getAllStarts().values().stream()
                            .filter(start -> start.isValid() && predictor.wants(start.getStructure()))
                            .findFirst();

            if (actual.isPresent()) {
                villages++;
            }
            String problem = compare(predicted, actual);
            if (problem != null) {
                mismatches++;
                source.sendFailure(Component.literal("chunk " + chunk.x + ", " + chunk.z + ": " + problem));
            }
        }

        // Effectively final copies, so the summary lambda can capture them.
        int found = villages;
        int wrong = mismatches;
        source.sendSuccess(() -> Component.literal("Checked " + candidates.size() + " candidate chunks within "
                + radius + " blocks: " + found + " real villages, " + wrong + " mismatches"), false);
        return mismatches;
    }

    /**
     * Returns null when prediction and reality agree, or a description of the first difference.
     * Bounds are compared on min and max x and z and on min y only; max y is not compared.
     */
    private static String compare(Optional<PredictedStructure> predicted,
                                  Optional<net.minecraft.world.level.levelgen.structure.StructureStart> actual) {
        if (predicted.isEmpty() && actual.isEmpty()) {
            return null;
        }
        if (predicted.isEmpty()) {
            return "missed a village with bounds " + actual.get().getBoundingBox();
        }
        if (actual.isEmpty()) {
            return "predicted " + predicted.get().structure() + " but none generated";
        }
        net.minecraft.world.level.levelgen.structure.BoundingBox expected = predicted.get().bounds();
        net.minecraft.world.level.levelgen.structure.BoundingBox real = actual.get().getBoundingBox();
        if (expected.minX() != real.minX() || expected.maxX() != real.maxX()
                || expected.minZ() != real.minZ() || expected.maxZ() != real.maxZ()
                || expected.minY() != real.minY()) {
            return "bounds differ: predicted " + expected + ", real " + real;
        }
        return null;
    }
}
