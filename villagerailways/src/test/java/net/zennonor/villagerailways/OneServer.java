package net.zennonor.villagerailways;

import java.nio.file.Path;

import org.bukkit.craftbukkit.CraftServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/** One stand-in server for all the tests of a class. */
abstract class OneServer {
    @TempDir
    static Path folder;
    /**
     * Static, so every test in a subclass shares one started server and its folder, and sees what
     * earlier tests left in them.
     */
    static CraftServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = Servers.start(folder);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }
}
