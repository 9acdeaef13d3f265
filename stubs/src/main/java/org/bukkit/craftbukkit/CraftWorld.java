/* Stand-in for Paper/CraftBukkit: only what Village Railways calls. */
package org.bukkit.craftbukkit;

import java.util.AbstractList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.level.ServerLevel;
import org.bukkit.World;
import org.bukkit.craftbukkit.generator.CraftLimitedRegion;
import org.bukkit.generator.BlockPopulator;

public class CraftWorld implements World {
    private final ServerLevel handle;
    private final List<BlockPopulator> added = new CopyOnWriteArrayList<>();
    /** Adding a populator also hands it to the level's decorators, which run once per generated chunk. */
    private final List<BlockPopulator> populators = new AbstractList<>() {
        @Override public BlockPopulator get(int index) { return added.get(index); }
        @Override public int size() { return added.size(); }

        // Only add is overridden here, so remove and set throw UnsupportedOperationException,
        // unlike CraftBukkit, whose populator list is a plain modifiable list.
        @Override
        public void add(int index, BlockPopulator populator) {
            added.add(index, populator);
            handle.decorators.add((region, pos) -> populator.populate(CraftWorld.this,
                    new Random(handle.getSeed() ^ pos.toLong()), pos.x, pos.z, new CraftLimitedRegion(region)));
        }
    };

    public CraftWorld(ServerLevel handle) {
        this.handle = handle;
    }

    public ServerLevel getHandle() {
        return handle;
    }

    @Override
    public List<BlockPopulator> getPopulators() {
        return populators;
    }
}
