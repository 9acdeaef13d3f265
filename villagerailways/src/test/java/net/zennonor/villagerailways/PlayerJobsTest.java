/*
 * Covers the minecart speed display, the support line for joining operators, parsing of update
 * tags, and changing settings through ConfigSync, all on the shared server. guest builds a player
 * that has not joined, with a chosen permission level and a list that collects its messages, so
 * tests can compare what an operator and a level 0 player receive. ride moves a cart by hand and
 * collects the action-bar lines from the server output. The settings test checks State against the
 * config file and track.properties, shows that a guest is refused, then sends the three message
 * codecs through one buffer.
 */
package net.zennonor.villagerailways;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.vehicle.Minecart;
import net.zennonor.villagerailways.ConfigSync.OpenLand;
import net.zennonor.villagerailways.ConfigSync.Save;
import net.zennonor.villagerailways.ConfigSync.State;
import net.zennonor.villagerailways.RailwayConfig.Setting;
import org.junit.jupiter.api.Test;

/** speed, update notice and support line, settings from the game: one server. */
class PlayerJobsTest extends OneServer {
    static final String SUPPORT = "[Village Railways] For questions and bug reports come to Discord (Click to Join)";

    /** A second player, not joined, whose messages go to the list. */
    private static ServerPlayer guest(int level, List<String> messages) {
        // Sets the permission level and the message sink directly on the player's fields.
        ServerPlayer guest = new ServerPlayer(server.getServer(), server.level(), new GameProfile(UUID.randomUUID(), "Guest"));
        guest.permissionLevel = level;
        guest.output = messages::add;
        return guest;
    }

    /** Moves the cart half a block each tick and yields the action-bar lines printed. */
    private static List<String> ride(Minecart cart, int ticks) {
        // Only output printed after this point counts for this ride.
        int from = server.output().size();
        for (int i = 0; i < ticks; i++) {
            // Half a block per tick at 20 ticks a second is 10 blocks/s, which is 36 km/h.
            cart.setPos(cart.getX() + 0.5, cart.getY(), cart.getZ());
            server.tick(1);
        }
        List<String> printed = server.output();
        return printed.subList(from, printed.size()).stream().filter(line -> line.startsWith("[action bar] ")).toList();
    }

    @Test
    void speed() {
        assertEquals(List.of("Minecart speed display on"), server.command("villagerailways speed"));
        ServerPlayer player = server.player();
        Minecart cart = new Minecart(server.level(), player.getX(), player.getY(), player.getZ());
        server.level().addFreshEntity(cart);
        player.startRiding(cart);
        try {
            // Every 5 ticks; the first one seats the player and only measures.
            assertEquals(Collections.nCopies(3, "[action bar] 10.0 blocks/s (36 km/h)"), ride(cart, 20));
            assertEquals(List.of("Minecart speed display off"), server.command("villagerailways speed"));
            assertEquals(List.of(), ride(cart, 20));
        } finally {
            player.stopRiding();
        }
    }

    @Test
    void updateNoticeAndSupportLine() {
        // The support line must appear exactly once in the output so far.
        assertEquals(1, Collections.frequency(server.output(), SUPPORT), server.output().toString());
        List<String> messages = new ArrayList<>();
        VillageRailways.playerJoined(guest(0, messages));
        // A level 0 guest gets nothing and a level 3 guest gets the support line.
        assertEquals(List.of(), messages);
        VillageRailways.playerJoined(guest(3, messages));
        assertEquals(List.of(SUPPORT), messages);

        // The draft v2.0.0 and the suffixed v3.0.0-test are passed over, and 1.10.0 beats 1.9.0 by
        // number, not text, with the v dropped.
        assertEquals("1.10.0", UpdateCheck.latest("""
                [{"tag_name": "v1.9.0"}, {"tag_name": "v2.0.0", "draft": true}, {"tag_name": "v1.10.0"},
                 {"tag_name": "v3.0.0-test"}, {"tag_name": "v1.2.0", "draft": false}]"""));
        assertTrue(UpdateCheck.compare("1.10.0", "1.9.0") > 0);
        // A version with a suffix ranks below the same plain version.
        assertTrue(UpdateCheck.compare("1.2.0-beta", "1.2.0") < 0);
    }

    private static Properties read(Path file) throws Exception {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            properties.load(reader);
        }
        return properties;
    }

    @Test
    void settings() throws Exception {
        MinecraftServer console = server.getServer();
        ServerPlayer op = server.player();
        Path config = folder.resolve(Servers.CONFIG);
        Path marker = folder.resolve("world/village_railways/open-land");
        // The state an operator asking for the settings is sent.
        State state = ConfigSync.answerRequest(console, op);
        Properties file = read(config);
        Properties track = read(folder.resolve("world/village_railways/track.properties"));
        // values() follows Setting order and matches the config file, while world() holds only the
        // keptByWorld settings as track.properties stores them.
        assertEquals(Arrays.stream(Setting.values()).map(s -> Integer.valueOf(file.getProperty(s.key))).toList(),
                state.values());
        assertEquals(Arrays.stream(Setting.values()).filter(Setting::keptByWorld)
                .map(s -> Integer.valueOf(track.getProperty(s.key))).toList(), state.world());
        assertFalse(state.openLand());
        assertTrue(state.canEdit());

        List<Integer> changed = new ArrayList<>(state.values());
        // Swaps MAX_LINKS to 1 when it is 2 and to 2 otherwise, so the new value always differs: 3
        // becomes 2.
        changed.set(Setting.MAX_LINKS.ordinal(), changed.get(Setting.MAX_LINKS.ordinal()) == 2 ? 1 : 2);
        ServerPlayer guest = guest(0, new ArrayList<>());
        // A level 0 guest's save leaves the values as they were and reports that editing is not
        // allowed.
        State refused = ConfigSync.answerSave(console, guest, new Save(changed));
        assertEquals(state.values(), refused.values());
        assertFalse(refused.canEdit());
        // The guest cannot turn open land on, and no marker file appears.
        assertFalse(ConfigSync.answerOpenLand(console, guest, new OpenLand(true)).openLand());
        assertFalse(Files.exists(marker));

        assertEquals(changed, ConfigSync.answerSave(console, op, new Save(changed)).values());
        assertTrue(Files.readString(config).contains("\nmaxLinks=" + changed.getFirst() + "\n"));
        // The operator can turn open land on, which writes the marker, and off again.
        assertTrue(ConfigSync.answerOpenLand(console, op, new OpenLand(true)).openLand());
        assertTrue(Files.exists(marker));
        assertFalse(ConfigSync.answerOpenLand(console, op, new OpenLand(false)).openLand());

        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.level().registryAccess());
        State sent = new State(changed, state.world(), true, false);
        // Three messages go into one buffer in order and are read back in the same order.
        State.CODEC.encode(buf, sent);
        Save.CODEC.encode(buf, new Save(changed));
        OpenLand.CODEC.encode(buf, new OpenLand(true));
        assertEquals(sent, State.CODEC.decode(buf));
        assertEquals(new Save(changed), Save.CODEC.decode(buf));
        assertEquals(new OpenLand(true), OpenLand.CODEC.decode(buf));
        // Nothing left over shows that each codec reads exactly the bytes it wrote.
        assertEquals(0, buf.readableBytes());
    }
}
