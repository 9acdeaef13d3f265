/* Stand-in for Paper/Bukkit: only what Village Railways calls. */
package io.papermc.paper.datapack;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.flattener.ComponentFlattener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A plug-in's registrar: checks the pack's pack.mcmeta, logs the pack and adds it to the server's list. */
public final class PaperDatapackRegistrar implements DatapackRegistrar {
    private static final Logger LOGGER = LoggerFactory.getLogger("Server");

    public record Pack(String name, URI uri, Component title, boolean autoEnable) implements DiscoveredDatapack {
        @Override public String getName() { return name; }
        @Override public Component getTitle() { return title; }
    }

    private static final class Settings implements Configurer {
        private Component title;
        private boolean autoEnable;

        @Override public Configurer title(Component title) { this.title = title; return this; }
        @Override public Configurer autoEnableOnServerStart(boolean autoEnable) { this.autoEnable = autoEnable; return this; }
    }

    private final String pluginName;
    private final List<DiscoveredDatapack> discovered;

    public PaperDatapackRegistrar(String pluginName, List<DiscoveredDatapack> discovered) {
        this.pluginName = pluginName;
        this.discovered = discovered;
    }

    @Override
    public DiscoveredDatapack discoverPack(URI uri, String id, Consumer<Configurer> configurer) throws IOException {
        String root = uri.toString().replaceAll("/+$", "");
        URLConnection connection = URI.create(root + "/pack.mcmeta").toURL().openConnection();
        connection.setUseCaches(false);
        try (InputStream in = connection.getInputStream()) {
            if (!new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\"pack_format\"")) {
                throw new IOException("The pack.mcmeta of " + uri + " has no pack_format");
            }
        }
        Settings settings = new Settings();
        configurer.accept(settings);
        Component title = settings.title == null ? Component.text(id) : settings.title;
        StringBuilder text = new StringBuilder();
        ComponentFlattener.basic().flatten(title, text::append);
        Pack pack = new Pack(pluginName + "/" + id, uri, title, settings.autoEnable);
        discovered.add(pack);
        LOGGER.info("Discovered data pack {} \"{}\" ({}) at {}", pack.name(), text,
                pack.autoEnable() ? "enabled at every start" : "not enabled", uri);
        return pack;
    }
}
