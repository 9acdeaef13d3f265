/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.level.material;

/** A fluid; its one state here is the still source. */
public final class Fluid {
    private final String name;
    private final FluidState state;

    Fluid(String name) {
        this.name = name;
        this.state = new FluidState(this);
    }

    public FluidState defaultFluidState() {
        return state;
    }

    @Override public String toString() {
        return name;
    }
}
