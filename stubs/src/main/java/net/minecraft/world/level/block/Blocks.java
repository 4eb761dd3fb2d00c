// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: the vanilla blocks, stand-in objects registered under their ids.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.BlockEntityTypes;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.piston.PistonHeadBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockSetType;

/**
 * Registers a set of vanilla blocks under default-namespace ids, in field order as the class
 * initializes, so a field that copies another block's state must come after it. Coloured and
 * copper families live in ColorSet, CopperSet and Weathering holders instead of one field per
 * block. Blocks without their own stub class are plain Block objects or one of the two local
 * classes at the end, so they lack Minecraft's states and behaviour.
 */
public class Blocks {
    /**
     * Minecraft builds air as an AirBlock; here it is a plain Block that only the air() property
     * marks as air.
     */
    public static final Block AIR = register(new Block(p("air").air().noCollision().replaceable().noLootTable()));
    /**
     * Many plain blocks here share strength 1.5 and resistance 6.0 whatever their Minecraft
     * values: dirt is 0.5 there, an iron block 5.0, netherite 50.0 with 1200 resistance.
     */
    public static final Block AMETHYST_BLOCK = register(new Block(p("amethyst_block").strength(1.5F, 6.0F)));
    /**
     * Minecraft's cluster gives light 5; no light level is set here.
     */
    public static final Block AMETHYST_CLUSTER = register(new AmethystClusterBlock(7.0F, 3.0F, p("amethyst_cluster").noOcclusion()));
    public static final Block ANCIENT_DEBRIS = register(new Block(p("ancient_debris").strength(1.5F, 6.0F)));
    public static final Block ANDESITE = register(new Block(p("andesite").strength(1.5F, 6.0F)));
    public static final Block ANVIL = register(new AnvilBlock(p("anvil").strength(5.0F, 1200.0F)));
    public static final Block ATTACHED_MELON_STEM = register(new StemBlock(p("attached_melon_stem").noCollision().randomTicks().instabreak()));
    public static final Block ATTACHED_PUMPKIN_STEM = register(new StemBlock(p("attached_pumpkin_stem").noCollision().randomTicks().instabreak()));
    public static final Block AZALEA = register(new Block(p("azalea").noCollision().instabreak()));
    public static final Block BAMBOO = register(new Block(p("bamboo").noOcclusion().strength(0.5F)));
    public static final Block BARREL = register(new BarrelBlock(p("barrel").strength(2.5F)));
    public static final Block BARRIER = register(new Block(p("barrier").strength(-1.0F, 3600001.0F).noLootTable().noOcclusion()));
    public static final Block BASALT = register(new RotatedPillarBlock(p("basalt").strength(2.0F)));
    /**
     * Minecraft's beacon gives light 15; this one gives none.
     */
    public static final Block BEACON = register(new EntityHolderBlock(p("beacon").strength(3.0F), () -> BlockEntityTypes.BEACON));
    public static final Block BEDROCK = register(new Block(p("bedrock").strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block BEEHIVE = register(new BeehiveBlock(p("beehive").strength(0.6F)));
    public static final Block BEETROOTS = register(new CropBlock(p("beetroots").noCollision().randomTicks().instabreak()));
    public static final Block BELL = register(new BellBlock(p("bell").strength(5.0F)));
    public static final Block BIG_DRIPLEAF = register(new BigDripleafBlock(p("big_dripleaf").noOcclusion()));
    public static final Block BIG_DRIPLEAF_STEM = register(new Block(p("big_dripleaf_stem").noCollision().instabreak()));
    public static final Block BLACKSTONE = register(new Block(p("blackstone").strength(1.5F, 6.0F)));
    public static final Block BLAST_FURNACE = register(new BlastFurnaceBlock(p("blast_furnace").strength(3.5F)));
    public static final Block BLUE_ICE = register(new Block(p("blue_ice").strength(1.5F, 6.0F)));
    public static final Block BONE_BLOCK = register(new RotatedPillarBlock(p("bone_block").strength(2.0F)));
    public static final Block BOOKSHELF = register(new Block(p("bookshelf").strength(1.5F, 6.0F)));
    public static final Block BRAIN_CORAL = register(new Block(p("brain_coral").noCollision().instabreak()));
    public static final Block BRAIN_CORAL_BLOCK = register(new Block(p("brain_coral_block").strength(1.5F, 6.0F)));
    public static final Block BRAIN_CORAL_FAN = register(new Block(p("brain_coral_fan").noCollision().instabreak()));
    public static final Block BRAIN_CORAL_WALL_FAN = register(new Block(p("brain_coral_wall_fan").noCollision().instabreak()));
    public static final Block BREWING_STAND = register(new BrewingStandBlock(p("brewing_stand").strength(0.5F).noOcclusion()));
    public static final Block BRICKS = register(new Block(p("bricks").strength(1.5F, 6.0F)));
    public static final Block BUBBLE_CORAL = register(new Block(p("bubble_coral").noCollision().instabreak()));
    public static final Block BUBBLE_CORAL_BLOCK = register(new Block(p("bubble_coral_block").strength(1.5F, 6.0F)));
    public static final Block BUBBLE_CORAL_FAN = register(new Block(p("bubble_coral_fan").noCollision().instabreak()));
    public static final Block BUBBLE_CORAL_WALL_FAN = register(new Block(p("bubble_coral_wall_fan").noCollision().instabreak()));
    public static final Block BUDDING_AMETHYST = register(new Block(p("budding_amethyst").strength(1.5F, 6.0F)));
    public static final Block CACTUS = register(new Block(p("cactus").noOcclusion().strength(0.5F)));
    public static final Block CALCITE = register(new Block(p("calcite").strength(1.5F, 6.0F)));
    public static final Block CALIBRATED_SCULK_SENSOR = register(new CalibratedSculkSensorBlock(p("calibrated_sculk_sensor").strength(1.5F)));
    public static final Block CAMPFIRE = register(new CampfireBlock(p("campfire").strength(2.0F).noOcclusion()));
    /**
     * Minecraft keeps a field for each coloured candle, such as WHITE_CANDLE; the static block
     * below registers them without fields, so only the block registry reaches them.
     */
    public static final Block CANDLE = register(candle("candle"));
    static {
        // The coloured candles, one a dye colour, each the game's candle block.
        for (DyeColor color : DyeColor.values()) register(candle(color.getName() + "_candle"));
    }

    private static Block candle(String id) {
        return new CandleBlock(p(id).noOcclusion().strength(0.1F).lightLevel(CandleBlock::lightEmission));
    }

    /**
     * Minecraft's carpets are carpet blocks with a thin shape; these are plain full blocks.
     */
    public static final ColorSet CARPET = new ColorSet("carpet", 0.1F);
    public static final Block CARROTS = register(new CropBlock(p("carrots").noCollision().randomTicks().instabreak()));
    public static final Block CARTOGRAPHY_TABLE = register(new Block(p("cartography_table").strength(1.5F, 6.0F)));
    public static final Block CAULDRON = register(new Block(p("cauldron").strength(1.5F, 6.0F)));
    public static final Block CAVE_VINES = register(new CaveVinesBlock(p("cave_vines").noCollision().instabreak()));
    public static final Block CAVE_VINES_PLANT = register(new CaveVinesBlock(p("cave_vines_plant").noCollision().instabreak()));
    public static final Block CHEST = register(new ChestBlock(() -> BlockEntityTypes.CHEST, SoundEvents.CHEST_OPEN, SoundEvents.CHEST_CLOSE, p("chest").strength(2.5F)));
    public static final Block CHISELED_BOOKSHELF = register(new ChiseledBookShelfBlock(p("chiseled_bookshelf").strength(1.5F)));
    public static final Block CHISELED_POLISHED_BLACKSTONE = register(new Block(p("chiseled_polished_blackstone").strength(1.5F, 6.0F)));
    public static final Block CHISELED_QUARTZ_BLOCK = register(new Block(p("chiseled_quartz_block").strength(1.5F, 6.0F)));
    public static final Block CHISELED_SANDSTONE = register(new Block(p("chiseled_sandstone").strength(1.5F, 6.0F)));
    public static final Block CHISELED_STONE_BRICKS = register(new Block(p("chiseled_stone_bricks").strength(1.5F, 6.0F)));
    public static final Block CHISELED_TUFF = register(new Block(p("chiseled_tuff").strength(1.5F, 6.0F)));
    public static final Block CHISELED_TUFF_BRICKS = register(new Block(p("chiseled_tuff_bricks").strength(1.5F, 6.0F)));
    public static final Block CHORUS_FLOWER = register(new ChorusFlowerBlock(p("chorus_flower").strength(0.4F).noOcclusion()));
    /**
     * Minecraft's chorus plant has strength 0.4 and its own class.
     */
    public static final Block CHORUS_PLANT = register(new Block(p("chorus_plant").strength(1.5F, 6.0F)));
    public static final Block CLAY = register(new Block(p("clay").strength(1.5F, 6.0F)));
    public static final Block COAL_ORE = register(new Block(p("coal_ore").strength(3.0F, 3.0F).requiresCorrectToolForDrops()));
    public static final Block COARSE_DIRT = register(new Block(p("coarse_dirt").strength(1.5F, 6.0F)));
    public static final Block COBBLED_DEEPSLATE_SLAB = register(new SlabBlock(p("cobbled_deepslate_slab").strength(3.5F, 6.0F)));
    public static final Block COBBLESTONE = register(new Block(p("cobblestone").strength(1.5F, 6.0F)));
    public static final Block COBBLESTONE_WALL = register(new WallBlock(p("cobblestone_wall").strength(2.0F, 6.0F)));
    /**
     * Minecraft's cobweb has strength 4.0 and slows entities inside; this plain Block breaks at
     * once and slows nothing.
     */
    public static final Block COBWEB = register(new Block(p("cobweb").noCollision().instabreak()));
    public static final Block COMPARATOR = register(new ComparatorBlock(p("comparator").instabreak()));
    public static final Block COMPOSTER = register(new ComposterBlock(p("composter").strength(0.6F)));
    public static final ColorSet CONCRETE = new ColorSet("concrete", 1.8F);
    /**
     * Minecraft's conduit has strength 3.0 and gives light 15; neither holds here.
     */
    public static final Block CONDUIT = register(new EntityHolderBlock(p("conduit").strength(1.5F, 6.0F), () -> BlockEntityTypes.CONDUIT));
    /**
     * The aged ids built here, such as exposed_copper_block, differ from Minecraft's
     * exposed_copper, weathered_copper and oxidized_copper; only the unaged copper_block matches.
     */
    public static final CopperSet COPPER_BLOCK = new CopperSet("copper_block");
    public static final Block COPPER_BULB = register(new CopperBulbBlock(p("copper_bulb").strength(3.0F, 6.0F)));
    public static final Block WAXED_COPPER_BULB = register(new CopperBulbBlock(p("waxed_copper_bulb").strength(3.0F, 6.0F)));
    public static final Block COPPER_CHEST = register(new ChestBlock(() -> BlockEntityTypes.CHEST, SoundEvents.CHEST_OPEN, SoundEvents.CHEST_CLOSE, p("copper_chest").strength(3.0F)));
    public static final Block COPPER_ORE = register(new Block(p("copper_ore").strength(3.0F, 3.0F).requiresCorrectToolForDrops()));
    public static final Block CRACKED_POLISHED_BLACKSTONE_BRICKS = register(new Block(p("cracked_polished_blackstone_bricks").strength(1.5F, 6.0F)));
    public static final Block CRACKED_STONE_BRICKS = register(new Block(p("cracked_stone_bricks").strength(1.5F, 6.0F)));
    public static final Block CRAFTER = register(new CrafterBlock(p("crafter").strength(1.5F, 3.5F)));
    public static final Block CRAFTING_TABLE = register(new CraftingTableBlock(p("crafting_table").strength(2.5F)));
    public static final Block CREAKING_HEART = register(new CreakingHeartBlock(p("creaking_heart").strength(10.0F)));
    public static final Block CRIMSON_FUNGUS = register(new Block(p("crimson_fungus").noCollision().instabreak()));
    public static final Block CRIMSON_NYLIUM = register(new Block(p("crimson_nylium").strength(1.5F, 6.0F)));
    public static final Block CRYING_OBSIDIAN = register(new Block(p("crying_obsidian").strength(50.0F, 1200.0F).requiresCorrectToolForDrops().lightLevel(state -> 10)));
    public static final CopperSet CUT_COPPER = new CopperSet("cut_copper");
    public static final CopperSet CUT_COPPER_SLAB = new CopperSet("cut_copper_slab", true);
    public static final Block CUT_SANDSTONE = register(new Block(p("cut_sandstone").strength(1.5F, 6.0F)));
    public static final Block DARK_OAK_PLANKS = register(new Block(p("dark_oak_planks").strength(1.5F, 6.0F)));
    public static final Block DARK_OAK_SLAB = register(new SlabBlock(p("dark_oak_slab").strength(2.0F, 3.0F)));
    public static final Block DARK_PRISMARINE = register(new Block(p("dark_prismarine").strength(1.5F, 6.0F)));
    public static final Block DAYLIGHT_DETECTOR = register(new DaylightDetectorBlock(p("daylight_detector").strength(0.2F)));
    public static final Block DEAD_BRAIN_CORAL_BLOCK = register(new Block(p("dead_brain_coral_block").strength(1.5F, 6.0F)));
    public static final Block DEAD_BUBBLE_CORAL_BLOCK = register(new Block(p("dead_bubble_coral_block").strength(1.5F, 6.0F)));
    public static final Block DEAD_BUSH = register(new Block(p("dead_bush").noCollision().instabreak().replaceable()));
    public static final Block DEAD_FIRE_CORAL_BLOCK = register(new Block(p("dead_fire_coral_block").strength(1.5F, 6.0F)));
    public static final Block DEAD_HORN_CORAL_BLOCK = register(new Block(p("dead_horn_coral_block").strength(1.5F, 6.0F)));
    public static final Block DEAD_TUBE_CORAL_BLOCK = register(new Block(p("dead_tube_coral_block").strength(1.5F, 6.0F)));
    public static final Block DECORATED_POT = register(new EntityHolderBlock(p("decorated_pot").strength(1.5F, 6.0F), () -> BlockEntityTypes.DECORATED_POT));
    /**
     * Minecraft's deepslate has strength 3.0.
     */
    public static final Block DEEPSLATE = register(new Block(p("deepslate").strength(1.5F, 6.0F)));
    public static final Block DEEPSLATE_BRICKS = register(new Block(p("deepslate_bricks").strength(1.5F, 6.0F)));
    public static final Block DEEPSLATE_BRICK_WALL = register(new WallBlock(p("deepslate_brick_wall").strength(2.0F, 6.0F)));
    /**
     * Minecraft's deepslate ores have strength 4.5; these keep the stone ores' 3.0.
     */
    public static final Block DEEPSLATE_COAL_ORE = register(new Block(p("deepslate_coal_ore").strength(3.0F, 3.0F).requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE_COPPER_ORE = register(new Block(p("deepslate_copper_ore").strength(3.0F, 3.0F).requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE_DIAMOND_ORE = register(new Block(p("deepslate_diamond_ore").strength(3.0F, 3.0F).requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE_EMERALD_ORE = register(new Block(p("deepslate_emerald_ore").strength(3.0F, 3.0F).requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE_GOLD_ORE = register(new Block(p("deepslate_gold_ore").strength(3.0F, 3.0F).requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE_IRON_ORE = register(new Block(p("deepslate_iron_ore").strength(3.0F, 3.0F).requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE_LAPIS_ORE = register(new Block(p("deepslate_lapis_ore").strength(3.0F, 3.0F).requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE_REDSTONE_ORE = register(new RedStoneOreBlock(p("deepslate_redstone_ore").strength(3.0F, 3.0F).requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE_TILES = register(new Block(p("deepslate_tiles").strength(1.5F, 6.0F)));
    public static final Block DIAMOND_BLOCK = register(new Block(p("diamond_block").strength(1.5F, 6.0F)));
    public static final Block DIAMOND_ORE = register(new Block(p("diamond_ore").strength(3.0F, 3.0F).requiresCorrectToolForDrops()));
    public static final Block DIORITE = register(new Block(p("diorite").strength(1.5F, 6.0F)));
    public static final Block DIRT = register(new Block(p("dirt").strength(1.5F, 6.0F)));
    public static final Block DIRT_PATH = register(new Block(p("dirt_path").strength(1.5F, 6.0F)));
    public static final Block DISPENSER = register(new DispenserBlock(p("dispenser").strength(3.5F)));
    public static final Block DRAGON_EGG = register(new DragonEggBlock(p("dragon_egg").strength(3.0F, 9.0F)));
    public static final Block DRIPSTONE_BLOCK = register(new Block(p("dripstone_block").strength(1.5F, 6.0F)));
    public static final Block DROPPER = register(new DropperBlock(p("dropper").strength(3.5F)));
    public static final Block EMERALD_BLOCK = register(new Block(p("emerald_block").strength(1.5F, 6.0F)));
    public static final Block EMERALD_ORE = register(new Block(p("emerald_ore").strength(3.0F, 3.0F).requiresCorrectToolForDrops()));
    public static final Block ENCHANTING_TABLE = register(new EnchantingTableBlock(p("enchanting_table").strength(5.0F, 1200.0F)));
    public static final Block ENDER_CHEST = register(new EnderChestBlock(p("ender_chest").strength(22.5F, 600.0F)));
    /**
     * Minecraft's gateway cannot be broken and gives light 15; here it breaks like any plain block
     * and gives none.
     */
    public static final Block END_GATEWAY = register(new Block(p("end_gateway").strength(1.5F, 6.0F)));
    /**
     * Minecraft's end portal gives light 15; this one gives none.
     */
    public static final Block END_PORTAL = register(new EndPortalBlock(p("end_portal").noCollision().strength(-1.0F, 3600000.0F).noLootTable()));
    /**
     * Minecraft's frame cannot be broken; this one can, and has no eye or facing state.
     */
    public static final Block END_PORTAL_FRAME = register(new Block(p("end_portal_frame").strength(1.5F, 6.0F)));
    public static final Block END_ROD = register(new Block(p("end_rod").noOcclusion().strength(0.5F)));
    public static final Block END_STONE = register(new Block(p("end_stone").strength(1.5F, 6.0F)));
    public static final Block END_STONE_BRICKS = register(new Block(p("end_stone_bricks").strength(1.5F, 6.0F)));
    public static final Block FARMLAND = register(new FarmlandBlock(p("farmland").strength(0.6F)));
    public static final Block FERN = register(new Block(p("fern").noCollision().instabreak().replaceable()));
    public static final Block FIRE = register(new FireBlock(p("fire").noCollision().instabreak().replaceable().lightLevel(state -> 15)));
    public static final Block FIRE_CORAL = register(new Block(p("fire_coral").noCollision().instabreak()));
    public static final Block FIRE_CORAL_BLOCK = register(new Block(p("fire_coral_block").strength(1.5F, 6.0F)));
    public static final Block FIRE_CORAL_FAN = register(new Block(p("fire_coral_fan").noCollision().instabreak()));
    public static final Block FIRE_CORAL_WALL_FAN = register(new Block(p("fire_coral_wall_fan").noCollision().instabreak()));
    public static final Block FLETCHING_TABLE = register(new Block(p("fletching_table").strength(1.5F, 6.0F)));
    public static final Block FLOWERING_AZALEA = register(new Block(p("flowering_azalea").noCollision().instabreak()));
    public static final Block FLOWERING_AZALEA_LEAVES = register(new LeavesBlock(p("flowering_azalea_leaves").strength(0.2F).randomTicks().noOcclusion()));
    public static final Block FLOWER_POT = register(new FlowerPotBlock(p("flower_pot").instabreak().noOcclusion()));
    public static final Block FROGSPAWN = register(new Block(p("frogspawn").noCollision().instabreak()));
    public static final Block FURNACE = register(new FurnaceBlock(p("furnace").strength(3.5F)));
    public static final Block GILDED_BLACKSTONE = register(new Block(p("gilded_blackstone").strength(1.5F, 6.0F)));
    public static final Block GLASS = register(new TransparentBlock(p("glass").strength(0.3F).noOcclusion()));
    /**
     * Minecraft's glazed terracotta faces a direction; these have no FACING state.
     */
    public static final ColorSet GLAZED_TERRACOTTA = new ColorSet("glazed_terracotta", 1.4F);
    /**
     * Minecraft's glowstone gives light 15; none is set here.
     */
    public static final Block GLOWSTONE = register(new Block(p("glowstone").strength(1.5F, 6.0F)));
    public static final Block GOLD_BLOCK = register(new Block(p("gold_block").strength(1.5F, 6.0F)));
    public static final Block GOLD_ORE = register(new Block(p("gold_ore").strength(3.0F, 3.0F).requiresCorrectToolForDrops()));
    public static final Block GRANITE = register(new Block(p("granite").strength(1.5F, 6.0F)));
    /**
     * Minecraft's grass block has a SNOWY state and spreads; this plain block does neither.
     */
    public static final Block GRASS_BLOCK = register(new Block(p("grass_block").strength(1.5F, 6.0F)));
    /**
     * Minecraft's gravel falls when unsupported; this plain block stays put, as does SAND below.
     */
    public static final Block GRAVEL = register(new Block(p("gravel").strength(1.5F, 6.0F)));
    public static final Block GRINDSTONE = register(new GrindstoneBlock(p("grindstone").strength(2.0F, 6.0F)));
    public static final Block HANGING_ROOTS = register(new Block(p("hanging_roots").noCollision().instabreak().replaceable()));
    public static final Block HAY_BLOCK = register(new RotatedPillarBlock(p("hay_block").strength(2.0F)));
    public static final Block HOPPER = register(new HopperBlock(p("hopper").strength(3.0F, 4.8F)));
    public static final Block HORN_CORAL = register(new Block(p("horn_coral").noCollision().instabreak()));
    public static final Block HORN_CORAL_BLOCK = register(new Block(p("horn_coral_block").strength(1.5F, 6.0F)));
    public static final Block HORN_CORAL_FAN = register(new Block(p("horn_coral_fan").noCollision().instabreak()));
    public static final Block HORN_CORAL_WALL_FAN = register(new Block(p("horn_coral_wall_fan").noCollision().instabreak()));
    /**
     * Minecraft's ice has friction 0.98, as packed ice has, and blue ice 0.989; these ice blocks
     * keep the default friction.
     */
    public static final Block ICE = register(new Block(p("ice").strength(1.5F, 6.0F)));
    public static final Block IRON_BARS = register(new IronBarsBlock(p("iron_bars").strength(5.0F, 6.0F)));
    public static final Block IRON_BLOCK = register(new Block(p("iron_block").strength(1.5F, 6.0F)));
    public static final Block IRON_DOOR = register(new DoorBlock(BlockSetType.IRON, p("iron_door").strength(5.0F).noOcclusion()));
    public static final Block IRON_ORE = register(new Block(p("iron_ore").strength(3.0F, 3.0F).requiresCorrectToolForDrops()));
    public static final Block IRON_TRAPDOOR = register(new TrapDoorBlock(BlockSetType.IRON, p("iron_trapdoor").strength(5.0F).noOcclusion()));
    public static final Block KELP = register(new Block(p("kelp").noCollision().instabreak()));
    public static final Block KELP_PLANT = register(new Block(p("kelp_plant").noCollision().instabreak()));
    public static final Block LADDER = register(new LadderBlock(p("ladder").strength(0.4F).noOcclusion()));
    public static final Block LANTERN = register(new LanternBlock(p("lantern").noOcclusion().strength(3.5F)));
    public static final Block LAPIS_ORE = register(new Block(p("lapis_ore").strength(3.0F, 3.0F).requiresCorrectToolForDrops()));
    public static final Block LARGE_FERN = register(new DoublePlantBlock(p("large_fern").noCollision().instabreak().replaceable()));
    public static final Block LAVA = register(new LiquidBlock(net.minecraft.world.level.material.Fluids.LAVA, p("lava").noCollision().replaceable().strength(100.0F).noLootTable().lightLevel(state -> 15)));
    public static final Block LECTERN = register(new LecternBlock(p("lectern").strength(2.5F)));
    public static final Block LEVER = register(new LeverBlock(p("lever").noCollision().strength(0.5F)));
    public static final Block LIGHT_WEIGHTED_PRESSURE_PLATE = register(new WeightedPressurePlateBlock(15, BlockSetType.GOLD, p("light_weighted_pressure_plate").noCollision().strength(0.5F)));
    public static final Block LILAC = register(new DoublePlantBlock(p("lilac").noCollision().instabreak().replaceable()));
    public static final Block LILY_PAD = register(new Block(p("lily_pad").noCollision().instabreak()));
    public static final Block LODESTONE = register(new Block(p("lodestone").strength(1.5F, 6.0F)));
    public static final Block LOOM = register(new Block(p("loom").strength(1.5F, 6.0F)));
    /**
     * Minecraft's magma block gives light 3 and burns entities on it; this one does neither.
     */
    public static final Block MAGMA_BLOCK = register(new Block(p("magma_block").strength(1.5F, 6.0F)));
    public static final Block MELON = register(new Block(p("melon").strength(1.5F, 6.0F)));
    public static final Block MELON_STEM = register(new StemBlock(p("melon_stem").noCollision().randomTicks().instabreak()));
    public static final Block MOSSY_COBBLESTONE = register(new Block(p("mossy_cobblestone").strength(1.5F, 6.0F)));
    public static final Block MOSSY_COBBLESTONE_WALL = register(new WallBlock(p("mossy_cobblestone_wall").strength(2.0F, 6.0F)));
    public static final Block MOSSY_STONE_BRICKS = register(new Block(p("mossy_stone_bricks").strength(1.5F, 6.0F)));
    public static final Block MOSSY_STONE_BRICK_WALL = register(new WallBlock(p("mossy_stone_brick_wall").strength(2.0F, 6.0F)));
    public static final Block MOSS_BLOCK = register(new Block(p("moss_block").strength(1.5F, 6.0F)));
    public static final Block MOSS_CARPET = register(new CarpetBlock(p("moss_carpet").strength(0.1F)));
    public static final Block MOVING_PISTON = register(new net.minecraft.world.level.block.piston.MovingPistonBlock(p("moving_piston").strength(-1.0F).dynamicShape().noLootTable().noOcclusion()));
    public static final Block MUD = register(new Block(p("mud").strength(1.5F, 6.0F)));
    public static final Block MUDDY_MANGROVE_ROOTS = register(new Block(p("muddy_mangrove_roots").strength(1.5F, 6.0F)));
    public static final Block MYCELIUM = register(new Block(p("mycelium").strength(1.5F, 6.0F)));
    public static final Block NETHERITE_BLOCK = register(new Block(p("netherite_block").strength(1.5F, 6.0F)));
    public static final Block NETHERRACK = register(new Block(p("netherrack").strength(1.5F, 6.0F)));
    public static final Block NETHER_GOLD_ORE = register(new Block(p("nether_gold_ore").strength(3.0F, 3.0F).requiresCorrectToolForDrops()));
    public static final Block NETHER_PORTAL = register(new NetherPortalBlock(p("nether_portal").noCollision().strength(-1.0F).lightLevel(state -> 11).noLootTable()));
    public static final Block NETHER_QUARTZ_ORE = register(new Block(p("nether_quartz_ore").strength(3.0F, 3.0F).requiresCorrectToolForDrops()));
    public static final Block NETHER_WART = register(new NetherWartBlock(p("nether_wart").noCollision().instabreak()));
    public static final Block NOTE_BLOCK = register(new NoteBlock(p("note_block").strength(0.8F)));
    public static final Block OAK_FENCE = register(new FenceBlock(p("oak_fence").strength(2.0F, 3.0F)));
    public static final Block OAK_FENCE_GATE = register(new FenceGateBlock(p("oak_fence_gate").strength(2.0F, 3.0F)));
    public static final Block OAK_LEAVES = register(new LeavesBlock(p("oak_leaves").strength(0.2F).randomTicks().noOcclusion()));
    public static final Block OAK_LOG = register(new RotatedPillarBlock(p("oak_log").strength(2.0F)));
    public static final Block OAK_PLANKS = register(new Block(p("oak_planks").strength(1.5F, 6.0F)));
    public static final Block OAK_SAPLING = register(new SaplingBlock(p("oak_sapling").noCollision().randomTicks().instabreak()));
    public static final Block OAK_SIGN = register(new StandingSignBlock(p("oak_sign").noCollision().strength(1.0F)));
    public static final Block OAK_SLAB = register(new SlabBlock(p("oak_slab").strength(2.0F, 3.0F)));
    public static final Block OAK_WALL_SIGN = register(new WallSignBlock(p("oak_wall_sign").noCollision().strength(1.0F)));
    public static final Block OBSIDIAN = register(new Block(p("obsidian").strength(50.0F, 1200.0F).requiresCorrectToolForDrops()));
    public static final Block OPEN_EYEBLOSSOM = register(new Block(p("open_eyeblossom").noCollision().instabreak()));
    public static final Block PACKED_ICE = register(new Block(p("packed_ice").strength(1.5F, 6.0F)));
    public static final Block PALE_MOSS_BLOCK = register(new Block(p("pale_moss_block").strength(1.5F, 6.0F)));
    public static final Block PALE_MOSS_CARPET = register(new CarpetBlock(p("pale_moss_carpet").strength(0.1F)));
    public static final Block PALE_OAK_LOG = register(new RotatedPillarBlock(p("pale_oak_log").strength(2.0F)));
    public static final Block PEONY = register(new DoublePlantBlock(p("peony").noCollision().instabreak().replaceable()));
    public static final Block PISTON = register(new PistonBaseBlock(false, p("piston").strength(1.5F)));
    public static final Block PISTON_HEAD = register(new PistonHeadBlock(p("piston_head").strength(1.5F).noLootTable()));
    public static final Block PITCHER_CROP = register(new PitcherCropBlock(p("pitcher_crop").noCollision().randomTicks().instabreak()));
    public static final Block PITCHER_PLANT = register(new DoublePlantBlock(p("pitcher_plant").noCollision().instabreak().replaceable()));
    public static final Block PODZOL = register(new Block(p("podzol").strength(1.5F, 6.0F)));
    public static final Block POINTED_DRIPSTONE = register(new PointedDripstoneBlock(p("pointed_dripstone").strength(1.5F, 3.0F).noOcclusion()));
    public static final Block POLISHED_ANDESITE = register(new Block(p("polished_andesite").strength(1.5F, 6.0F)));
    public static final Block POLISHED_BASALT = register(new RotatedPillarBlock(p("polished_basalt").strength(2.0F)));
    public static final Block POLISHED_BLACKSTONE = register(new Block(p("polished_blackstone").strength(1.5F, 6.0F)));
    public static final Block POLISHED_BLACKSTONE_BRICKS = register(new Block(p("polished_blackstone_bricks").strength(1.5F, 6.0F)));
    public static final Block POLISHED_BLACKSTONE_BUTTON = register(new ButtonBlock(BlockSetType.STONE, p("polished_blackstone_button").noCollision().strength(0.5F)));
    public static final Block POLISHED_DEEPSLATE = register(new Block(p("polished_deepslate").strength(1.5F, 6.0F)));
    public static final Block POPPY = register(new Block(p("poppy").noCollision().instabreak()));
    public static final Block POTATOES = register(new CropBlock(p("potatoes").noCollision().randomTicks().instabreak()));
    public static final Block POTENT_SULFUR = register(new Block(p("potent_sulfur").strength(1.5F, 6.0F)));
    public static final Block POTTED_RED_MUSHROOM = register(new FlowerPotBlock(p("potted_red_mushroom").instabreak().noOcclusion()));
    public static final Block POWDER_SNOW = register(new Block(p("powder_snow").noOcclusion().strength(0.5F)));
    public static final Block POWERED_RAIL = register(new PoweredRailBlock(p("powered_rail").noCollision().strength(0.7F)));
    public static final Block PRISMARINE = register(new Block(p("prismarine").strength(1.5F, 6.0F)));
    public static final Block PRISMARINE_BRICKS = register(new Block(p("prismarine_bricks").strength(1.5F, 6.0F)));
    public static final Block PUMPKIN = register(new Block(p("pumpkin").strength(1.5F, 6.0F)));
    public static final Block PUMPKIN_STEM = register(new StemBlock(p("pumpkin_stem").noCollision().randomTicks().instabreak()));
    public static final Block PURPUR_BLOCK = register(new Block(p("purpur_block").strength(1.5F, 6.0F)));
    public static final Block PURPUR_PILLAR = register(new RotatedPillarBlock(p("purpur_pillar").strength(2.0F)));
    public static final Block PURPUR_SLAB = register(new SlabBlock(p("purpur_slab").strength(2.0F, 6.0F)));
    public static final Block QUARTZ_BLOCK = register(new Block(p("quartz_block").strength(1.5F, 6.0F)));
    public static final Block QUARTZ_PILLAR = register(new RotatedPillarBlock(p("quartz_pillar").strength(2.0F)));
    public static final Block RAIL = register(new RailBlock(p("rail").noCollision().strength(0.7F)));
    public static final Block REDSTONE_BLOCK = register(new PoweredBlock(p("redstone_block").strength(1.5F, 6.0F)));
    public static final Block REDSTONE_LAMP = register(new RedstoneLampBlock(p("redstone_lamp").strength(0.3F)));
    public static final Block REDSTONE_ORE = register(new RedStoneOreBlock(p("redstone_ore").strength(3.0F, 3.0F).requiresCorrectToolForDrops()));
    public static final Block REDSTONE_WIRE = register(new RedstoneWireBlock(p("redstone_wire").noCollision().instabreak()));
    public static final Block RED_SAND = register(new Block(p("red_sand").strength(1.5F, 6.0F)));
    public static final Block RED_SANDSTONE = register(new Block(p("red_sandstone").strength(1.5F, 6.0F)));
    /**
     * Unlike most plain blocks here, this one keeps Minecraft's strength 55.0 and resistance 1200.
     */
    public static final Block REINFORCED_DEEPSLATE = register(new Block(p("reinforced_deepslate").strength(55.0F, 1200.0F)));
    public static final Block REPEATER = register(new RepeaterBlock(p("repeater").instabreak()));
    public static final Block RESIN_BRICKS = register(new Block(p("resin_bricks").strength(1.5F, 6.0F)));
    public static final Block RESPAWN_ANCHOR = register(new RespawnAnchorBlock(p("respawn_anchor").strength(50.0F, 1200.0F)));
    public static final Block ROOTED_DIRT = register(new Block(p("rooted_dirt").strength(1.5F, 6.0F)));
    public static final Block ROSE_BUSH = register(new DoublePlantBlock(p("rose_bush").noCollision().instabreak().replaceable()));
    public static final Block SAND = register(new Block(p("sand").strength(1.5F, 6.0F)));
    public static final Block SANDSTONE = register(new Block(p("sandstone").strength(1.5F, 6.0F)));
    public static final Block SANDSTONE_SLAB = register(new SlabBlock(p("sandstone_slab").strength(2.0F, 6.0F)));
    public static final Block SCULK_CATALYST = register(new Block(p("sculk_catalyst").strength(1.5F, 6.0F)));
    public static final Block SCULK_SHRIEKER = register(new Block(p("sculk_shrieker").strength(1.5F, 6.0F)));
    public static final Block SEAGRASS = register(new SeagrassBlock(p("seagrass").noCollision().instabreak().replaceable()));
    /**
     * Minecraft's sea lantern gives light 15; none is set here, nor for SHROOMLIGHT.
     */
    public static final Block SEA_LANTERN = register(new Block(p("sea_lantern").strength(1.5F, 6.0F)));
    public static final Block SHORT_GRASS = register(new Block(p("short_grass").noCollision().instabreak().replaceable()));
    public static final Block SHROOMLIGHT = register(new Block(p("shroomlight").strength(1.5F, 6.0F)));
    public static final Block SMALL_DRIPLEAF = register(new Block(p("small_dripleaf").noCollision().instabreak()));
    public static final Block SMOKER = register(new SmokerBlock(p("smoker").strength(3.5F)));
    public static final Block SMOOTH_BASALT = register(new Block(p("smooth_basalt").strength(1.5F, 6.0F)));
    public static final Block SMOOTH_QUARTZ = register(new Block(p("smooth_quartz").strength(1.5F, 6.0F)));
    public static final Block SMOOTH_SANDSTONE = register(new Block(p("smooth_sandstone").strength(1.5F, 6.0F)));
    public static final Block SMOOTH_STONE = register(new Block(p("smooth_stone").strength(1.5F, 6.0F)));
    public static final Block SMOOTH_STONE_SLAB = register(new SlabBlock(p("smooth_stone_slab").strength(2.0F, 6.0F)));
    public static final Block SNOW = register(new Block(p("snow").noCollision().instabreak().replaceable()));
    public static final Block SNOW_BLOCK = register(new Block(p("snow_block").strength(1.5F, 6.0F)));
    public static final Block SOUL_LANTERN = register(new LanternBlock(p("soul_lantern").noOcclusion().strength(3.5F)));
    /**
     * Minecraft's soul sand slows entities with speed factor 0.4; this one does not.
     */
    public static final Block SOUL_SAND = register(new Block(p("soul_sand").strength(1.5F, 6.0F)));
    public static final Block SOUL_SOIL = register(new Block(p("soul_soil").strength(1.5F, 6.0F)));
    /**
     * Minecraft's soul torches give light 10, not 14, on the floor and on the wall alike.
     */
    public static final Block SOUL_TORCH = register(new Block(p("soul_torch").noCollision().instabreak().lightLevel(state -> 14)));
    public static final Block SOUL_WALL_TORCH = register(new Block(p("soul_wall_torch").noCollision().instabreak().lightLevel(state -> 14)));
    /**
     * Minecraft's spawner has strength 5.0.
     */
    public static final Block SPAWNER = register(new EntityHolderBlock(p("spawner").strength(1.5F, 6.0F), () -> BlockEntityTypes.MOB_SPAWNER));
    public static final Block SPRUCE_FENCE = register(new FenceBlock(p("spruce_fence").strength(2.0F, 3.0F)));
    public static final Block SPRUCE_LOG = register(new RotatedPillarBlock(p("spruce_log").strength(2.0F)));
    public static final Block SPRUCE_PLANKS = register(new Block(p("spruce_planks").strength(1.5F, 6.0F)));
    public static final Block SPRUCE_SLAB = register(new SlabBlock(p("spruce_slab").strength(2.0F, 3.0F)));
    public static final Block SPRUCE_WALL_SIGN = register(new WallSignBlock(p("spruce_wall_sign").noCollision().strength(1.0F)));
    public static final Block STICKY_PISTON = register(new PistonBaseBlock(true, p("sticky_piston").strength(1.5F)));
    /**
     * Minecraft's stone needs the correct tool for drops; this one does not ask for it.
     */
    public static final Block STONE = register(new Block(p("stone").strength(1.5F, 6.0F)));
    public static final Block SMITHING_TABLE = register(new SmithingTableBlock(p("smithing_table").strength(2.5F)));
    public static final Block INFESTED_STONE = register(new InfestedBlock(STONE, p("infested_stone").strength(0.75F, 0.75F)));
    public static final Block TRIPWIRE_HOOK = register(new TripWireHookBlock(p("tripwire_hook").noCollision()));
    public static final Block STONECUTTER = register(new Block(p("stonecutter").strength(1.5F, 6.0F)));
    public static final Block STONE_BRICKS = register(new Block(p("stone_bricks").strength(1.5F, 6.0F)));
    public static final Block STONE_BRICK_SLAB = register(new SlabBlock(p("stone_brick_slab").strength(2.0F, 6.0F)));
    public static final Block STONE_BRICK_WALL = register(new WallBlock(p("stone_brick_wall").strength(2.0F, 6.0F)));
    public static final Block STONE_BUTTON = register(new ButtonBlock(BlockSetType.STONE, p("stone_button").noCollision().strength(0.5F)));
    public static final Block STONE_PRESSURE_PLATE = register(new PressurePlateBlock(BlockSetType.STONE, p("stone_pressure_plate").noCollision().strength(1.5F, 6.0F)));
    public static final Block STONE_SLAB = register(new SlabBlock(p("stone_slab").strength(2.0F, 6.0F)));
    public static final Block STRAW_BED = register(new BedBlock(p("straw_bed").strength(0.2F).noOcclusion()));
    public static final Block STRIPPED_SPRUCE_LOG = register(new RotatedPillarBlock(p("stripped_spruce_log").strength(2.0F)));
    public static final Block SUGAR_CANE = register(new Block(p("sugar_cane").noOcclusion().strength(0.5F)));
    public static final Block SULFUR = register(new Block(p("sulfur").strength(1.5F, 6.0F)));
    public static final Block SUNFLOWER = register(new DoublePlantBlock(p("sunflower").noCollision().instabreak().replaceable()));
    public static final Block SUSPICIOUS_GRAVEL = register(new EntityHolderBlock(p("suspicious_gravel").strength(1.5F, 6.0F), () -> BlockEntityTypes.BRUSHABLE_BLOCK));
    public static final Block SUSPICIOUS_SAND = register(new EntityHolderBlock(p("suspicious_sand").strength(1.5F, 6.0F), () -> BlockEntityTypes.BRUSHABLE_BLOCK));
    public static final Block SWEET_BERRY_BUSH = register(new SweetBerryBushBlock(p("sweet_berry_bush").randomTicks().noCollision()));
    public static final Block TALL_GRASS = register(new DoublePlantBlock(p("tall_grass").noCollision().instabreak().replaceable()));
    public static final Block TALL_SEAGRASS = register(new DoublePlantBlock(p("tall_seagrass").noCollision().instabreak().replaceable()));
    public static final Block TARGET = register(new TargetBlock(p("target").strength(0.5F)));
    public static final Block TERRACOTTA = register(new Block(p("terracotta").strength(1.5F, 6.0F)));
    public static final Block TINTED_GLASS = register(new TransparentBlock(p("tinted_glass").strength(0.3F).noOcclusion()));
    public static final Block TNT = register(new TntBlock(p("tnt").instabreak()));
    public static final Block TORCH = register(new Block(p("torch").noCollision().instabreak().lightLevel(state -> 14)));
    /**
     * Minecraft's torchflower gives no light; this stub gives it 14.
     */
    public static final Block TORCHFLOWER = register(new Block(p("torchflower").noCollision().instabreak().lightLevel(state -> 14)));
    public static final Block TORCHFLOWER_CROP = register(new CropBlock(p("torchflower_crop").noCollision().randomTicks().instabreak()));
    public static final Block TRAPPED_CHEST = register(new TrappedChestBlock(() -> BlockEntityTypes.CHEST, SoundEvents.CHEST_OPEN, SoundEvents.CHEST_CLOSE, p("trapped_chest").strength(2.5F)));
    public static final Block TUBE_CORAL = register(new BaseCoralPlantTypeBlock(p("tube_coral").noCollision().instabreak()));
    public static final Block TUBE_CORAL_BLOCK = register(new Block(p("tube_coral_block").strength(1.5F, 6.0F)));
    public static final Block TUBE_CORAL_FAN = register(new BaseCoralPlantTypeBlock(p("tube_coral_fan").noCollision().instabreak()));
    public static final Block TUBE_CORAL_WALL_FAN = register(new BaseCoralPlantTypeBlock(p("tube_coral_wall_fan").noCollision().instabreak()));
    public static final Block TUFF = register(new Block(p("tuff").strength(1.5F, 6.0F)));
    public static final Block TURTLE_EGG = register(new Block(p("turtle_egg").noOcclusion().strength(0.5F)));
    public static final Block WALL_TORCH = register(new Block(p("wall_torch").noCollision().instabreak().lightLevel(state -> 14)));
    public static final Block WARPED_FUNGUS = register(new Block(p("warped_fungus").noCollision().instabreak()));
    public static final Block WARPED_NYLIUM = register(new Block(p("warped_nylium").strength(1.5F, 6.0F)));
    public static final Block WATER = register(new LiquidBlock(net.minecraft.world.level.material.Fluids.WATER, p("water").noCollision().replaceable().strength(100.0F).noLootTable()));
    public static final Block WATER_CAULDRON = register(new LayeredCauldronBlock(p("water_cauldron").strength(2.0F)));
    public static final Block WEEPING_VINES = register(new Block(p("weeping_vines").noCollision().instabreak()));
    public static final Block WEEPING_VINES_PLANT = register(new Block(p("weeping_vines_plant").noCollision().instabreak()));
    public static final Block WHEAT = register(new CropBlock(p("wheat").noCollision().randomTicks().instabreak()));
    public static final Block WITHER_ROSE = register(new Block(p("wither_rose").noCollision().instabreak()));
    public static final ColorSet WOOL = new ColorSet("wool", 0.8F);
    /**
     * Minecraft's cobbled deepslate stairs copy cobbled deepslate; these copy plain deepslate.
     */
    public static final Block COBBLED_DEEPSLATE_STAIRS = register(new StairBlock(DEEPSLATE.defaultBlockState(), p("cobbled_deepslate_stairs").strength(2.0F, 6.0F)));
    public static final Block BIRCH_PLANKS = register(new Block(p("birch_planks").strength(1.5F, 6.0F)));
    public static final Block BIRCH_SLAB = register(new SlabBlock(p("birch_slab").strength(2.0F, 3.0F)));
    public static final Block STRIPPED_OAK_LOG = register(new RotatedPillarBlock(p("stripped_oak_log").strength(2.0F)));
    public static final Block OAK_DOOR = register(new DoorBlock(BlockSetType.OAK, p("oak_door").strength(3.0F).noOcclusion()));
    public static final Block RED_BED = register(new BedBlock(p("red_bed").strength(0.2F).noOcclusion()));
    // The beds of every colour, the red one above among them.
    public static final ColorSet BED = new ColorSet(color -> color == DyeColor.RED ? RED_BED
            : register(new BedBlock(p(color.getName() + "_bed").strength(0.2F).noOcclusion())));
    public static final Block POLISHED_BLACKSTONE_SLAB = register(new SlabBlock(p("polished_blackstone_slab").strength(2.0F, 6.0F)));
    /**
     * Minecraft's honey block has speed factor 0.4 and jump factor 0.5; here both keep their
     * defaults.
     */
    public static final Block HONEY_BLOCK = register(new Block(p("honey_block").strength(0.0F)));
    public static final Block DARK_OAK_LOG = register(new RotatedPillarBlock(p("dark_oak_log").strength(2.0F)));
    /**
     * Minecraft's wooden stairs copy the planks' resistance of 3.0; these have 6.0.
     */
    public static final Block OAK_STAIRS = register(new StairBlock(OAK_PLANKS.defaultBlockState(), p("oak_stairs").strength(2.0F, 6.0F)));
    public static final Block SPRUCE_STAIRS = register(new StairBlock(SPRUCE_PLANKS.defaultBlockState(), p("spruce_stairs").strength(2.0F, 6.0F)));
    public static final Block STONE_STAIRS = register(new StairBlock(STONE.defaultBlockState(), p("stone_stairs").strength(2.0F, 6.0F)));
    public static final Block STRUCTURE_BLOCK = register(new Block(p("structure_block").strength(-1.0F, 3600000.0F)));
    public static final Block REDSTONE_TORCH = register(new RedstoneTorchBlock(p("redstone_torch").noCollision().instabreak().lightLevel(state -> state.getValue(RedstoneTorchBlock.LIT) ? 7 : 0)));

    private static BlockBehaviour.Properties p(String id) {
        // Only the id is set, so map colour, sound type and the other properties keep their
        // defaults unless a field sets them.
        return BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(id)));
    }

    private static Block register(Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, block.properties().id(), block);
    }

    /**
     * Minecraft's Blocks has one field per coloured block, such as WHITE_WOOL; a ColorSet holds
     * all sixteen in one map, looked up by colour.
     */
    public static class ColorSet {
        private final Map<DyeColor, Block> blocks = new EnumMap<>(DyeColor.class);

        ColorSet(java.util.function.Function<DyeColor, Block> maker) {
            for (DyeColor color : DyeColor.values()) blocks.put(color, maker.apply(color));
        }

        ColorSet(String suffix, float strength) {
            for (DyeColor color : DyeColor.values()) {
                String id = color.name().toLowerCase(java.util.Locale.ROOT) + "_" + suffix;
                blocks.put(color, register(new Block(p(id).strength(strength))));
            }
        }

        public Block pick(DyeColor color) {
            return blocks.get(color);
        }

        public List<Block> asList() {
            return List.copyOf(blocks.values());
        }

        public Block white() {
            return pick(DyeColor.WHITE);
        }

        public Block orange() {
            return pick(DyeColor.ORANGE);
        }

        public Block magenta() {
            return pick(DyeColor.MAGENTA);
        }

        public Block lightBlue() {
            return pick(DyeColor.LIGHT_BLUE);
        }

        public Block yellow() {
            return pick(DyeColor.YELLOW);
        }

        public Block lime() {
            return pick(DyeColor.LIME);
        }

        public Block pink() {
            return pick(DyeColor.PINK);
        }

        public Block gray() {
            return pick(DyeColor.GRAY);
        }

        public Block lightGray() {
            return pick(DyeColor.LIGHT_GRAY);
        }

        public Block cyan() {
            return pick(DyeColor.CYAN);
        }

        public Block purple() {
            return pick(DyeColor.PURPLE);
        }

        public Block blue() {
            return pick(DyeColor.BLUE);
        }

        public Block brown() {
            return pick(DyeColor.BROWN);
        }

        public Block green() {
            return pick(DyeColor.GREEN);
        }

        public Block red() {
            return pick(DyeColor.RED);
        }

        public Block black() {
            return pick(DyeColor.BLACK);
        }
    }

    /**
     * Minecraft has one field per copper block, such as EXPOSED_CUT_COPPER; a CopperSet holds the
     * unwaxed and the waxed four stages together.
     */
    public static class CopperSet {
        private final Weathering weathering;
        private final Weathering waxed;

        CopperSet(String id) {
            this(id, false);
        }

        CopperSet(String id, boolean slabs) {
            this.weathering = new Weathering(id, "", slabs);
            this.waxed = new Weathering(id, "waxed_", slabs);
        }

        public Weathering weathering() {
            return weathering;
        }

        public Weathering waxed() {
            return waxed;
        }

        public List<Block> asList() {
            List<Block> all = new ArrayList<>(weathering.asList());
            all.addAll(waxed.asList());
            return all;
        }
    }

    public static class Weathering {
        private final Block unaffected;
        private final Block exposed;
        private final Block weathered;
        private final Block oxidized;

        Weathering(String id, String prefix) {
            this(id, prefix, false);
        }

        Weathering(String id, String prefix, boolean slabs) {
            this.unaffected = register(stage(prefix + id, prefix, WeatheringCopper.WeatherState.UNAFFECTED, slabs));
            this.exposed = register(stage(prefix + "exposed_" + id, prefix, WeatheringCopper.WeatherState.EXPOSED, slabs));
            this.weathered = register(stage(prefix + "weathered_" + id, prefix, WeatheringCopper.WeatherState.WEATHERED, slabs));
            this.oxidized = register(stage(prefix + "oxidized_" + id, prefix, WeatheringCopper.WeatherState.OXIDIZED, slabs));
        }

        /** A copper slab ages unless it is waxed; other copper stages are plain blocks. */
        private static Block stage(String id, String prefix, WeatheringCopper.WeatherState age, boolean slab) {
            BlockBehaviour.Properties properties = p(id).strength(3.0F, 6.0F);
            // Minecraft's unwaxed full copper blocks age over time; these plain blocks never
            // change stage.
            if (!slab) return new Block(properties);
            if (!prefix.isEmpty()) return new SlabBlock(properties);
            return new WeatheringCopperSlabBlock(age, age == WeatheringCopper.WeatherState.OXIDIZED ? properties : properties.randomTicks());
        }

        public Block unaffected() {
            return unaffected;
        }

        public Block exposed() {
            return exposed;
        }

        public Block weathered() {
            return weathered;
        }

        public Block oxidized() {
            return oxidized;
        }

        public List<Block> asList() {
            return List.of(unaffected, exposed, weathered, oxidized);
        }
    }

    /**
     * Minecraft gives the beacon, conduit, spawner, decorated pot and suspicious blocks each their
     * own class; here one class makes whichever block entity its supplier names and has no other
     * behaviour.
     */
    private static class EntityHolderBlock extends BaseEntityBlock {
        private final java.util.function.Supplier<BlockEntityType<?>> type;

        EntityHolderBlock(BlockBehaviour.Properties properties, java.util.function.Supplier<BlockEntityType<?>> type) {
            super(properties);
            this.type = type;
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return type.get().create(pos, state);
        }

        /** On the server, a spawner's spawner ticks; a beacon ticks its beam and levels. */
        @Override
        public <T extends BlockEntity> net.minecraft.world.level.block.entity.BlockEntityTicker<T> getTicker(net.minecraft.world.level.Level level, BlockState state,
                BlockEntityType<T> blockEntityType) {
            // Minecraft's beacon ticks on the client as well; here it ticks only on the server.
            if (!level.isClientSide() && type.get() == BlockEntityTypes.BEACON) return (tickLevel, pos, tickState, entity) -> {
                if (entity instanceof net.minecraft.world.level.block.entity.BeaconBlockEntity beacon)
                    net.minecraft.world.level.block.entity.BeaconBlockEntity.tick(tickLevel, pos, tickState, beacon);
            };
            // Minecraft's spawner also ticks on the client and its conduit ticks too; here every
            // type but the two above gets no ticker.
            return level.isClientSide() || type.get() != BlockEntityTypes.MOB_SPAWNER ? null : (tickLevel, pos, tickState, entity) -> {
                if (entity instanceof net.minecraft.world.level.block.entity.SpawnerBlockEntity spawner)
                    spawner.getSpawner().serverTick((net.minecraft.server.level.ServerLevel) tickLevel, pos);
            };
        }
    }

    /**
     * Minecraft's cave vines head also has an AGE state and its plant part its own class; here
     * both share this class, with BERRIES only.
     */
    private static class CaveVinesBlock extends Block implements CaveVines {
        CaveVinesBlock(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BERRIES);
        }
    }

    // Vanilla blocks the mod's code names: the weather station's rod, the echo investigation's sensor and the shulker box.
    public static final Block LIGHTNING_ROD = register(new LightningRodBlock(p("lightning_rod").strength(3.0F, 6.0F).noOcclusion()));
    public static final Block SCULK_SENSOR = register(new SculkSensorBlock(p("sculk_sensor").strength(1.5F)));
    public static final Block SHULKER_BOX = register(new ShulkerBoxBlock(p("shulker_box").strength(2.0F).noOcclusion()));
    // Other vanilla blocks the mod's code names (saplings it plants, glass and stairs it orders, cage and journal items).
    public static final Block ACACIA_SAPLING = register(new SaplingBlock(p("acacia_sapling").noCollision().randomTicks().instabreak()));
    public static final Block BIRCH_SAPLING = register(new SaplingBlock(p("birch_sapling").noCollision().randomTicks().instabreak()));
    public static final Block CHERRY_SAPLING = register(new SaplingBlock(p("cherry_sapling").noCollision().randomTicks().instabreak()));
    public static final Block DARK_OAK_SAPLING = register(new SaplingBlock(p("dark_oak_sapling").noCollision().randomTicks().instabreak()));
    public static final Block JUNGLE_SAPLING = register(new SaplingBlock(p("jungle_sapling").noCollision().randomTicks().instabreak()));
    public static final Block MANGROVE_PROPAGULE = register(new SaplingBlock(p("mangrove_propagule").noCollision().randomTicks().instabreak()));
    public static final Block PALE_OAK_SAPLING = register(new SaplingBlock(p("pale_oak_sapling").noCollision().randomTicks().instabreak()));
    public static final Block SPRUCE_SAPLING = register(new SaplingBlock(p("spruce_sapling").noCollision().randomTicks().instabreak()));
    public static final Block BLUE_STAINED_GLASS = register(new StainedGlassBlock(DyeColor.BLUE, p("blue_stained_glass").strength(0.3F).noOcclusion()));
    public static final Block GREEN_STAINED_GLASS = register(new StainedGlassBlock(DyeColor.GREEN, p("green_stained_glass").strength(0.3F).noOcclusion()));
    public static final Block WHITE_STAINED_GLASS = register(new StainedGlassBlock(DyeColor.WHITE, p("white_stained_glass").strength(0.3F).noOcclusion()));
    public static final Block HONEYCOMB_BLOCK = register(new Block(p("honeycomb_block").strength(0.6F)));
    public static final Block PURPUR_STAIRS = register(new StairBlock(PURPUR_BLOCK.defaultBlockState(), p("purpur_stairs").strength(1.5F, 6.0F)));
    public static final Block RESIN_BRICK_STAIRS = register(new StairBlock(RESIN_BRICKS.defaultBlockState(), p("resin_brick_stairs").strength(1.5F, 6.0F)));
    public static final Block TRIAL_SPAWNER = register(new Block(p("trial_spawner").strength(50.0F).noOcclusion()));
    public static final Block VAULT = register(new Block(p("vault").strength(50.0F).noOcclusion()));
    public static final Block WITHER_SKELETON_SKULL = register(new SkullBlock(SkullBlock.Types.WITHER_SKELETON, p("wither_skeleton_skull").strength(1.0F)));
}
