/*
 * Defines four network payloads for reading and changing the settings, and the server-side answers
 * to them. A Request, Save or OpenLand from a client is answered with a fresh State. Save and
 * OpenLand write only when canEdit passes for the sender. Every answer is rebuilt from disk, so
 * the client sees what is stored, not what it sent.
 */
package net.zennonor.villagerailways;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.zennonor.villagerailways.build.RailwayService;
import net.zennonor.villagerailways.profile.TrackSettings;

public final class ConfigSync {

    /**
     * Shared by State and Save: a list codec written as a count followed by each integer as a var
     * int.
     */
    private static final StreamCodec<ByteBuf, List<Integer>> INTS =
        ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list());

    private ConfigSync() {}

    public record Request() implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("village_railways", "config_request"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC =
            StreamCodec.unit(new Request());

        @Override
        public Type<Request> type() {
            return TYPE;
        }
    }

    /**
     * values is the config file's list; world is always three entries in the order cutDepth,
     * pillarSpacing, seaTubes (1 or 0), as built in state(); canEdit tells the client whether to
     * allow edits.
     */
    public record State(List<Integer> values, List<Integer> world,
                        boolean openLand, boolean canEdit) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("village_railways", "config_state"));

        /**
         * The order of the codec pairs fixes the wire layout, so client and server must use the
         * same order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.composite(
            INTS, State::values,
            INTS, State::world,
            ByteBufCodecs.BOOL, State::openLand,
            ByteBufCodecs.BOOL, State::canEdit,
            State::new);

        @Override
        public Type<State> type() {
            return TYPE;
        }
    }

    public record Save(List<Integer> values) implements CustomPacketPayload {
        public static final Type<Save> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("village_railways", "config_save"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Save> CODEC = StreamCodec.composite(
            INTS, Save::values,
            Save::new);

        @Override
        public Type<Save> type() {
            return TYPE;
        }
    }

    /** The editing player asking for the existing land to open to railway lines at the next start, or calling that off. */
    public record OpenLand(boolean open) implements CustomPacketPayload {
        public static final Type<OpenLand> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("village_railways", "open_land"));

        public static final StreamCodec<RegistryFriendlyByteBuf, OpenLand> CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, OpenLand::open,
            OpenLand::new);

        @Override
        public Type<OpenLand> type() {
            return TYPE;
        }
    }

    /**
     * Answered for any player; a player without rights still gets the state, with canEdit false.
     */
    public static State answerRequest(MinecraftServer server, ServerPlayer player) {
        return state(server, player);
    }

    /**
     * A Save from a player who may not edit is dropped without a message, but the reply still
     * carries the stored values so the client falls back to them.
     */
    public static State answerSave(MinecraftServer server, ServerPlayer player, Save save) {
        if (canEdit(server, player)) {
            // Only the file is written; the values are not applied to the running server.
            RailwayConfig.of(save.values()).save(Platform.get().configDir());
            VillageRailways.LOGGER.info("{} changed the Village Railways settings; they apply from the next start",
                player.getName().getString());
        }
        return state(server, player);
    }

    public static State answerOpenLand(MinecraftServer server, ServerPlayer player, OpenLand request) {
        if (canEdit(server, player)) {
            try {
                // If writing the request fails, the error is only logged, and the reply reports
                // whatever isOpenLandRequested then finds.
                RailwayService.requestOpenLand(folder(server), request.open());
                VillageRailways.LOGGER.info("{} {} opening the existing land to railway lines at the next start",
                    player.getName().getString(), request.open() ? "asked for" : "called off");
            } catch (IOException e) {
                VillageRailways.LOGGER.warn("Could not ask for the existing land to open to lines", e);
            }
        }
        return state(server, player);
    }

    /**
     * The per-world folder under the world root, read and written by requestOpenLand, keptBy and
     * isOpenLandRequested alike.
     */
    private static Path folder(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("village_railways");
    }

    /**
     * Reloads the config file on every call, so a reply right after a Save shows the newly saved
     * values.
     */
    private static State state(MinecraftServer server, ServerPlayer player) {
        RailwayConfig config = RailwayConfig.load(Platform.get().configDir());
        Path folder = folder(server);
        TrackSettings kept = RailwayConfig.keptBy(folder);
        return new State(
            config.values(),
            List.of(kept.cutDepth(), kept.pillarSpacing(), kept.seaTubes() ? 1 : 0),
            RailwayService.isOpenLandRequested(folder),
            canEdit(server, player));
    }

    /**
     * True for the owner of a singleplayer world or for a player at admin permission level;
     * UpdateCheck.joined uses the same gate.
     */
    static boolean canEdit(MinecraftServer server, ServerPlayer player) {
        return server.isSingleplayerOwner(player.nameAndId())
            || Commands.hasPermission(Commands.LEVEL_ADMINS).test(player.createCommandSourceStack());
    }
}
