/* Stand-in for the game (Minecraft 1.21.1, Mojang names): only what Village Railways calls. */
package net.minecraft.world.level.block;

import static net.minecraft.world.level.block.state.properties.BlockStateProperties.*;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block.Properties;
import net.minecraft.world.level.block.Block.Shape;
import net.minecraft.world.level.block.Block.Support;
import net.minecraft.world.level.material.Fluids;

/** The blocks, registered into BuiltInRegistries.BLOCK by the table below; the constants look them up. */
public final class Blocks {
    private static final String WOODS = "oak spruce birch jungle acacia dark_oak mangrove cherry";

    static {
        each("air cave_air void_air", () -> new Block(Properties.of(Shape.AIR)));
        each("water", () -> new Block(Properties.of(Shape.FLUID).liquid(Fluids.WATER)));
        each("lava", () -> new Block(Properties.of(Shape.FLUID).liquid(Fluids.LAVA)));

        each("stone granite diorite andesite tuff", () -> new Block(full().tags(BlockTags.BASE_STONE_OVERWORLD)));
        each("deepslate", () -> new Block(full().with(AXIS).tags(BlockTags.BASE_STONE_OVERWORLD)));
        each("dirt grass_block podzol coarse_dirt mycelium rooted_dirt moss_block mud muddy_mangrove_roots",
                () -> new Block(full().tags(BlockTags.DIRT, BlockTags.BAMBOO_PLANTABLE_ON)));
        // Among these, redstone_lamp, the three mushroom blocks and mangrove_roots get no state
        // properties here, while in the game the lamp has a lit boolean, the mushroom blocks a
        // boolean for each of six sides and the roots a waterlogged boolean.
        each("bedrock cobblestone mossy_cobblestone stone_bricks cracked_stone_bricks mossy_stone_bricks"
                + " chiseled_stone_bricks polished_granite polished_diorite polished_andesite cobbled_deepslate calcite"
                + " smooth_stone bricks sandstone cut_sandstone smooth_sandstone red_sandstone obsidian netherrack"
                + " terracotta glass prismarine prismarine_bricks dark_prismarine sea_lantern redstone_lamp snow_block"
                + " ice packed_ice clay barrier bookshelf crafting_table iron_block coal_ore iron_ore mushroom_stem"
                + " red_mushroom_block brown_mushroom_block mangrove_roots", () -> new Block(full()));
        each("suspicious_sand", () -> new Block(full().tags(BlockTags.SAND)));
        each("sand red_sand", () -> new FallingBlock(full().tags(BlockTags.SAND, BlockTags.BAMBOO_PLANTABLE_ON)) {});
        each("gravel", () -> new FallingBlock(full().tags(BlockTags.BAMBOO_PLANTABLE_ON)) {});
        each("hay_block", () -> new Block(full().with(AXIS)));
        each("dispenser", () -> new DispenserBlock(full()));

        each("chain", () -> new Block(Properties.of(Shape.POST).with(AXIS, WATERLOGGED)));
        each("iron_bars glass_pane", () -> new Block(sides()));
        each("nether_brick_fence", () -> new Block(sides().tags(BlockTags.FENCES)));
        // Walls carry no properties in this stub, while the game's walls have up, a height for
        // each side and waterlogged.
        each("cobblestone_wall mossy_cobblestone_wall stone_brick_wall brick_wall sandstone_wall",
                () -> new Block(Properties.of(Shape.POST).tags(BlockTags.WALLS)));
        // Neither block has properties here, while the game's daylight detector has power and
        // inverted.
        each("daylight_detector dirt_path", () -> new Block(partial()));
        each("cobblestone_stairs stone_stairs stone_brick_stairs mossy_cobblestone_stairs brick_stairs"
                + " sandstone_stairs", () -> new StairBlock(partial()));
        for (String wood : WOODS.split(" ")) {
            wood(wood, "_log", "_wood");
            // Leaves have no distance, persistent or waterlogged properties here, as they do in
            // the game.
            each(wood + "_leaves", () -> new Block(full().tags(BlockTags.LEAVES)));
        }
        wood("crimson", "_stem", "_hyphae");
        wood("warped", "_stem", "_hyphae");
        each("azalea_leaves flowering_azalea_leaves", () -> new Block(full().tags(BlockTags.LEAVES)));

        each("rail", () -> new RailBlock(thin()));
        each("powered_rail activator_rail", () -> new PoweredRailBlock(thin()));
        // The redstone torch here lacks the lit property it has in the game.
        each("torch soul_torch redstone_torch", () -> new Block(thin().support(Support.CENTER_FLOOR)));
        each("wall_torch soul_wall_torch", () -> new WallTorchBlock(thin()));
        each("redstone_wall_torch", () -> new RedstoneWallTorchBlock(thin()));
        each("lantern soul_lantern", () -> new LanternBlock(thin()));
        each("lever stone_button", Blocks::button);
        each("cobweb", () -> new Block(thin()));
        each("structure_void", () -> new Block(thin().replaceable()));
        // Snow has no layers property here, unlike the game's snow layer.
        each("snow", () -> new Block(thin().replaceable().support(Support.RIGID_FLOOR)));

        each("short_grass fern dead_bush", () -> new Block(thin().replaceable().support(Support.SOIL)));
        // The saplings lack the stage property they have in the game.
        each("dandelion poppy oak_sapling spruce_sapling", () -> new Block(thin().support(Support.SOIL)));
        each("seagrass tall_seagrass", () -> new Block(seaPlant().replaceable()));
        each("kelp kelp_plant", () -> new Block(seaPlant()));
        each("vine glow_lichen", () -> new Block(thin().replaceable().support(Support.SIDE)));
        // Cocoa here has only its facing, without the game's age.
        each("cocoa", () -> new Block(thin().with(HORIZONTAL_FACING).support(Support.COCOA)));
        each("bamboo", () -> new Block(partial().support(Support.STALK).tags(BlockTags.BAMBOO_PLANTABLE_ON)));
        each("bamboo_sapling", () -> new Block(thin().support(Support.STALK).tags(BlockTags.BAMBOO_PLANTABLE_ON)));
    }

