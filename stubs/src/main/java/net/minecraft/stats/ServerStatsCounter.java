/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.stats;

/** A player's statistics, kept in memory for the run. */
public class ServerStatsCounter extends StatsCounter {
}
