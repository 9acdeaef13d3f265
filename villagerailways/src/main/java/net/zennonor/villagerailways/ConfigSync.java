package net.zennonor.villagerailways;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.zennonor.villagerailways.build.RailwayService;
import net.zennonor.villagerailways.profile.TrackSettings;

/**
 * Edits the server settings from the game, without going to the file behind them.
 *
 * <p>What is seen and what is saved are from the same file, so what is on
 * screen is what the next start reads.</p>
 */
public final class ConfigSync {

    /** A list of whole numbers, sent as var-ints. */
    private static final StreamCodec<ByteBuf, List<Integer>> INTS =
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list());

    private ConfigSync() {}

    /** Asks for the current settings. */
    public record Request() implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath(VillageRailways.MOD_ID, "config_request"));
        /**
         * An empty payload: nothing is written or read, and decoding always yields the same
         * Request.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC =
                StreamCodec.unit(new Request());

        @Override
        public Type<Request> type() {
            return TYPE;
        }
    }

    /**
     * The settings now in the file, in order of Setting.
     *
     * <p>What the world keeps from its first start comes separately.
     * {@code canEdit} says whether this player may change anything.</p>
     */
    public record State(List<Integer> values, List<Integer> world, boolean openLand,
            boolean canEdit) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath(VillageRailways.MOD_ID, "config_state"));
        /**
         * The order of the codec's fields is the order on the wire; client and server must agree
         * on it.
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

    /** The new settings to save, in order of Setting. */
    public record Save(List<Integer> values) implements CustomPacketPayload {
        public static final Type<Save> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath(VillageRailways.MOD_ID, "config_save"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Save> CODEC = StreamCodec.composite(
                INTS, Save::values,
                Save::new);

        @Override
        public Type<Save> type() {
            return TYPE;
        }
    }

    /** Asks for, or calls off, opening the existing land to railway lines at the next start. */
    public record OpenLand(boolean open) implements CustomPacketPayload {
        public static final Type<OpenLand> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath(VillageRailways.MOD_ID, "open_land"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenLand> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, OpenLand::open,
                OpenLand::new);

        @Override
        public Type<OpenLand> type() {
            return TYPE;
        }
    }

    /**
     * Any player may read the settings; only saving and opening land check canEdit.
     */
    public static State answerRequest(MinecraftServer server, ServerPlayer player) {
        return state(server, player);
    }

    /** The server changes nothing for a player who may not; an edited packet does not get around it. */
    public static State answerSave(MinecraftServer server, ServerPlayer player, Save save) {
        if (canEdit(server, player)) {
            // Only the file is written; the log tells the player the change takes effect from the
            // next start.
            RailwayConfig.of(save.values()).save(Platform.get().configDir());
            VillageRailways.LOGGER.info("{} changed the Village Railways settings; they apply from the next start",
                    player.getName().getString());
        }
        // Answers with the file as read back, so the client sees what was saved, or the old values
        // when editing was refused.
        return state(server, player);
    }

    public static State answerOpenLand(MinecraftServer server, ServerPlayer player, OpenLand request) {
        if (canEdit(server, player)) {
            try {
                // With open false this calls off an earlier request rather than asking.
                RailwayService.requestOpenLand(folder(server), request.open());
                VillageRailways.LOGGER.info("{} {} opening the existing land to railway lines at the next start",
                        player.getName().getString(), request.open() ? "asked for" : "called off");
            } catch (IOException e) {
                // A failed write is only logged; the reply still shows the request as the folder
                // now holds it.
                VillageRailways.LOGGER.warn("Could not ask for the existing land to open to lines", e);
            }
        }
        return state(server, player);
    }

    /** The mod's folder inside the world, where what it keeps from its first start lives. */
    private static Path folder(MinecraftServer server) {
        // The world root plus the mod id, the same folder requestOpenLand and keptBy are given.
        return server.getWorldPath(LevelResource.ROOT).resolve(VillageRailways.MOD_ID);
    }

    private static State state(MinecraftServer server, ServerPlayer player) {
        // Read afresh on every answer, so edits made by hand to the file also show.
        RailwayConfig config = RailwayConfig.load(Platform.get().configDir());
        Path folder = folder(server);
        TrackSettings kept = RailwayConfig.keptBy(folder);
        // The client reads these by position: cut depth, pillar spacing, then sea tubes as 1 or 0.
        List<Integer> world = List.of(kept.cutDepth(), kept.pillarSpacing(), kept.seaTubes() ? 1 : 0);
        return new State(config.values(), world, RailwayService.isOpenLandRequested(folder), canEdit(server, player));
    }

    /**
     * The owner of a hosted game may always edit; anyone else needs
     * permission level 3.
     */
    static boolean canEdit(MinecraftServer server, ServerPlayer player) {
        // hasPermissions(3) passes for levels 3 and 4; level 2 and below are refused unless the
        // player owns the hosted game.
        return server.isSingleplayerOwner(player.getGameProfile())
                || player.hasPermissions(LEVEL);
    }

    private static final int LEVEL = 3;
}
