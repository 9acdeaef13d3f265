package net.zennonor.villagerailways.command;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.phys.Vec3;

/**
 * Shows the current speed, in blocks per second, on the action bar of the players who toggled the
 * display, computed from their minecart displacement.
 */
public final class SpeedDisplay {
    /** Ticks between two displays: every quarter of a second. */
    private static final int INTERVAL = 5;

    /** The last known position of every player who shows the speed, or {@link #NOT_RIDING}. */
    private static final Map<UUID, Vec3> LAST_POSITION = new ConcurrentHashMap<>();

    /** Distinguishes "not riding a minecart" from a {@code null} position, which is an absence. */
    private static final Vec3 NOT_RIDING = new Vec3(Double.NaN, Double.NaN, Double.NaN);

    private SpeedDisplay() {
    }

    /**
     * Toggles the display for {@code player}.
     *
     * @return {@code true} if the display is now enabled, {@code false} if it is now disabled.
     */
    public static boolean toggle(ServerPlayer player) {
        // The first measurement is taken at the next display.
        if (LAST_POSITION.remove(player.getUUID()) != null) {
            // Values are never null, so a non-null result means the display was on.
            return false;
        }
        LAST_POSITION.put(player.getUUID(), NOT_RIDING);
        return true;
    }

    /** Refreshes the readouts; called once per server tick. */
    public static void tick(MinecraftServer server) {
        // The loop is skipped entirely while nobody shows the speed, and otherwise runs only on
        // every INTERVAL-th tick.
        if (LAST_POSITION.isEmpty() || server.getTickCount() % INTERVAL != 0) {
            return;
        }
        for (Map.Entry<UUID, Vec3> entry : LAST_POSITION.entrySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // Players who are offline keep their toggle and their stored position.
            if (player == null) {
                continue;
            }
            Entity vehicle = player.getVehicle();
            if (!(vehicle instanceof AbstractMinecart)) {
                // Resetting the entry means that after remounting, the first sample is not
                // measured against where the last ride ended.
                entry.setValue(NOT_RIDING);
                continue;
            }
            Vec3 now = vehicle.position();
            Vec3 before = entry.getValue();
            entry.setValue(now);
            // This is an identity check against the sentinel instance. A real position is never
            // that object, and NaN coordinates would not compare equal anyway.
            if (before == NOT_RIDING) {
                // Just seated: the displacement starts after this measurement.
                continue;
            }
            // The game runs 20 ticks per second and the displacement spans INTERVAL ticks. For
            // example, 2 blocks in 5 ticks gives 2 * 20 / 5 = 8 blocks/s, and 8 * 3.6 = 28.8 km/h.
            double blocksPerSecond = now.distanceTo(before) * 20 / INTERVAL;
            player.displayClientMessage(
                    Component.literal(String.format(Locale.ROOT, "%.1f blocks/s (%.0f km/h)",
                            blocksPerSecond, blocksPerSecond * 3.6)),
                    true);
        }
    }
}
