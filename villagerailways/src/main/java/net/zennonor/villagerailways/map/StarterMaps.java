package net.zennonor.villagerailways.map;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.item.ItemStack;
import net.zennonor.villagerailways.VillageRailways;
import net.zennonor.villagerailways.network.RailwayNetwork;

/**
 * Gives players a map of the railway network the first time they join the world.
 */
public final class StarterMaps {
    /** The UUIDs of the players having received their starter map already, one per line. */
    private static final String FILE = "starter-maps.txt";

    private StarterMaps() {
    }

    /** Gives a map centered at the player when he has never received one. */
    public static void playerJoined(ServerPlayer player, RailwayNetwork network) {
        // A player who has ever left is skipped without reading the file, including players from
        // before the file existed.
        if (player.getStats().getValue(Stats.CUSTOM.get(Stats.LEAVE_GAME)) > 0) {
            // Has left the game before: not a first visit.
            return;
        }
        Path file = network.folder().resolve(FILE);
        String id = player.getUUID().toString();
        try {
            // Each line holds exactly one UUID, so a whole-line match is needed.
            if (Files.exists(file) && Files.readAllLines(file).contains(id)) {
                // Already received a starter map.
                return;
            }
            ItemStack map = NetworkMapItem.create(player.level().getServer().overworld(),
                    network.planner(), player.getBlockX(), player.getBlockZ(),
                    NetworkMapItem.DEFAULT_RADIUS);
            // When the map did not fit, the UUID is not recorded.
            if (!player.addItem(map)) {
                VillageRailways.LOGGER.info(
                        "No room for a map of the railway network in {}'s inventory",
                        player.getName().getString());
                return;
            }
            // The save folder may not exist yet.
            Files.createDirectories(network.folder());
            // The UUID is appended only once the map is in the inventory.
            Files.writeString(file, id + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            VillageRailways.LOGGER.warn(
                    "Could not give {} a map of the railway network", player.getName().getString(), e);
        }
    }
}
