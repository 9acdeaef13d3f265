/*
 * Adds the data pack bundled in the plugin jar to the server during data pack discovery, titling
 * it and setting it to enable on server start; a missing resource or a failed add only logs an
 * error.
 */
package net.zennonor.villagerailways.paper;

import io.papermc.paper.plugin.bootstrap.BootstrapContext;
import io.papermc.paper.plugin.bootstrap.PluginBootstrap;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.IOException;
import java.net.URISyntaxException;

import net.kyori.adventure.text.Component;

@SuppressWarnings("UnstableApiUsage")
public final class PaperBootstrap implements PluginBootstrap {
  @Override
  public void bootstrap(final BootstrapContext context) {
    context.getLifecycleManager().registerEventHandler(LifecycleEvents.DATAPACK_DISCOVERY, event -> {
      final var pack = getClass().getResource("/datapack");
      // getResource gives null when the jar has no /datapack entry, so the pack is skipped.
      if (pack == null) {
        context.getLogger().error("The data pack is missing from the jar");
        return;
      }
      // toURI can throw URISyntaxException and discoverPack IOException; both are logged rather
      // than rethrown.
      try {
        final var uri = pack.toURI();
        event.registrar().discoverPack(uri,
            "data",
            configurer -> configurer.title(Component.text("Village Railways"))
                .autoEnableOnServerStart(true)
        );
      } catch (final URISyntaxException | IOException e) {
        context.getLogger().error("Could not add the data pack", e);
      }
    });
  }
}
