/* Stand-in for Paper: only what Village Railways calls. */
package io.papermc.paper.command.brigadier;

/** Paper's command source; the game's CommandSourceStack implements it. */
public interface CommandSourceStack {
}
