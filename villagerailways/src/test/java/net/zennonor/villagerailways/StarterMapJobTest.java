/*
 * Checks that a player gets one starter map on first joining and none after a restart on the same
 * folder, with the served player's UUID kept in starter-maps.txt.
 */
package net.zennonor.villagerailways;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.bukkit.craftbukkit.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StarterMapJobTest {
    @TempDir
    Path folder;
    String player;

    /** The starter maps the player got on joining; the server is stopped afterwards. */
    private List<ItemStack> join() throws Exception {
        CraftServer server = Servers.start(folder);
        try {
            // Saved before the server stops so the test can compare it with the written list; each
            // join call overwrites it.
            player = server.player().getUUID().toString();
            return server.player().getInventory().items.stream()
                    .filter(stack -> stack.getItem() == Items.FILLED_MAP).toList();
        } finally {
            server.stop();
        }
    }

    @Test
    void firstJoinOnly() throws Exception {
        Files.createDirectories(folder.resolve(Servers.CONFIG).getParent());
        Files.writeString(folder.resolve(Servers.CONFIG), "starterMap=1\nupdateCheck=0\n");
        assertEquals(1, join().size());
        List<String> given = Files.readAllLines(folder.resolve("world/village_railways/starter-maps.txt"));
        assertEquals(List.of(player), given);
        // The second start reuses the folder, so the UUID saved above keeps a second map from
        // being given.
        assertEquals(0, join().size());
    }
}