    public static final Block AIR = get("air");
    public static final Block WATER = get("water");
    public static final Block LAVA = get("lava");
    public static final Block STONE = get("stone");
    public static final Block DIRT = get("dirt");
    public static final Block GRASS_BLOCK = get("grass_block");
    public static final Block BEDROCK = get("bedrock");
    public static final Block COBBLESTONE = get("cobblestone");
    public static final Block STONE_BRICKS = get("stone_bricks");
    public static final Block CRACKED_STONE_BRICKS = get("cracked_stone_bricks");
    public static final Block MOSSY_STONE_BRICKS = get("mossy_stone_bricks");
    public static final Block BRICKS = get("bricks");
    public static final Block GLASS = get("glass");
    public static final Block PRISMARINE_BRICKS = get("prismarine_bricks");
    public static final Block SEA_LANTERN = get("sea_lantern");
    public static final Block REDSTONE_LAMP = get("redstone_lamp");
    public static final Block CLAY = get("clay");
    public static final Block BARRIER = get("barrier");
    public static final Block MUSHROOM_STEM = get("mushroom_stem");
    public static final Block RED_MUSHROOM_BLOCK = get("red_mushroom_block");
    public static final Block BROWN_MUSHROOM_BLOCK = get("brown_mushroom_block");
    public static final Block MANGROVE_ROOTS = get("mangrove_roots");
    public static final Block SAND = get("sand");
    public static final Block GRAVEL = get("gravel");
    public static final Block HAY_BLOCK = get("hay_block");
    public static final Block CHAIN = get("chain");
    public static final Block IRON_BARS = get("iron_bars");
    public static final Block DAYLIGHT_DETECTOR = get("daylight_detector");
    public static final Block COBBLESTONE_STAIRS = get("cobblestone_stairs");
    public static final Block STONE_STAIRS = get("stone_stairs");
    public static final Block OAK_PLANKS = get("oak_planks");
    public static final Block OAK_STAIRS = get("oak_stairs");
    public static final Block OAK_FENCE = get("oak_fence");
    public static final Block SPRUCE_FENCE = get("spruce_fence");
    public static final Block RAIL = get("rail");
    public static final Block POWERED_RAIL = get("powered_rail");
    public static final Block REDSTONE_TORCH = get("redstone_torch");
    public static final Block LANTERN = get("lantern");
    public static final Block SOUL_LANTERN = get("soul_lantern");
    public static final Block LEVER = get("lever");
    public static final Block STONE_BUTTON = get("stone_button");
    public static final Block DISPENSER = get("dispenser");
    public static final Block COBWEB = get("cobweb");
    public static final Block STRUCTURE_VOID = get("structure_void");
    public static final Block SEAGRASS = get("seagrass");
    public static final Block TALL_SEAGRASS = get("tall_seagrass");
    public static final Block KELP = get("kelp");
    public static final Block KELP_PLANT = get("kelp_plant");
    public static final Block VINE = get("vine");
    public static final Block GLOW_LICHEN = get("glow_lichen");
    public static final Block COCOA = get("cocoa");
    public static final Block BAMBOO = get("bamboo");
    public static final Block BAMBOO_SAPLING = get("bamboo_sapling");

