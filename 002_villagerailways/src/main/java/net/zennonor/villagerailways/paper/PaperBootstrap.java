/*
 * Hooks data pack discovery, before the server starts, so that the data pack bundled under
 * /datapack in the jar is registered and enabled at startup. If the resource is missing or
 * registration fails, the problem is only logged.
 */
package net.zennonor.villagerailways.paper;

import io.papermc.paper.datapack.DatapackRegistrar;
import io.papermc.paper.plugin.bootstrap.BootstrapContext;
import io.papermc.paper.plugin.bootstrap.PluginBootstrap;
import io.papermc.paper.plugin.lifecycle.event.registrar.RegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import net.kyori.adventure.text.Component;

/**
 * Paper-only logic that runs before the server starts.
 *
 * <p>Registers the data pack bundled in the jar during data pack discovery,
 * so that it is enabled when the server starts.
 */
@SuppressWarnings({"UnstableApiUsage"})
public final class PaperBootstrap implements PluginBootstrap
{
    @Override
    public void bootstrap(BootstrapContext context)
    {
        // The handler runs later, during discovery, not inside bootstrap itself, so it keeps the
        // context only for its logger.
        context.getLifecycleManager().registerEventHandler(LifecycleEvents.DATAPACK_DISCOVERY, lifecycleEvent -> {
               RegistrarEvent<DatapackRegistrar> event = lifecycleEvent;
                // The leading slash makes the lookup start at the classpath root rather than this
                // class's package.
                URL pack = getClass()
                    .getResource("/datapack");
                 if(pack == null)
                 {
                     context.getLogger().error("The data pack is missing from the jar");
                     return;
                 }
                 try
                 {
                     final URI uri = pack.toURI();
                     // Registers the pack under the id data with a display title; discoverPack may
                     // throw IOException, which the catch logs.
                     event.registrar().discoverPack(uri, "data", builder -> builder.title(Component.text("Village Railways"))
                         .autoEnableOnServerStart(true));

                 }
                 catch(URISyntaxException | IOException e)
                 {
                     context.getLogger().error("Could not add the data pack",e);
                 }
            });
    }
}
