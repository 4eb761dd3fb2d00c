// Stand-in for Minecraft's net.minecraft.world.item.Items: the vanilla items, stand-in items registered under their ids.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.Consumables;
import net.minecraft.world.item.consume_effects.ApplyStatusEffectsConsumeEffect;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class Items {
    public static final Item AIR = registerBlock(Blocks.AIR, "air");
    /**
     * Spawn eggs here are plain items that spawn no mob on use, unlike the game's spawn eggs.
     */
    public static final Item ALLAY_SPAWN_EGG = register("allay_spawn_egg");
    public static final Item ALLIUM = register("allium");
    public static final Item AMETHYST_BLOCK = registerBlock(Blocks.AMETHYST_BLOCK, "amethyst_block");
    public static final Item AMETHYST_SHARD = register("amethyst_shard");
    public static final Item ANVIL = registerBlock(Blocks.ANVIL, "anvil");
    public static final Item APPLE = food("apple", 64, 4, 2.4F, false);
    public static final Item ARMADILLO_SCUTE = register("armadillo_scute");
    public static final Item ARROW = register("arrow");
    public static final Item AZALEA_LEAVES = register("azalea_leaves");
    public static final Item BAKED_POTATO = food("baked_potato", 64, 5, 6.0F, false);
    public static final Item BAMBOO = registerBlock(Blocks.BAMBOO, "bamboo");
    /**
     * Banners here, like the carpets and wool below, are plain items that place no block, where
     * the game's are block items.
     */
    public static final ColoredItems BANNER = new ColoredItems(c -> register(c.getName() + "_banner", 16));
    public static final Item BARREL = registerBlock(Blocks.BARREL, "barrel");
    public static final Item BARRIER = registerBlock(Blocks.BARRIER, "barrier");
    public static final Item BASALT = registerBlock(Blocks.BASALT, "basalt");
    public static final Item BEACON = registerBlock(Blocks.BEACON, "beacon");
    public static final ColoredItems BED = new ColoredItems(c -> register(c.getName() + "_bed", properties -> new BedItem(Blocks.BED.pick(c), properties),
            new Item.Properties().stacksTo(1).useBlockDescriptionPrefix()));
    public static final Item BEEF = food("beef", 64, 3, 1.8F, false);
    public static final Item BEETROOT = food("beetroot", 64, 1, 1.2F, false);
    public static final Item BEETROOT_SEEDS = register("beetroot_seeds");
    public static final Item BELL = registerBlock(Blocks.BELL, "bell");
    public static final Item BLACKSTONE = registerBlock(Blocks.BLACKSTONE, "blackstone");
    public static final Item BLAZE_POWDER = register("blaze_powder");
    public static final Item BLAZE_ROD = register("blaze_rod");
    public static final Item BLUE_ORCHID = register("blue_orchid");
    public static final Item BONE = register("bone");
    public static final Item BONE_BLOCK = registerBlock(Blocks.BONE_BLOCK, "bone_block");
    public static final Item BONE_MEAL = register("bone_meal");
    public static final Item BOOK = register("book");
    public static final Item BOOKSHELF = registerBlock(Blocks.BOOKSHELF, "bookshelf");
    public static final Item BOW = register("bow", BowItem::new, new Item.Properties().durability(384));
    public static final Item BOWL = register("bowl");
    // After BOWL, which the soup and the stews leave once eaten.
    public static final Item BEETROOT_SOUP = stew("beetroot_soup", 6, 7.2F, false);
    public static final Item BREAD = food("bread", 64, 5, 6.0F, false);
    public static final Item BREEZE_ROD = register("breeze_rod");
    public static final Item BREWING_STAND = registerBlock(Blocks.BREWING_STAND, "brewing_stand");
    public static final Item BRICK = register("brick");
    public static final Item BRICKS = registerBlock(Blocks.BRICKS, "bricks");
    public static final Item BRICK_STAIRS = register("brick_stairs");
    public static final Item BROWN_MUSHROOM = register("brown_mushroom");
    public static final Item BRUSH = register("brush", BrushItem::new, new Item.Properties().durability(64));
    public static final Item BUCKET = register("bucket", properties -> new BucketItem(net.minecraft.world.level.material.Fluids.EMPTY, properties), new Item.Properties().stacksTo(16));
    /**
     * A plain item here, with no bundle contents component and no storing of stacks, unlike the
     * game's bundle.
     */
    public static final Item BUNDLE = register("bundle", 1);
    public static final Item CACTUS = registerBlock(Blocks.CACTUS, "cactus");
    /**
     * The game's cake is a block item that places the cake block, but here it is a plain item that
     * places nothing.
     */
    public static final Item CAKE = register("cake", 1);
    public static final Item CALCITE = registerBlock(Blocks.CALCITE, "calcite");
    public static final Item CALIBRATED_SCULK_SENSOR = registerBlock(Blocks.CALIBRATED_SCULK_SENSOR, "calibrated_sculk_sensor");
    public static final Item CAMPFIRE = registerBlock(Blocks.CAMPFIRE, "campfire");
    public static final ColoredItems CARPET = new ColoredItems(c -> register(c.getName() + "_carpet"));
    public static final Item CARROT = food("carrot", 64, 3, 3.6F, false);
    public static final Item CARTOGRAPHY_TABLE = registerBlock(Blocks.CARTOGRAPHY_TABLE, "cartography_table");
    public static final Item CARVED_PUMPKIN = register("carved_pumpkin");
    public static final Item CAULDRON = registerBlock(Blocks.CAULDRON, "cauldron");
    public static final Item CHAINMAIL_BOOTS = armor("chainmail_boots", ArmorType.BOOTS, 15);
    public static final Item CHAINMAIL_CHESTPLATE = armor("chainmail_chestplate", ArmorType.CHESTPLATE, 15);
    public static final Item CHAINMAIL_HELMET = armor("chainmail_helmet", ArmorType.HELMET, 15);
    public static final Item CHAINMAIL_LEGGINGS = armor("chainmail_leggings", ArmorType.LEGGINGS, 15);
    public static final Item CHARCOAL = register("charcoal");
    public static final Item CHEST = registerBlock(Blocks.CHEST, "chest");
    public static final Item CHEST_MINECART = minecart("chest_minecart", EntityTypes.CHEST_MINECART);
    public static final Item CHICKEN = food("chicken", 64, 2, 1.2F, false);
    public static final Item CHISELED_BOOKSHELF = registerBlock(Blocks.CHISELED_BOOKSHELF, "chiseled_bookshelf");
    public static final Item CHISELED_SANDSTONE = registerBlock(Blocks.CHISELED_SANDSTONE, "chiseled_sandstone");
    public static final Item CHORUS_FLOWER = registerBlock(Blocks.CHORUS_FLOWER, "chorus_flower");
    /**
     * Eating it here does not teleport the eater as the game's chorus fruit does, since food()
     * attaches no consume effect.
     */
    public static final Item CHORUS_FRUIT = food("chorus_fruit", 64, 4, 2.4F, true);
    public static final Item CLAY = registerBlock(Blocks.CLAY, "clay");
    public static final Item CLAY_BALL = register("clay_ball");
    public static final Item CLOCK = register("clock");
    public static final Item COAL = register("coal");
    public static final Item COBBLED_DEEPSLATE = register("cobbled_deepslate");
    public static final Item COBBLESTONE = registerBlock(Blocks.COBBLESTONE, "cobblestone");
    public static final Item COBWEB = registerBlock(Blocks.COBWEB, "cobweb");
    public static final Item COD = food("cod", 64, 2, 0.4F, false);
    public static final Item COD_BUCKET = fishBucket("cod_bucket", EntityTypes.COD);
    public static final Item COMPARATOR = registerBlock(Blocks.COMPARATOR, "comparator");
    public static final Item COMPASS = register("compass", CompassItem::new, new Item.Properties());
    public static final Item CONDUIT = registerBlock(Blocks.CONDUIT, "conduit");
    public static final Item COOKED_BEEF = food("cooked_beef", 64, 8, 12.8F, false);
    public static final Item COOKED_CHICKEN = food("cooked_chicken", 64, 6, 7.2F, false);
    public static final Item COOKED_COD = food("cooked_cod", 64, 5, 6.0F, false);
    public static final Item COOKED_MUTTON = food("cooked_mutton", 64, 6, 9.6F, false);
    public static final Item COOKED_PORKCHOP = food("cooked_porkchop", 64, 8, 12.8F, false);
    public static final Item COOKED_RABBIT = food("cooked_rabbit", 64, 5, 6.0F, false);
    public static final Item COOKED_SALMON = food("cooked_salmon", 64, 6, 9.6F, false);
    public static final Item COOKIE = food("cookie", 64, 2, 0.4F, false);
    public static final Item COPPER_AXE = axe("copper_axe", 190);
    /**
     * All four stages are plain items here, not block items of the copper blocks as in the game,
     * so none of them places a block.
     */
    public static final WeatheringItems COPPER_BLOCK = new WeatheringItems(register("copper_block"), register("exposed_copper"), register("weathered_copper"), register("oxidized_copper"));
    public static final Item COPPER_BOOTS = armor("copper_boots", ArmorType.BOOTS, 11);
    public static final Item COPPER_CHESTPLATE = armor("copper_chestplate", ArmorType.CHESTPLATE, 11);
    public static final Item COPPER_HELMET = armor("copper_helmet", ArmorType.HELMET, 11);
    public static final Item COPPER_HOE = tool("copper_hoe", 190);
    public static final Item COPPER_INGOT = register("copper_ingot");
    public static final Item COPPER_LEGGINGS = armor("copper_leggings", ArmorType.LEGGINGS, 11);
    public static final Item COPPER_NUGGET = register("copper_nugget");
    public static final Item COPPER_PICKAXE = tool("copper_pickaxe", 190);
    public static final Item COPPER_SHOVEL = tool("copper_shovel", 190);
    public static final Item COPPER_SPEAR = tool("copper_spear", 190);
    public static final Item COPPER_SWORD = tool("copper_sword", 190);
    public static final Item CORNFLOWER = register("cornflower");
    public static final Item CRAFTER = registerBlock(Blocks.CRAFTER, "crafter");
    public static final Item CRAFTING_TABLE = registerBlock(Blocks.CRAFTING_TABLE, "crafting_table");
    public static final Item CREAKING_HEART = registerBlock(Blocks.CREAKING_HEART, "creaking_heart");
    public static final Item CRIMSON_FUNGUS = registerBlock(Blocks.CRIMSON_FUNGUS, "crimson_fungus");
    public static final Item CROSSBOW = register("crossbow", CrossbowItem::new, new Item.Properties().durability(465));
    public static final Item DANDELION = register("dandelion");
    public static final Item DARK_OAK_PLANKS = registerBlock(Blocks.DARK_OAK_PLANKS, "dark_oak_planks");
    public static final Item DAYLIGHT_DETECTOR = registerBlock(Blocks.DAYLIGHT_DETECTOR, "daylight_detector");
    public static final Item DECORATED_POT = registerBlock(Blocks.DECORATED_POT, "decorated_pot");
    public static final Item DEEPSLATE = registerBlock(Blocks.DEEPSLATE, "deepslate");
    public static final Item DEEPSLATE_BRICKS = registerBlock(Blocks.DEEPSLATE_BRICKS, "deepslate_bricks");
    public static final Item DIAMOND = register("diamond");
    public static final Item DIAMOND_AXE = axe("diamond_axe", 1561);
    public static final Item DIAMOND_BOOTS = armor("diamond_boots", ArmorType.BOOTS, 33);
    public static final Item DIAMOND_CHESTPLATE = armor("diamond_chestplate", ArmorType.CHESTPLATE, 33);
    public static final Item DIAMOND_HELMET = armor("diamond_helmet", ArmorType.HELMET, 33);
    public static final Item DIAMOND_HOE = tool("diamond_hoe", 1561);
    public static final Item DIAMOND_LEGGINGS = armor("diamond_leggings", ArmorType.LEGGINGS, 33);
    public static final Item DIAMOND_PICKAXE = tool("diamond_pickaxe", 1561);
    public static final Item DIAMOND_SHOVEL = tool("diamond_shovel", 1561);
    public static final Item DIAMOND_SPEAR = tool("diamond_spear", 1561);
    public static final Item DIAMOND_SWORD = tool("diamond_sword", 1561);
    public static final Item DIORITE = registerBlock(Blocks.DIORITE, "diorite");
    public static final Item DIRT = registerBlock(Blocks.DIRT, "dirt");
    public static final Item DISPENSER = registerBlock(Blocks.DISPENSER, "dispenser");
    public static final Item DRAGON_BREATH = register("dragon_breath");
    public static final Item DRAGON_EGG = registerBlock(Blocks.DRAGON_EGG, "dragon_egg");
    public static final Item DRAGON_HEAD = register("dragon_head");
    public static final Item DRIED_KELP = food("dried_kelp", 64, 1, 0.6F, false);
    public static final Item DRIPSTONE_BLOCK = registerBlock(Blocks.DRIPSTONE_BLOCK, "dripstone_block");
    // A dye is a DyeItem of its colour, which its dye component names.
    public static final ColoredItems DYE = new ColoredItems(c -> register(c.getName() + "_dye", p -> new DyeItem(c, p), new Item.Properties().component(net.minecraft.core.component.DataComponents.DYE, c)));
    public static final Item ECHO_SHARD = register("echo_shard");
    /**
     * Egg, ender pearl and snowball are plain items in this stub and throw nothing on use, unlike
     * the game's.
     */
    public static final Item EGG = register("egg", 16);
    /**
     * This elytra has no glider component and no repair material, where the game's elytra lets its
     * wearer glide and is repaired with phantom membrane.
     */
    public static final Item ELYTRA = register("elytra", new Item.Properties().durability(432)
            .component(net.minecraft.core.component.DataComponents.EQUIPPABLE, new net.minecraft.world.item.equipment.Equippable(net.minecraft.world.entity.EquipmentSlot.CHEST)));
    public static final Item EMERALD = register("emerald");
    public static final Item EMERALD_BLOCK = registerBlock(Blocks.EMERALD_BLOCK, "emerald_block");
    public static final Item ENCHANTED_BOOK = register("enchanted_book", 1);
    /**
     * Neither golden apple gives the game's absorption, regeneration or other effects here, as
     * food() attaches no consume effects.
     */
    public static final Item ENCHANTED_GOLDEN_APPLE = food("enchanted_golden_apple", 64, 4, 9.6F, true);
    public static final Item ENCHANTING_TABLE = registerBlock(Blocks.ENCHANTING_TABLE, "enchanting_table");
    public static final Item ENDER_CHEST = registerBlock(Blocks.ENDER_CHEST, "ender_chest");
    public static final Item ENDER_EYE = register("ender_eye");
    public static final Item ENDER_PEARL = register("ender_pearl", 16);
    public static final Item END_CRYSTAL = register("end_crystal");
    public static final Item END_ROD = registerBlock(Blocks.END_ROD, "end_rod");
    public static final Item END_STONE_BRICKS = registerBlock(Blocks.END_STONE_BRICKS, "end_stone_bricks");
    public static final Item FEATHER = register("feather");
    public static final Item FERMENTED_SPIDER_EYE = register("fermented_spider_eye");
    public static final Item FERN = registerBlock(Blocks.FERN, "fern");
    public static final Item FILLED_MAP = register("filled_map", MapItem::new, new Item.Properties().stacksTo(1));
    public static final Item FIREWORK_ROCKET = register("firework_rocket", FireworkRocketItem::new,
            new Item.Properties().component(net.minecraft.core.component.DataComponents.FIREWORKS, new net.minecraft.world.item.component.Fireworks(1, List.of())));
    public static final Item FIREWORK_STAR = register("firework_star");
    public static final Item FIRE_CHARGE = register("fire_charge");
    public static final Item FISHING_ROD = register("fishing_rod", FishingRodItem::new, new Item.Properties().durability(64));
    public static final Item FLINT = register("flint");
    public static final Item FLINT_AND_STEEL = tool("flint_and_steel", 64);
    public static final Item FLOWERING_AZALEA = registerBlock(Blocks.FLOWERING_AZALEA, "flowering_azalea");
    public static final Item FLOWER_POT = registerBlock(Blocks.FLOWER_POT, "flower_pot");
    public static final Item FURNACE = registerBlock(Blocks.FURNACE, "furnace");
    public static final Item FURNACE_MINECART = minecart("furnace_minecart", EntityTypes.FURNACE_MINECART);
    public static final Item GHAST_TEAR = register("ghast_tear");
    public static final Item GLASS = registerBlock(Blocks.GLASS, "glass");
    public static final Item GLASS_BOTTLE = register("glass_bottle");
    public static final Item GLASS_PANE = register("glass_pane");
    public static final Item GLISTERING_MELON_SLICE = register("glistering_melon_slice");
    public static final Item GLOWSTONE = registerBlock(Blocks.GLOWSTONE, "glowstone");
    public static final Item GLOWSTONE_DUST = register("glowstone_dust");
    public static final Item GLOW_BERRIES = food("glow_berries", 64, 2, 0.4F, false);
    public static final Item GLOW_INK_SAC = register("glow_ink_sac");
    public static final Item GOAT_HORN = register("goat_horn", InstrumentItem::new, new Item.Properties().stacksTo(1));
    public static final Item GOLDEN_APPLE = food("golden_apple", 64, 4, 9.6F, true);
    public static final Item GOLDEN_AXE = axe("golden_axe", 32);
    public static final Item GOLDEN_BOOTS = armor("golden_boots", ArmorType.BOOTS, 7);
    public static final Item GOLDEN_CARROT = food("golden_carrot", 64, 6, 14.4F, false);
    public static final Item GOLDEN_CHESTPLATE = armor("golden_chestplate", ArmorType.CHESTPLATE, 7);
    public static final Item GOLDEN_HELMET = armor("golden_helmet", ArmorType.HELMET, 7);
    public static final Item GOLDEN_HOE = tool("golden_hoe", 32);
    public static final Item GOLDEN_LEGGINGS = armor("golden_leggings", ArmorType.LEGGINGS, 7);
    public static final Item GOLDEN_PICKAXE = tool("golden_pickaxe", 32);
    public static final Item GOLDEN_SHOVEL = tool("golden_shovel", 32);
    public static final Item GOLDEN_SPEAR = tool("golden_spear", 32);
    public static final Item GOLDEN_SWORD = tool("golden_sword", 32);
    public static final Item GOLD_INGOT = register("gold_ingot");
    public static final Item GOLD_NUGGET = register("gold_nugget");
    public static final Item GRASS_BLOCK = registerBlock(Blocks.GRASS_BLOCK, "grass_block");
    public static final Item GRINDSTONE = registerBlock(Blocks.GRINDSTONE, "grindstone");
    public static final Item GUNPOWDER = register("gunpowder");
    public static final Item HAY_BLOCK = registerBlock(Blocks.HAY_BLOCK, "hay_block");
    public static final Item HEART_OF_THE_SEA = register("heart_of_the_sea");
    public static final Item HONEYCOMB = register("honeycomb", HoneycombItem::new, new Item.Properties());
    /**
     * The default drink here does not cure poison, as drinking the game's honey bottle does.
     */
    public static final Item HONEY_BOTTLE = register("honey_bottle", new Item.Properties().stacksTo(16).food(new FoodProperties(6, 1.2F, false), Consumables.DEFAULT_DRINK).usingConvertsTo(GLASS_BOTTLE));
    public static final Item HOPPER = registerBlock(Blocks.HOPPER, "hopper");
    public static final Item ICE = registerBlock(Blocks.ICE, "ice");
    public static final Item INK_SAC = register("ink_sac");
    public static final Item IRON_AXE = axe("iron_axe", 250);
    public static final Item IRON_BLOCK = registerBlock(Blocks.IRON_BLOCK, "iron_block");
    public static final Item IRON_BOOTS = armor("iron_boots", ArmorType.BOOTS, 15);
    public static final Item IRON_CHAIN = register("iron_chain");
    public static final Item IRON_CHESTPLATE = armor("iron_chestplate", ArmorType.CHESTPLATE, 15);
    public static final Item IRON_DOOR = registerBlock(Blocks.IRON_DOOR, "iron_door");
    public static final Item IRON_HELMET = armor("iron_helmet", ArmorType.HELMET, 15);
    public static final Item IRON_HOE = tool("iron_hoe", 250);
    public static final Item IRON_INGOT = register("iron_ingot");
    public static final Item IRON_LEGGINGS = armor("iron_leggings", ArmorType.LEGGINGS, 15);
    public static final Item IRON_NUGGET = register("iron_nugget");
    public static final Item IRON_ORE = registerBlock(Blocks.IRON_ORE, "iron_ore");
    public static final Item IRON_PICKAXE = tool("iron_pickaxe", 250);
    public static final Item IRON_SHOVEL = tool("iron_shovel", 250);
    public static final Item IRON_SPEAR = tool("iron_spear", 250);
    public static final Item IRON_SWORD = tool("iron_sword", 250);
    public static final Item IRON_TRAPDOOR = registerBlock(Blocks.IRON_TRAPDOOR, "iron_trapdoor");
    public static final Item ITEM_FRAME = register("item_frame", properties -> new HangingEntityItem(EntityTypes.ITEM_FRAME, properties), new Item.Properties());
    public static final Item JACK_O_LANTERN = register("jack_o_lantern");
    public static final Item JUKEBOX = register("jukebox");
    public static final Item KELP = registerBlock(Blocks.KELP, "kelp");
    public static final Item KNOWLEDGE_BOOK = register("knowledge_book", 1);
    public static final Item LADDER = registerBlock(Blocks.LADDER, "ladder");
    public static final Item LANTERN = registerBlock(Blocks.LANTERN, "lantern");
    public static final Item LAPIS_LAZULI = register("lapis_lazuli");
    public static final Item LAVA_BUCKET = register("lava_bucket", properties -> new BucketItem(net.minecraft.world.level.material.Fluids.LAVA, properties), new Item.Properties().stacksTo(1));
    public static final Item LEAD = register("lead");
    public static final Item LEATHER = register("leather");
    public static final Item LEATHER_BOOTS = armor("leather_boots", ArmorType.BOOTS, 5);
    public static final Item LEATHER_CHESTPLATE = armor("leather_chestplate", ArmorType.CHESTPLATE, 5);
    public static final Item LEATHER_HELMET = armor("leather_helmet", ArmorType.HELMET, 5);
    public static final Item LEATHER_LEGGINGS = armor("leather_leggings", ArmorType.LEGGINGS, 5);
    public static final Item LECTERN = registerBlock(Blocks.LECTERN, "lectern");
    public static final Item LEVER = registerBlock(Blocks.LEVER, "lever");
    public static final Item LILY_OF_THE_VALLEY = register("lily_of_the_valley");
    public static final Item LILY_PAD = registerBlock(Blocks.LILY_PAD, "lily_pad");
    /**
     * A plain item here, with no potion contents and no throw, unlike the game's lingering potion.
     */
    public static final Item LINGERING_POTION = register("lingering_potion", 1);
    public static final Item LODESTONE = registerBlock(Blocks.LODESTONE, "lodestone");
    public static final Item LOOM = registerBlock(Blocks.LOOM, "loom");
    public static final Item MACE = tool("mace", 500);
    public static final Item MAGMA_BLOCK = registerBlock(Blocks.MAGMA_BLOCK, "magma_block");
    public static final Item MAGMA_CREAM = register("magma_cream");
    public static final Item MANGROVE_ROOTS = register("mangrove_roots");
    public static final Item MAP = register("map", EmptyMapItem::new, new Item.Properties());
    public static final Item MELON_SEEDS = register("melon_seeds");
    public static final Item MELON_SLICE = food("melon_slice", 64, 2, 1.2F, false);
    /**
     * This plain item has no consumable, so it cannot be drunk to clear effects or give back a
     * bucket as the game's milk bucket does.
     */
    public static final Item MILK_BUCKET = register("milk_bucket", 1);
    public static final Item MINECART = minecart("minecart", EntityTypes.MINECART);
    public static final Item MOSSY_COBBLESTONE = registerBlock(Blocks.MOSSY_COBBLESTONE, "mossy_cobblestone");
    public static final Item MOSS_BLOCK = registerBlock(Blocks.MOSS_BLOCK, "moss_block");
    public static final Item MUD_BRICKS = register("mud_bricks");
    public static final Item MUSHROOM_STEW = stew("mushroom_stew", 6, 7.2F, false);
    public static final Item MUTTON = food("mutton", 64, 2, 1.2F, false);
    public static final Item NAME_TAG = register("name_tag");
    public static final Item NAUTILUS_SHELL = register("nautilus_shell");
    public static final Item NETHERITE_AXE = axe("netherite_axe", 2031);
    public static final Item NETHERITE_BOOTS = armor("netherite_boots", ArmorType.BOOTS, 37);
    public static final Item NETHERITE_CHESTPLATE = armor("netherite_chestplate", ArmorType.CHESTPLATE, 37);
    public static final Item NETHERITE_HELMET = armor("netherite_helmet", ArmorType.HELMET, 37);
    public static final Item NETHERITE_HOE = tool("netherite_hoe", 2031);
    public static final Item NETHERITE_INGOT = register("netherite_ingot");
    public static final Item NETHERITE_LEGGINGS = armor("netherite_leggings", ArmorType.LEGGINGS, 37);
    public static final Item NETHERITE_PICKAXE = tool("netherite_pickaxe", 2031);
    public static final Item NETHERITE_SCRAP = register("netherite_scrap");
    public static final Item NETHERITE_SHOVEL = tool("netherite_shovel", 2031);
    public static final Item NETHERITE_SPEAR = tool("netherite_spear", 2031);
    public static final Item NETHERITE_SWORD = tool("netherite_sword", 2031);
    public static final Item NETHER_STAR = register("nether_star");
    public static final Item NETHER_WART = registerBlock(Blocks.NETHER_WART, "nether_wart");
    public static final Item NOTE_BLOCK = registerBlock(Blocks.NOTE_BLOCK, "note_block");
    /**
     * Boats here are plain items that place no boat entity, unlike the game's boat items.
     */
    public static final Item OAK_BOAT = register("oak_boat", 1);
    public static final Item OAK_BUTTON = register("oak_button");
    public static final Item OAK_CHEST_BOAT = register("oak_chest_boat", 1);
    public static final Item OAK_DOOR = registerBlock(Blocks.OAK_DOOR, "oak_door");
    public static final Item OAK_FENCE = registerBlock(Blocks.OAK_FENCE, "oak_fence");
    public static final Item OAK_LEAVES = registerBlock(Blocks.OAK_LEAVES, "oak_leaves");
    public static final Item OAK_LOG = registerBlock(Blocks.OAK_LOG, "oak_log");
    public static final Item OAK_PLANKS = registerBlock(Blocks.OAK_PLANKS, "oak_planks");
    public static final Item OAK_PRESSURE_PLATE = register("oak_pressure_plate");
    public static final Item OAK_SAPLING = registerBlock(Blocks.OAK_SAPLING, "oak_sapling");
    public static final Item OAK_SIGN = registerBlock(Blocks.OAK_SIGN, "oak_sign", 16);
    public static final Item OAK_SLAB = registerBlock(Blocks.OAK_SLAB, "oak_slab");
    public static final Item OAK_STAIRS = registerBlock(Blocks.OAK_STAIRS, "oak_stairs");
    public static final Item OAK_TRAPDOOR = register("oak_trapdoor");
    public static final Item OBSIDIAN = registerBlock(Blocks.OBSIDIAN, "obsidian");
    public static final Item OMINOUS_BOTTLE = register("ominous_bottle", new Item.Properties().component(DataComponents.CONSUMABLE,
            new Consumable(1.0F, ItemUseAnimation.DRINK, false, List.of(new ApplyStatusEffectsConsumeEffect(new MobEffectInstance(MobEffects.BAD_OMEN, 120000, 0))))));
    public static final Item OXEYE_DAISY = register("oxeye_daisy");
    public static final Item PAINTING = register("painting");
    public static final Item PALE_MOSS_BLOCK = registerBlock(Blocks.PALE_MOSS_BLOCK, "pale_moss_block");
    public static final Item PALE_OAK_PLANKS = register("pale_oak_planks");
    public static final Item PAPER = register("paper");
    public static final Item PHANTOM_MEMBRANE = register("phantom_membrane");
    public static final Item PINK_PETALS = register("pink_petals");
    public static final Item PITCHER_POD = register("pitcher_pod");
    public static final Item PLAYER_HEAD = register("player_head");
    public static final Item POISONOUS_POTATO = food("poisonous_potato", 64, 2, 1.2F, false);
    public static final Item POPPED_CHORUS_FRUIT = register("popped_chorus_fruit");
    public static final Item POPPY = registerBlock(Blocks.POPPY, "poppy");
    public static final Item PORKCHOP = food("porkchop", 64, 3, 1.8F, false);
    public static final Item POTATO = food("potato", 64, 1, 0.6F, false);
    public static final Item POTION = register("potion", new Item.Properties().stacksTo(1).component(DataComponents.POTION_CONTENTS, PotionContents.EMPTY).component(DataComponents.CONSUMABLE, Consumables.DEFAULT_DRINK).usingConvertsTo(GLASS_BOTTLE));
    public static final Item POWERED_RAIL = registerBlock(Blocks.POWERED_RAIL, "powered_rail");
    public static final Item PRISMARINE_BRICKS = registerBlock(Blocks.PRISMARINE_BRICKS, "prismarine_bricks");
    public static final Item PRISMARINE_SHARD = register("prismarine_shard");
    public static final Item PUFFERFISH = food("pufferfish", 64, 1, 0.2F, false);
    public static final Item PUFFERFISH_BUCKET = fishBucket("pufferfish_bucket", EntityTypes.PUFFERFISH);
    public static final Item PUMPKIN_PIE = food("pumpkin_pie", 64, 8, 4.8F, false);
    public static final Item PUMPKIN_SEEDS = register("pumpkin_seeds");
    public static final Item QUARTZ = register("quartz");
    public static final Item QUARTZ_BLOCK = registerBlock(Blocks.QUARTZ_BLOCK, "quartz_block");
    public static final Item RABBIT = food("rabbit", 64, 3, 1.8F, false);
    public static final Item RABBIT_FOOT = register("rabbit_foot");
    public static final Item RABBIT_STEW = stew("rabbit_stew", 10, 12.0F, false);
    public static final Item RAIL = registerBlock(Blocks.RAIL, "rail");
    public static final Item RAW_COPPER = register("raw_copper");
    public static final Item RAW_IRON = register("raw_iron");
    public static final Item RECOVERY_COMPASS = register("recovery_compass", 1);
    public static final Item REDSTONE = register("redstone");
    public static final Item REDSTONE_BLOCK = registerBlock(Blocks.REDSTONE_BLOCK, "redstone_block");
    public static final Item REDSTONE_TORCH = register("redstone_torch");
    public static final Item RED_MUSHROOM = register("red_mushroom");
    public static final Item RESIN_CLUMP = register("resin_clump");
    public static final Item ROOTED_DIRT = registerBlock(Blocks.ROOTED_DIRT, "rooted_dirt");
    public static final Item ROTTEN_FLESH = food("rotten_flesh", 64, 4, 0.8F, false);
    public static final Item SADDLE = register("saddle", 1);
    public static final Item SALMON = food("salmon", 64, 2, 0.4F, false);
    public static final Item SALMON_BUCKET = fishBucket("salmon_bucket", EntityTypes.SALMON);
    public static final Item SAND = registerBlock(Blocks.SAND, "sand");
    public static final Item SCULK_SENSOR = registerBlock(Blocks.SCULK_SENSOR, "sculk_sensor");
    public static final Item SEAGRASS = registerBlock(Blocks.SEAGRASS, "seagrass");
    public static final Item SEA_LANTERN = registerBlock(Blocks.SEA_LANTERN, "sea_lantern");
    public static final Item SHEARS = tool("shears", 238);
    /**
     * The three empty options leave out the game shield's tag of damage types that bypass blocking
     * and its block and break sounds.
     */
    public static final Item SHIELD = register("shield", ShieldItem::new, new Item.Properties().durability(336)
            .component(net.minecraft.core.component.DataComponents.BLOCKS_ATTACKS, new net.minecraft.world.item.component.BlocksAttacks(0.25F, 1.0F,
                    List.of(new net.minecraft.world.item.component.BlocksAttacks.DamageReduction(90.0F, java.util.Optional.empty(), 0.0F, 1.0F)),
                    new net.minecraft.world.item.component.BlocksAttacks.ItemDamageFunction(3.0F, 1.0F, 1.0F),
                    java.util.Optional.empty(), java.util.Optional.empty(), java.util.Optional.empty())));
    public static final Item SHROOMLIGHT = registerBlock(Blocks.SHROOMLIGHT, "shroomlight");
    public static final Item SHULKER_BOX = registerBlock(Blocks.SHULKER_BOX, "shulker_box", 1);
    public static final Item SHULKER_SHELL = register("shulker_shell");
    public static final Item SLIME_BALL = register("slime_ball");
    public static final Item SLIME_BLOCK = register("slime_block");
    public static final Item SMITHING_TABLE = registerBlock(Blocks.SMITHING_TABLE, "smithing_table");
    public static final Item SMOKER = registerBlock(Blocks.SMOKER, "smoker");
    public static final Item SMOOTH_SANDSTONE = registerBlock(Blocks.SMOOTH_SANDSTONE, "smooth_sandstone");
    public static final Item SNOWBALL = register("snowball", 16);
    public static final Item SOUL_LANTERN = registerBlock(Blocks.SOUL_LANTERN, "soul_lantern");
    public static final Item SOUL_SAND = registerBlock(Blocks.SOUL_SAND, "soul_sand");
    public static final Item SOUL_TORCH = registerBlock(Blocks.SOUL_TORCH, "soul_torch");
    public static final Item SPAWNER = registerBlock(Blocks.SPAWNER, "spawner");
    public static final Item SPECTRAL_ARROW = register("spectral_arrow");
    public static final Item SPIDER_EYE = food("spider_eye", 64, 2, 3.2F, false);
    public static final Item SPLASH_POTION = register("splash_potion", SplashPotionItem::new, new Item.Properties().stacksTo(1).component(DataComponents.POTION_CONTENTS, PotionContents.EMPTY));
    public static final Item SPORE_BLOSSOM = register("spore_blossom");
    public static final Item SPRUCE_PLANKS = registerBlock(Blocks.SPRUCE_PLANKS, "spruce_planks");
    public static final Item SPYGLASS = register("spyglass", SpyglassItem::new, new Item.Properties().stacksTo(1));
    public static final Item STICK = register("stick");
    public static final Item STONE = registerBlock(Blocks.STONE, "stone");
    public static final Item STONECUTTER = registerBlock(Blocks.STONECUTTER, "stonecutter");
    public static final Item STONE_AXE = axe("stone_axe", 131);
    public static final Item STONE_BRICKS = registerBlock(Blocks.STONE_BRICKS, "stone_bricks");
    public static final Item STONE_BRICK_SLAB = registerBlock(Blocks.STONE_BRICK_SLAB, "stone_brick_slab");
    public static final Item STONE_BRICK_STAIRS = register("stone_brick_stairs");
    public static final Item STONE_HOE = tool("stone_hoe", 131);
    public static final Item STONE_PICKAXE = tool("stone_pickaxe", 131);
    public static final Item STONE_SHOVEL = tool("stone_shovel", 131);
    public static final Item STONE_SPEAR = tool("stone_spear", 131);
    public static final Item STONE_SWORD = tool("stone_sword", 131);
    public static final Item STRAW_BED = registerBlock(Blocks.STRAW_BED, "straw_bed", 1);
    public static final Item STRING = register("string");
    public static final Item STRIPPED_OAK_LOG = register("stripped_oak_log");
    public static final Item STRUCTURE_VOID = register("structure_void");
    public static final Item SUGAR = register("sugar");
    public static final Item SUGAR_CANE = registerBlock(Blocks.SUGAR_CANE, "sugar_cane");
    public static final Item SUNFLOWER = registerBlock(Blocks.SUNFLOWER, "sunflower");
    public static final Item SUSPICIOUS_STEW = stew("suspicious_stew", 6, 7.2F, true);
    public static final Item SWEET_BERRIES = food("sweet_berries", 64, 2, 0.4F, false);
    public static final Item TARGET = registerBlock(Blocks.TARGET, "target");
    public static final Item TERRACOTTA = registerBlock(Blocks.TERRACOTTA, "terracotta");
    public static final Item TIPPED_ARROW = register("tipped_arrow");
    public static final Item TNT = registerBlock(Blocks.TNT, "tnt");
    public static final Item TNT_MINECART = minecart("tnt_minecart", EntityTypes.TNT_MINECART);
    public static final Item TORCH = registerBlock(Blocks.TORCH, "torch");
    public static final Item TORCHFLOWER_SEEDS = register("torchflower_seeds");
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", new Item.Properties().stacksTo(1)
            .component(net.minecraft.core.component.DataComponents.DEATH_PROTECTION, new net.minecraft.world.item.component.DeathProtection(List.of(
                    new net.minecraft.world.item.consume_effects.ClearAllStatusEffectsConsumeEffect(),
                    new net.minecraft.world.item.consume_effects.ApplyStatusEffectsConsumeEffect(List.of(
                            new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.REGENERATION, 900, 1),
                            new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.ABSORPTION, 100, 1),
                            new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.FIRE_RESISTANCE, 800, 0)), 1.0F)))));
    public static final Item TRIAL_KEY = register("trial_key");
    public static final Item TRIDENT = register("trident", TridentItem::new, new Item.Properties().durability(250));
    public static final Item TRIPWIRE_HOOK = registerBlock(Blocks.TRIPWIRE_HOOK, "tripwire_hook");
    public static final Item TROPICAL_FISH = food("tropical_fish", 64, 1, 0.2F, false);
    public static final Item TURTLE_SCUTE = register("turtle_scute");
    /**
     * Made by tool(), so unlike the game's turtle shell it has no equippable head slot, and since
     * repairable() knows no turtle_ prefix it gets no repair tag, where the game repairs it with
     * turtle scutes.
     */
    public static final Item TURTLE_HELMET = tool("turtle_helmet", 275);
    public static final Item WARPED_FUNGUS_ON_A_STICK = tool("warped_fungus_on_a_stick", 100);
    public static final Item WATER_BUCKET = register("water_bucket", properties -> new BucketItem(net.minecraft.world.level.material.Fluids.WATER, properties), new Item.Properties().stacksTo(1));
    /**
     * This wheat is a block item of the wheat crop, where the game's wheat is a plain item and
     * only wheat seeds plant the crop.
     */
    public static final Item WHEAT = registerBlock(Blocks.WHEAT, "wheat");
    public static final Item WHEAT_SEEDS = register("wheat_seeds", properties -> new BlockItem(Blocks.WHEAT, properties), new Item.Properties());
    public static final Item WHITE_TULIP = register("white_tulip");
    public static final Item WIND_CHARGE = register("wind_charge");
    public static final Item WOODEN_AXE = axe("wooden_axe", 59);
    public static final Item WOODEN_HOE = tool("wooden_hoe", 59);
    public static final Item WOODEN_PICKAXE = tool("wooden_pickaxe", 59);
    public static final Item WOODEN_SHOVEL = tool("wooden_shovel", 59);
    public static final Item WOODEN_SPEAR = tool("wooden_spear", 59);
    public static final Item WOODEN_SWORD = tool("wooden_sword", 59);
    public static final ColoredItems WOOL = new ColoredItems(c -> register(c.getName() + "_wool"));
    public static final Item WRITABLE_BOOK = register("writable_book", 1);
    public static final Item WRITTEN_BOOK = register("written_book", 16);
    public static final Item ZOMBIE_SPAWN_EGG = register("zombie_spawn_egg");
    public static final Item RAW_GOLD = register("raw_gold");

    static {
        // Every vanilla block registered so far gets its block item under the same id, as in the game.
        for (Identifier id : BuiltInRegistries.BLOCK.keySet()) {
            if (id.getNamespace().equals("minecraft") && !id.getPath().equals("air") && !BuiltInRegistries.ITEM.containsKey(id)) {
                registerBlock(BuiltInRegistries.BLOCK.getValue(id), id.getPath());
            }
        }
    }

    static {
        // The compostable items carry the chance each adds a layer to a composter (the game's values).
        compostable(0.3F, WHEAT_SEEDS, BEETROOT_SEEDS, MELON_SEEDS, PUMPKIN_SEEDS, OAK_LEAVES, KELP, SWEET_BERRIES);
        compostable(0.5F, MELON_SLICE);
        compostable(0.65F, WHEAT, CARROT, POTATO, BEETROOT, APPLE);
        compostable(0.85F, BAKED_POTATO, BREAD);
    }

    /**
     * Only the fifteen items above get a chance here, where the game composts many more, such as
     * flowers, saplings and cookies.
     */
    private static void compostable(float chance, Item... items) {
        for (Item item : items) item.defaultComponents().put(DataComponents.COMPOSTABLE, net.minecraft.world.item.component.Compostable.chance(chance));
    }

    private static Item registerBlock(Block block, String id) {
        return registerBlock(block, id, 64);
    }

    private static Item registerBlock(Block block, String id, int stackSize) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(id));
        return Registry.register(BuiltInRegistries.ITEM, key, new BlockItem(block, new Item.Properties().setId(key).useBlockDescriptionPrefix().stacksTo(stackSize)));
    }

    private static Item register(String id) {
        return register(id, 64);
    }

    /**
     * Each item made here is a plain Item, so ids that are block or special items in the game,
     * such as dandelion, jukebox, brick_stairs or beetroot_seeds, place or do nothing in this
     * stub, and the block loop above skips their ids.
     */
    private static Item register(String id, int stackSize) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(id));
        return Registry.register(BuiltInRegistries.ITEM, key, new Item(new Item.Properties().setId(key).stacksTo(stackSize)));
    }

    private static Item register(String id, Item.Properties properties) {
        return register(id, Item::new, properties);
    }

    private static Item register(String id, java.util.function.Function<Item.Properties, Item> factory, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(id));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(properties.setId(key)));
    }

    // A tool, weapon or other worn-out item: one to a stack, with its durability.
    private static Item tool(String id, int durability) {
        // Each item here is a plain Item with only durability and a repair tag, lacking the game's
        // mining rules, attack attributes and uses such as the shears' shearing or the mace's
        // smash attack.
        return register(id, repairable(new Item.Properties().durability(durability), id));
    }

    // The game's repair material of a tool or armour piece, by its material: the tag of its tool materials or of what repairs its armour.
    private static Item.Properties repairable(Item.Properties properties, String id) {
        String material = id.substring(0, id.indexOf('_') + 1);
        String tag = switch (material) {
            case "wooden_", "stone_", "copper_", "iron_", "diamond_", "netherite_" -> material + "tool_materials";
            case "golden_" -> "gold_tool_materials";
            default -> null;
        };
        if (id.endsWith("_helmet") || id.endsWith("_chestplate") || id.endsWith("_leggings") || id.endsWith("_boots")) tag = switch (material) {
            case "leather_", "copper_", "iron_", "diamond_", "netherite_" -> "repairs_" + material + "armor";
            case "chainmail_" -> "repairs_chain_armor";
            case "golden_" -> "repairs_gold_armor";
            default -> null;
        };
        return tag == null ? properties : properties.repairable(net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.ITEM,
                net.minecraft.resources.Identifier.withDefaultNamespace(tag)));
    }

    // An axe, which scrapes and un-waxes copper, with its durability.
    private static Item axe(String id, int durability) {
        // Unlike the game's axes, which repair with their tool material, these Properties skip
        // repairable() and get no repair tag.
        return register(id, AxeItem::new, new Item.Properties().durability(durability));
    }

    // An armour piece: its durability is the piece's unit times the material's factor.
    private static Item armor(String id, ArmorType type, int factor) {
        // The game's armour also gives armour and toughness attributes; this stub adds only
        // durability, the equip slot and the repair tag.
        return register(id, repairable(new Item.Properties().durability(type.getDurability(factor)), id)
                .component(net.minecraft.core.component.DataComponents.EQUIPPABLE, new net.minecraft.world.item.equipment.Equippable(type.getSlot())));
    }

    // A bucket of water holding a fish of the type, which it lets out where it pours, one to a stack.
    private static Item fishBucket(String id, EntityType<? extends net.minecraft.world.entity.Mob> type) {
        return register(id, properties -> new MobBucketItem(type, net.minecraft.world.level.material.Fluids.WATER,
                net.minecraft.sounds.SoundEvents.BUCKET_EMPTY_FISH, properties), new Item.Properties().stacksTo(1));
    }

    // A minecart item, one to a stack, that puts its kind of cart on a rail.
    private static Item minecart(String id, EntityType<? extends AbstractMinecart> type) {
        return register(id, properties -> new MinecartItem(type, properties), new Item.Properties().stacksTo(1));
    }

    // A food with its nutrition and saturation, eaten as a default food.
    private static Item food(String id, int stackSize, int nutrition, float saturation, boolean alwaysEat) {
        // Foods made here carry no consume effects and are plain items, so carrot, potato, sweet
        // berries and glow berries plant no crop, and rotten flesh, spider eye, pufferfish and
        // poisonous potato give none of the game's effects.
        return register(id, new Item.Properties().stacksTo(stackSize).food(new FoodProperties(nutrition, saturation, alwaysEat)));
    }

    private static Item stew(String id, int nutrition, float saturation, boolean alwaysEat) {
        return register(id, new Item.Properties().stacksTo(1).food(new FoodProperties(nutrition, saturation, alwaysEat)).usingConvertsTo(BOWL));
    }
}