    private Blocks() {}

    /** Logs and woods with their stripped forms, planks, stairs, fence, gate, trapdoor, signs and button of a wood. */
    private static void wood(String wood, String log, String bark) {
        each(wood + log + " " + wood + bark + " stripped_" + wood + log + " stripped_" + wood + bark,
                () -> new Block(full().with(AXIS).tags(BlockTags.LOGS)));
        each(wood + "_planks", () -> new Block(full()));
        each(wood + "_stairs", () -> new StairBlock(partial()));
        each(wood + "_fence", () -> new Block(sides().tags(BlockTags.WOODEN_FENCES, BlockTags.FENCES)));
        // Gates here have only their facing, without the game's open, powered and in_wall.
        each(wood + "_fence_gate", () -> new Block(partial().with(HORIZONTAL_FACING).tags(BlockTags.FENCE_GATES)));
        // Trapdoors here lack the game's open, powered and waterlogged.
        each(wood + "_trapdoor",
                () -> new Block(partial().with(HORIZONTAL_FACING, HALF).tags(BlockTags.TRAPDOORS)));
        // Standing signs here lack the game's rotation and waterlogged.
        each(wood + "_sign", () -> new Block(thin().support(Support.CENTER_FLOOR).tags(BlockTags.ALL_SIGNS)));
        each(wood + "_wall_sign", () -> new WallSignBlock(thin().tags(BlockTags.WALL_SIGNS, BlockTags.ALL_SIGNS)));
        each(wood + "_hanging_sign", () -> new Block(thin().tags(BlockTags.ALL_SIGNS)));
        each(wood + "_wall_hanging_sign", () -> new Block(thin().with(HORIZONTAL_FACING).tags(BlockTags.ALL_SIGNS)));
        each(wood + "_button", Blocks::button);
    }

    private static Properties full() {
        return Properties.of(Shape.FULL);
    }

    private static Properties partial() {
        return Properties.of(Shape.PARTIAL);
    }

    private static Properties thin() {
        return Properties.of(Shape.THIN);
    }

    /** Fences, panes and bars: a post with the four side booleans. */
    private static Properties sides() {
        return Properties.of(Shape.POST).with(NORTH, EAST, SOUTH, WEST, WATERLOGGED);
    }

    private static Properties seaPlant() {
        return thin().liquid(Fluids.WATER).support(Support.SEA_FLOOR);
    }

    private static Block button() {
        return new FaceAttachedHorizontalDirectionalBlock(thin().with(POWERED)) {};
    }

    /** Registers a new block for each id of a space-separated list. */
    @SuppressWarnings("unchecked")
    private static void each(String ids, Supplier<Block> make) {
        for (String id : ids.split(" ")) {
            Block block = make.get();
            BuiltInRegistries.BLOCK.register(ResourceLocation.fromNamespaceAndPath("minecraft", id), block,
                    block.tags().toArray(TagKey[]::new));
        }
    }

    private static Block get(String id) {
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("minecraft", id));
        if (block == null) {
            throw new IllegalStateException("No block " + id);
        }
        return block;
    }
}
