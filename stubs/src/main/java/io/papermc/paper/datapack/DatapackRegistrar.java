/* Stand-in for Paper/Bukkit: only what Village Railways calls. */
package io.papermc.paper.datapack;

import io.papermc.paper.plugin.lifecycle.event.registrar.Registrar;
import java.io.IOException;
import java.net.URI;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;

public interface DatapackRegistrar extends Registrar {
    DiscoveredDatapack discoverPack(URI uri, String id, Consumer<Configurer> configurer) throws IOException;

    interface Configurer {
        Configurer title(Component title);

        Configurer autoEnableOnServerStart(boolean autoEnableOnServerStart);
    }
}
