/* Stand-in for Paper/Bukkit: only what Village Railways calls. */
package io.papermc.paper.command.brigadier;

import com.mojang.brigadier.tree.LiteralCommandNode;
import io.papermc.paper.plugin.lifecycle.event.registrar.Registrar;
import java.util.Set;

public interface Commands extends Registrar {
    /** Adds the node to the server's dispatcher; returns the labels registered. */
    Set<String> register(LiteralCommandNode<CommandSourceStack> node, String description);
}
