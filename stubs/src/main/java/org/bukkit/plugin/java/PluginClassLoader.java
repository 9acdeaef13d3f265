/* Stand-in for Paper/Bukkit: only what Village Railways calls. */
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.bootstrap.PluginBootstrap;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventRunner;
import io.papermc.paper.plugin.provider.configuration.PaperPluginMeta;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/** Loads one plug-in (a jar or a class folder) by its paper-plugin.yml, with the server's classes as parent. */
public final class PluginClassLoader extends URLClassLoader {
    private final PaperPluginMeta meta;

    public PluginClassLoader(Path source, ClassLoader parent) throws IOException {
        // Classes are looked up only in this source and the parent, so one plug-in cannot see
        // another's classes; Paper opens the classes of declared dependencies.
        super(new URL[] {source.toUri().toURL()}, parent);
        URL yml = findResource("paper-plugin.yml");
        if (yml == null) {
            close();
            throw new IOException(source + " holds no paper-plugin.yml");
        }
        URLConnection connection = yml.openConnection();
        connection.setUseCaches(false);
        try (InputStream in = connection.getInputStream()) {
            meta = PaperPluginMeta.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public PaperPluginMeta getMeta() {
        return meta;
    }

    /** The bootstrapper the yml names, or null. */
    public PluginBootstrap createBootstrap() throws ReflectiveOperationException {
        String name = meta.getBootstrapper();
        return name == null ? null
                : loadClass(name).asSubclass(PluginBootstrap.class).getDeclaredConstructor().newInstance();
    }

    public JavaPlugin createPlugin(Server server, File dataFolder, LifecycleEventRunner lifecycle)
            throws ReflectiveOperationException {
        JavaPlugin plugin = loadClass(meta.getMainClass()).asSubclass(JavaPlugin.class)
                .getDeclaredConstructor().newInstance();
        plugin.init(server, meta, dataFolder, lifecycle.<Plugin>manager(plugin));
        return plugin;
    }
}
