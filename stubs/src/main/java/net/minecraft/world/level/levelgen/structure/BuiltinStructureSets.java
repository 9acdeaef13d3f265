/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.level.levelgen.structure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

/** The structure sets of the stand-in overworld: the five villages in one set, pillager outposts in another. */
public final class BuiltinStructureSets {
    private BuiltinStructureSets() {}

    /** Registers the structures and returns their sets, in generation order. */
    public static List<Holder<StructureSet>> bootstrap(MappedRegistry<Structure> structures, Registry<Biome> biomes) {
        String[] types = {"plains", "desert", "savanna", "snowy", "taiga"};
        ResourceLocation[] homes = {Biomes.PLAINS, Biomes.DESERT, Biomes.SAVANNA, Biomes.SNOWY_PLAINS, Biomes.TAIGA};
        List<StructureSet.StructureSelectionEntry> villages = new ArrayList<>();
        List<Holder<Biome>> outpostBiomes = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            // Each village takes only its one home biome, and outposts only these five; the game
            // gives its village and outpost structures biome tags that hold more biomes.
            Holder<Biome> home = biomes.wrapAsHolder(biomes.get(homes[i]));
            outpostBiomes.add(home);
            String pool = "village/" + types[i];
            Structure village = new Structure(HolderSet.direct(List.of(home)), GenerationStep.Decoration.SURFACE_STRUCTURES,
                    pool + "/town_centers/" + types[i] + "_meeting_point", pool, 3);
            villages.add(new StructureSet.StructureSelectionEntry(
                    structures.register(id("village_" + types[i]), village, StructureTags.VILLAGE), 1));
        }
        Structure outpost = new Structure(HolderSet.direct(outpostBiomes), GenerationStep.Decoration.SURFACE_STRUCTURES,
                "pillager_outpost/base_plates/base_plate", "pillager_outpost", 0);
        List<StructureSet.StructureSelectionEntry> outposts =
                List.of(new StructureSet.StructureSelectionEntry(structures.register(id("pillager_outpost"), outpost), 1));
        return List.of(
                Holder.direct(new StructureSet(villages, new RandomSpreadStructurePlacement(34, 8, 10387312, 1.0F))),
                Holder.direct(new StructureSet(outposts, new RandomSpreadStructurePlacement(32, 8, 165745296, 0.2F))));
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("minecraft", path);
    }
}
