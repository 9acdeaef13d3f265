/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.level.saveddata.maps;

public record MapId(int id) {
    public String key() {
        return "map_" + id;
    }
}
