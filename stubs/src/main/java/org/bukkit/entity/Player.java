/* Stand-in for Paper/Bukkit: only what Village Railways calls. */
package org.bukkit.entity;

public interface Player {
}
