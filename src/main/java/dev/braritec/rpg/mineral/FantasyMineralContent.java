/*
 * Builds and registers this content's blocks, block items, materials, consumables and four tiers
 * of tools and armour into the built-in registries while the class's static fields are
 * initialised, so it all exists as soon as the class is first touched. Static fields run top to
 * bottom: each item's factory reads material fields declared above it, and the three listing
 * fields at the end are built from the registered instances. initialize() runs later and only
 * attaches those lists to existing creative tabs. Tool and armour materials and three of the tags
 * come from EquipmentProgression, so both classes hand out the same objects.
 */
package dev.braritec.rpg.mineral;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.combat.EquipmentProgression;
import dev.braritec.rpg.industry.utility.SilverReferenceItem;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.valueproviders.ConstantInt;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SpyglassItem;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.item.component.Consumables;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class FantasyMineralContent {
	/**
	 * Keys are built in the default namespace, so they name the existing vanilla tabs rather than
	 * creating new ones.
	 */
	private static final ResourceKey<CreativeModeTab> INGREDIENTS = tab("ingredients");
	private static final ResourceKey<CreativeModeTab> BUILDING = tab("building_blocks");
	private static final ResourceKey<CreativeModeTab> TOOLS = tab("tools_and_utilities");
	private static final ResourceKey<CreativeModeTab> COMBAT = tab("combat");
	private static final ResourceKey<CreativeModeTab> FOOD = tab("food_and_drinks");

	/**
	 * Created in the mod namespace; its contents come from tag data. The bronze shield below uses
	 * it as its repair ingredient.
	 */
	public static final TagKey<Item> BRONZE_TOOL_MATERIALS = TagKey.create(
		Registries.ITEM, id("bronze_tool_materials")
	);
	/**
	 * Aliases rather than new tags, so code that reads either field gets the identical TagKey.
	 */
	public static final TagKey<Item> STEEL_TOOL_MATERIALS = EquipmentProgression.STEEL_MATERIALS;
	public static final TagKey<Item> OBSIDIAN_TOOL_MATERIALS = EquipmentProgression.OBSIDIAN_MATERIALS;
	public static final TagKey<Item> RESONANT_OBSIDIAN_TOOL_MATERIALS = EquipmentProgression.RESONANT_OBSIDIAN_MATERIALS;
	/**
	 * Created in the mod namespace; its contents come from tag data.
	 */
	public static final TagKey<Item> TINNED_COOKWARE_FOODS = TagKey.create(
		Registries.ITEM, id("tinned_cookware_foods")
	);

	/**
	 * These must stay above the tool fields: the tool lambdas run immediately during registration,
	 * so a material field declared below them would still be null when read.
	 */
	public static final ToolMaterial BRONZE_TOOL_MATERIAL = EquipmentProgression.BRONZE_TOOL_MATERIAL;
	public static final ToolMaterial STEEL_TOOL_MATERIAL = EquipmentProgression.STEEL_TOOL_MATERIAL;
	public static final ToolMaterial OBSIDIAN_TOOL_MATERIAL = EquipmentProgression.OBSIDIAN_TOOL_MATERIAL;
	public static final ToolMaterial RESONANT_OBSIDIAN_TOOL_MATERIAL = EquipmentProgression.RESONANT_OBSIDIAN_TOOL_MATERIAL;

	public static final ArmorMaterial BRONZE_ARMOR_MATERIAL = EquipmentProgression.BRONZE_ARMOR_MATERIAL;
	public static final ArmorMaterial STEEL_ARMOR_MATERIAL = EquipmentProgression.STEEL_ARMOR_MATERIAL;
	public static final ArmorMaterial OBSIDIAN_ARMOR_MATERIAL = EquipmentProgression.OBSIDIAN_ARMOR_MATERIAL;
	public static final ArmorMaterial RESONANT_OBSIDIAN_ARMOR_MATERIAL = EquipmentProgression.RESONANT_OBSIDIAN_ARMOR_MATERIAL;

	/**
	 * ore() copies every block property from the vanilla template. An experience of 0 means
	 * breaking it yields no experience.
	 */
	public static final Block TIN_ORE = ore("tin_ore", Blocks.COPPER_ORE, 0);
	public static final Block DEEPSLATE_TIN_ORE = ore("deepslate_tin_ore", Blocks.DEEPSLATE_COPPER_ORE, 0);
	/**
	 * A constant 1 means each break yields exactly one experience point.
	 */
	public static final Block SILVER_ORE = ore(
		"silver_ore", Blocks.IRON_ORE, 1
	);
	public static final Block DEEPSLATE_SILVER_ORE = ore(
		"deepslate_silver_ore", Blocks.DEEPSLATE_IRON_ORE, 1
	);
	public static final Block ROCK_SALT_ORE = ore("rock_salt_ore", Blocks.CALCITE, 0);
	/**
	 * Registered directly rather than through ore() because it needs AmethystClusterBlock's shape
	 * arguments. strength(0.8F) replaces the copied hardness and resistance, and the light level
	 * is 2 for every state.
	 */
	public static final Block SALTPETER_CRYSTAL = registerBlock(
		"saltpeter_crystal",
		key -> new AmethystClusterBlock(
			5.0F,
			3.0F,
			BlockBehaviour.Properties.ofFullCopy(Blocks.AMETHYST_CLUSTER)
				.setId(key)
				.strength(0.8F)
				.lightLevel(state -> 2)
		)
	);
	/**
	 * Yields a fixed 5 experience per break. Its remaining properties are copied from crying
	 * obsidian.
	 */
	public static final Block METEORITE_CORE = ore(
		"meteorite_core", Blocks.CRYING_OBSIDIAN, 5
	);
	public static final Block CHORUS_CRYSTAL_ORE = ore(
		"chorus_crystal_ore", Blocks.END_STONE, 5
	);

	/**
	 * Storage blocks are plain Blocks with copied properties. registerBlock also registers a
	 * matching BlockItem under the same id.
	 */
	public static final Block TIN_BLOCK = block("tin_block", Blocks.IRON_BLOCK);
	/**
	 * weathering().unaffected() selects the unoxidised member of the copper family as the
	 * template. Because the result is a plain Block, it copies the properties without the
	 * oxidation behaviour.
	 */
	public static final Block BRONZE_BLOCK = block(
		"bronze_block", Blocks.COPPER_BLOCK.weathering().unaffected()
	);
	public static final Block POLISHED_BRONZE = block(
		"polished_bronze", Blocks.CUT_COPPER.weathering().unaffected()
	);
	public static final Block BRONZE_BRICKS = block(
		"bronze_bricks", Blocks.CUT_COPPER.weathering().unaffected()
	);
	public static final Block SILVER_BLOCK = block("silver_block", Blocks.IRON_BLOCK);
	public static final Block ROCK_SALT_BLOCK = block("rock_salt_block", Blocks.CALCITE);
	public static final Block SALT_LICK = block("salt_lick", Blocks.CALCITE);
	public static final Block STARSTEEL_BLOCK = block("starsteel_block", Blocks.NETHERITE_BLOCK);
	public static final Block STEEL_BLOCK = block("steel_block", Blocks.IRON_BLOCK);

	/**
	 * simple() creates a plain Item with default properties, so it stacks to the vanilla default
	 * and has no behaviour.
	 */
	public static final Item RAW_TIN = simple("raw_tin");
	public static final Item TIN_INGOT = simple("tin_ingot");
	public static final Item BRONZE_INGOT = simple("bronze_ingot");
	public static final Item BRONZE_MECHANISM = simple("bronze_mechanism");
	public static final Item STEEL_BILLET = simple("steel_billet");
	public static final Item STEEL_INGOT = simple("steel_ingot");
	/**
	 * fireResistant keeps the dropped item from burning in fire or lava.
	 */
	public static final Item OBSIDIAN_PLATE = registerItem(
		"obsidian_plate",
		key -> new Item(itemProperties(key).fireResistant())
	);
	/**
	 * Stacks to one and has 192 points of durability before it breaks.
	 */
	public static final Item TINNED_COOKWARE = registerItem(
		"tinned_cookware",
		key -> new Item(itemProperties(key).durability(192).stacksTo(1))
	);
	public static final Item RAW_SILVER = simple("raw_silver");
	public static final Item SILVER_INGOT = simple("silver_ingot");
	/**
	 * The per-item stack limit is set here. Behaviour comes from the item class the properties are
	 * passed to.
	 */
	public static final Item SILVER_COATING = registerItem(
		"silver_coating",
		key -> new SilverCoatingItem(itemProperties(key).stacksTo(16))
	);
	public static final Item SILVER_INK = registerItem(
		"silver_ink",
		key -> new SilverInkItem(itemProperties(key).stacksTo(16))
	);
	/**
	 * Limited to a stack of one.
	 */
	public static final Item SILVERED_REFERENCE = registerItem(
		"silvered_reference",
		key -> new SilverReferenceItem(itemProperties(key).stacksTo(1))
	);
	public static final Item SILVERED_LENS = simple("silvered_lens");
	/**
	 * A vanilla SpyglassItem under its own id. It is listed in GEAR rather than MATERIALS, so it
	 * appears in the tools and combat tabs.
	 */
	public static final Item SILVERED_SPYGLASS = registerItem(
		"silvered_spyglass",
		key -> new SpyglassItem(itemProperties(key).stacksTo(1))
	);
	/**
	 * A plain Item whose only distinction is the stack size of one.
	 */
	public static final Item CEREMONIAL_SIGNET = registerItem(
		"ceremonial_signet",
		key -> new Item(itemProperties(key).stacksTo(1))
	);
	public static final Item SALTPETER = simple("saltpeter");
	public static final Item MINING_CHARGE = registerItem(
		"mining_charge",
		key -> new MiningChargeItem(itemProperties(key).stacksTo(16))
	);
	public static final Item SMOKE_CHARGE = registerItem(
		"smoke_charge",
		key -> new SmokeChargeItem(itemProperties(key).stacksTo(16))
	);
	public static final Item SIGNAL_FLARE = registerItem(
		"signal_flare",
		key -> new SignalFlareItem(itemProperties(key).stacksTo(16))
	);
	public static final Item MINERAL_FERTILIZER = registerItem(
		"mineral_fertilizer",
		key -> new MineralFertilizerItem(itemProperties(key).stacksTo(32))
	);
	public static final Item ROCK_SALT = registerItem(
		"rock_salt",
		key -> new RockSaltItem(itemProperties(key))
	);
	/**
	 * FoodProperties(8, 8.0F, false) gives 8 nutrition and 8.0 saturation, and it can only be
	 * eaten when hungry. It is shown in the food tab, not with the materials.
	 */
	public static final Item SALTED_RATION = registerItem(
		"salted_ration",
		key -> new SaltedRationItem(
			itemProperties(key).food(new FoodProperties(8, 8.0F, false))
		)
	);
	/**
	 * Zero nutrition with canAlwaysEat true lets it be drunk at full hunger. DEFAULT_DRINK gives
	 * drinking use, and usingConvertsTo hands back a glass bottle. The Kind argument is what
	 * separates this item from PURIFYING_DRAUGHT.
	 */
	public static final Item ELECTROLYTE_DRINK = registerItem(
		"electrolyte_drink",
		key -> new MineralDrinkItem(
			itemProperties(key)
				.stacksTo(16)
				.food(new FoodProperties(0, 0.0F, true), Consumables.DEFAULT_DRINK)
				.usingConvertsTo(Items.GLASS_BOTTLE),
			MineralDrinkItem.Kind.ELECTROLYTE
		)
	);
	/**
	 * Built from the same properties as ELECTROLYTE_DRINK; only the Kind passed to
	 * MineralDrinkItem differs.
	 */
	public static final Item PURIFYING_DRAUGHT = registerItem(
		"purifying_draught",
		key -> new MineralDrinkItem(
			itemProperties(key)
				.stacksTo(16)
				.food(new FoodProperties(0, 0.0F, true), Consumables.DEFAULT_DRINK)
				.usingConvertsTo(Items.GLASS_BOTTLE),
			MineralDrinkItem.Kind.PURIFYING
		)
	);
	/**
	 * Plain materials with no behaviour.
	 */
	public static final Item STAR_IRON_FRAGMENT = simple("star_iron_fragment");
	public static final Item STARSTEEL_INGOT = simple("starsteel_ingot");
	public static final Item STARSTEEL_REINFORCEMENT = registerItem(
		"starsteel_reinforcement",
		key -> new StarsteelReinforcementItem(itemProperties(key).stacksTo(8))
	);

	/**
	 * A plain Item; only its stack limit of 16 differs from simple().
	 */
	public static final Item MAGNETIC_CORE = registerItem(
		"magnetic_core", key -> new Item(itemProperties(key).stacksTo(16))
	);
	/**
	 * Stacks to one and survives fire and lava as a dropped item.
	 */
	public static final Item METEOR_KEY = registerItem(
		"meteor_key",
		key -> new MeteorKeyItem(
			itemProperties(key).stacksTo(1).fireResistant()
		)
	);
	public static final Item CHORUS_CRYSTAL = simple("chorus_crystal");
	public static final Item RESONANT_CORE = registerItem(
		"resonant_core",
		key -> new Item(itemProperties(key).stacksTo(16).fireResistant())
	);
	/**
	 * The explicit 64 equals the vanilla default. Fire resistance is its only other property.
	 */
	public static final Item RESONANT_UPGRADE_SMITHING_TEMPLATE = registerItem(
		"resonant_upgrade_smithing_template",
		key -> new Item(itemProperties(key).stacksTo(64).fireResistant())
	);

	/**
	 * The sword, pickaxe, axe and shovel modifiers are repeated unchanged for every tier, so tiers
	 * differ in damage, speed and durability only through the ToolMaterial. The axe and hoe are
	 * the exceptions, as noted below.
	 */
	public static final Item BRONZE_SWORD = tool(
		"bronze_sword",
		p -> p.sword(BRONZE_TOOL_MATERIAL, 3.0F, -2.4F)
	);
	public static final Item BRONZE_PICKAXE = tool(
		"bronze_pickaxe",
		p -> p.pickaxe(BRONZE_TOOL_MATERIAL, 1.0F, -2.8F)
	);
	public static final Item BRONZE_AXE = tool(
		"bronze_axe",
		p -> p.axe(BRONZE_TOOL_MATERIAL, 6.0F, -3.1F)
	);
	public static final Item BRONZE_SHOVEL = tool(
		"bronze_shovel",
		p -> p.shovel(BRONZE_TOOL_MATERIAL, 1.5F, -3.0F)
	);
	/**
	 * The bronze hoe uses an attack speed of -1.0F; the steel, obsidian and resonant hoes use
	 * 0.0F.
	 */
	public static final Item BRONZE_HOE = tool(
		"bronze_hoe",
		p -> p.hoe(BRONZE_TOOL_MATERIAL, -1.0F, -1.0F)
	);
	/**
	 * The nine floats go straight to Item.Properties.spear in this order. Each tier passes its own
	 * set, so changing one tier's values does not affect the others.
	 */
	public static final Item BRONZE_SPEAR = tool(
		"bronze_spear",
		p -> p.spear(BRONZE_TOOL_MATERIAL, 0.95F, 0.90F, 0.62F, 3.0F, 11.5F, 7.5F, 5.1F, 11.875F, 4.6F)
	);
	/**
	 * Passing false leaves bronze armour able to burn when dropped in fire or lava. All four
	 * pieces share BRONZE_ARMOR_MATERIAL.
	 */
	public static final Item BRONZE_HELMET = armor(
		"bronze_helmet", BRONZE_ARMOR_MATERIAL, ArmorType.HELMET, false
	);
	public static final Item BRONZE_CHESTPLATE = armor(
		"bronze_chestplate", BRONZE_ARMOR_MATERIAL, ArmorType.CHESTPLATE, false
	);
	public static final Item BRONZE_LEGGINGS = armor(
		"bronze_leggings", BRONZE_ARMOR_MATERIAL, ArmorType.LEGGINGS, false
	);
	public static final Item BRONZE_BOOTS = armor(
		"bronze_boots", BRONZE_ARMOR_MATERIAL, ArmorType.BOOTS, false
	);
	/**
	 * The only item whose properties come from shieldProperties; the other tiers have no shield.
	 */
	public static final Item BRONZE_SHIELD = registerItem(
		"bronze_shield",
		key -> new ShieldItem(shieldProperties(key))
	);

	// Progresión: acero -> obsidiana -> obsidiana resonante
	public static final Item STEEL_SWORD = tool(
		"steel_sword",
		p -> p.sword(STEEL_TOOL_MATERIAL, 3.0F, -2.4F)
	);
	public static final Item STEEL_PICKAXE = tool(
		"steel_pickaxe",
		p -> p.pickaxe(STEEL_TOOL_MATERIAL, 1.0F, -2.8F)
	);
	public static final Item STEEL_AXE = tool(
		"steel_axe",
		p -> p.axe(STEEL_TOOL_MATERIAL, 6.0F, -3.1F)
	);
	public static final Item STEEL_SHOVEL = tool(
		"steel_shovel",
		p -> p.shovel(STEEL_TOOL_MATERIAL, 1.5F, -3.0F)
	);
	/**
	 * Unlike the bronze hoe, the attack speed here is 0.0F.
	 */
	public static final Item STEEL_HOE = tool(
		"steel_hoe",
		p -> p.hoe(STEEL_TOOL_MATERIAL, -1.0F, 0.0F)
	);
	public static final Item STEEL_SPEAR = tool(
		"steel_spear",
		p -> p.spear(STEEL_TOOL_MATERIAL, 1.0F, 1.01F, 0.55F, 2.75F, 10.5F, 6.625F, 5.1F, 10.625F, 4.6F)
	);
	public static final Item STEEL_HELMET = armor(
		"steel_helmet", STEEL_ARMOR_MATERIAL, ArmorType.HELMET, false
	);
	public static final Item STEEL_CHESTPLATE = armor(
		"steel_chestplate", STEEL_ARMOR_MATERIAL, ArmorType.CHESTPLATE, false
	);
	public static final Item STEEL_LEGGINGS = armor(
		"steel_leggings", STEEL_ARMOR_MATERIAL, ArmorType.LEGGINGS, false
	);
	public static final Item STEEL_BOOTS = armor(
		"steel_boots", STEEL_ARMOR_MATERIAL, ArmorType.BOOTS, false
	);
	/**
	 * fireResistant is chained after the tool helper because the tool() method adds fire
	 * resistance to nothing itself.
	 */
	public static final Item OBSIDIAN_SWORD = tool(
		"obsidian_sword",
		p -> p.sword(OBSIDIAN_TOOL_MATERIAL, 3.0F, -2.4F).fireResistant()
	);
	public static final Item OBSIDIAN_PICKAXE = tool(
		"obsidian_pickaxe",
		p -> p.pickaxe(OBSIDIAN_TOOL_MATERIAL, 1.0F, -2.8F).fireResistant()
	);
	/**
	 * The obsidian axe uses an attack speed of -3.0F; bronze and steel use -3.1F.
	 */
	public static final Item OBSIDIAN_AXE = tool(
		"obsidian_axe",
		p -> p.axe(OBSIDIAN_TOOL_MATERIAL, 6.0F, -3.0F).fireResistant()
	);
	public static final Item OBSIDIAN_SHOVEL = tool(
		"obsidian_shovel",
		p -> p.shovel(OBSIDIAN_TOOL_MATERIAL, 1.5F, -3.0F).fireResistant()
	);
	public static final Item OBSIDIAN_HOE = tool(
		"obsidian_hoe",
		p -> p.hoe(OBSIDIAN_TOOL_MATERIAL, -1.0F, 0.0F).fireResistant()
	);
	public static final Item OBSIDIAN_SPEAR = tool(
		"obsidian_spear",
		p -> p.spear(OBSIDIAN_TOOL_MATERIAL, 1.1F, 1.14F, 0.45F, 2.75F, 9.5F, 6.0F, 5.1F, 9.375F, 4.6F).fireResistant()
	);
	/**
	 * Passing true makes armour() add fire resistance, matching the obsidian tools.
	 */
	public static final Item OBSIDIAN_HELMET = armor(
		"obsidian_helmet", OBSIDIAN_ARMOR_MATERIAL, ArmorType.HELMET, true
	);
	public static final Item OBSIDIAN_CHESTPLATE = armor(
		"obsidian_chestplate", OBSIDIAN_ARMOR_MATERIAL, ArmorType.CHESTPLATE, true
	);
	public static final Item OBSIDIAN_LEGGINGS = armor(
		"obsidian_leggings", OBSIDIAN_ARMOR_MATERIAL, ArmorType.LEGGINGS, true
	);
	public static final Item OBSIDIAN_BOOTS = armor(
		"obsidian_boots", OBSIDIAN_ARMOR_MATERIAL, ArmorType.BOOTS, true
	);
	/**
	 * No glint is requested here. tool() adds the glint itself because the path starts with
	 * "resonant_obsidian_".
	 */
	public static final Item RESONANT_OBSIDIAN_SWORD = tool(
		"resonant_obsidian_sword",
		p -> p.sword(RESONANT_OBSIDIAN_TOOL_MATERIAL, 3.0F, -2.4F).fireResistant()
	);
	public static final Item RESONANT_OBSIDIAN_PICKAXE = tool(
		"resonant_obsidian_pickaxe",
		p -> p.pickaxe(RESONANT_OBSIDIAN_TOOL_MATERIAL, 1.0F, -2.8F).fireResistant()
	);
	public static final Item RESONANT_OBSIDIAN_AXE = tool(
		"resonant_obsidian_axe",
		p -> p.axe(RESONANT_OBSIDIAN_TOOL_MATERIAL, 6.0F, -3.0F).fireResistant()
	);
	public static final Item RESONANT_OBSIDIAN_SHOVEL = tool(
		"resonant_obsidian_shovel",
		p -> p.shovel(RESONANT_OBSIDIAN_TOOL_MATERIAL, 1.5F, -3.0F).fireResistant()
	);
	/**
	 * -2.5F is the lowest attack damage given to any hoe in this class.
	 */
	public static final Item RESONANT_OBSIDIAN_HOE = tool(
		"resonant_obsidian_hoe",
		p -> p.hoe(RESONANT_OBSIDIAN_TOOL_MATERIAL, -2.5F, 0.0F).fireResistant()
	);
	public static final Item RESONANT_OBSIDIAN_SPEAR = tool(
		"resonant_obsidian_spear",
		p -> p.spear(RESONANT_OBSIDIAN_TOOL_MATERIAL, 1.14F, 1.18F, 0.42F, 2.5F, 9.0F, 5.6F, 5.1F, 9.0F, 4.6F).fireResistant()
	);
	public static final Item RESONANT_OBSIDIAN_HELMET = armor(
		"resonant_obsidian_helmet", RESONANT_OBSIDIAN_ARMOR_MATERIAL, ArmorType.HELMET, true
	);
	public static final Item RESONANT_OBSIDIAN_CHESTPLATE = armor(
		"resonant_obsidian_chestplate", RESONANT_OBSIDIAN_ARMOR_MATERIAL, ArmorType.CHESTPLATE, true
	);
	public static final Item RESONANT_OBSIDIAN_LEGGINGS = armor(
		"resonant_obsidian_leggings", RESONANT_OBSIDIAN_ARMOR_MATERIAL, ArmorType.LEGGINGS, true
	);
	public static final Item RESONANT_OBSIDIAN_BOOTS = armor(
		"resonant_obsidian_boots", RESONANT_OBSIDIAN_ARMOR_MATERIAL, ArmorType.BOOTS, true
	);

	/**
	 * List order is the order the entries are appended to the building-blocks tab. Block entries
	 * are accepted as item-likes, so the BlockItem from registerBlock is what appears in the tab.
	 */
	private static final List<Block> BLOCKS = List.of(
		TIN_ORE,
		DEEPSLATE_TIN_ORE,
		SILVER_ORE,
		DEEPSLATE_SILVER_ORE,
		ROCK_SALT_ORE,
		SALTPETER_CRYSTAL,
		METEORITE_CORE,
		TIN_BLOCK,
		BRONZE_BLOCK,
		POLISHED_BRONZE,
		BRONZE_BRICKS,
		SILVER_BLOCK,
		ROCK_SALT_BLOCK,
		SALT_LICK,
		STARSTEEL_BLOCK,
		STEEL_BLOCK,
		CHORUS_CRYSTAL_ORE
	);

	/**
	 * Leaves out the three consumables, which go to the food tab, and the spyglass, which is in
	 * GEAR.
	 */
	private static final List<Item> MATERIALS = List.of(
		RAW_TIN,
		TIN_INGOT,
		BRONZE_INGOT,
		BRONZE_MECHANISM,
		STEEL_BILLET,
		STEEL_INGOT,
		OBSIDIAN_PLATE,
		TINNED_COOKWARE,
		RAW_SILVER,
		SILVER_INGOT,
		SILVER_COATING,
		SILVER_INK,
		SILVERED_REFERENCE,
		SILVERED_LENS,
		CEREMONIAL_SIGNET,
		SALTPETER,
		MINING_CHARGE,
		SMOKE_CHARGE,
		SIGNAL_FLARE,
		MINERAL_FERTILIZER,
		ROCK_SALT,
		STAR_IRON_FRAGMENT,
		STARSTEEL_INGOT,
		STARSTEEL_REINFORCEMENT,
		MAGNETIC_CORE,
		METEOR_KEY,
		CHORUS_CRYSTAL,
		RESONANT_CORE,
		RESONANT_UPGRADE_SMITHING_TEMPLATE
	);

	/**
	 * Sent to both the tools tab and the combat tab, so every entry shows up in two tabs.
	 */
	private static final List<Item> GEAR = List.of(
		BRONZE_SWORD,
		BRONZE_PICKAXE,
		BRONZE_AXE,
		BRONZE_SHOVEL,
		BRONZE_HOE,
		BRONZE_SPEAR,
		BRONZE_HELMET,
		BRONZE_CHESTPLATE,
		BRONZE_LEGGINGS,
		BRONZE_BOOTS,
		BRONZE_SHIELD,
		STEEL_SWORD,
		STEEL_PICKAXE,
		STEEL_AXE,
		STEEL_SHOVEL,
		STEEL_HOE,
		STEEL_SPEAR,
		STEEL_HELMET,
		STEEL_CHESTPLATE,
		STEEL_LEGGINGS,
		STEEL_BOOTS,
		OBSIDIAN_SWORD,
		OBSIDIAN_PICKAXE,
		OBSIDIAN_AXE,
		OBSIDIAN_SHOVEL,
		OBSIDIAN_HOE,
		OBSIDIAN_SPEAR,
		OBSIDIAN_HELMET,
		OBSIDIAN_CHESTPLATE,
		OBSIDIAN_LEGGINGS,
		OBSIDIAN_BOOTS,
		RESONANT_OBSIDIAN_SWORD,
		RESONANT_OBSIDIAN_PICKAXE,
		RESONANT_OBSIDIAN_AXE,
		RESONANT_OBSIDIAN_SHOVEL,
		RESONANT_OBSIDIAN_HOE,
		RESONANT_OBSIDIAN_SPEAR,
		RESONANT_OBSIDIAN_HELMET,
		RESONANT_OBSIDIAN_CHESTPLATE,
		RESONANT_OBSIDIAN_LEGGINGS,
		RESONANT_OBSIDIAN_BOOTS,
		SILVERED_SPYGLASS
	);

	/**
	 * Read and written only inside the synchronized initialize(), which lets it be a plain
	 * boolean.
	 */
	private static boolean initialized;

	private FantasyMineralContent() {
	}

	/**
	 * Touching the class for this call triggers the static registration first. The guard stops a
	 * second call from adding every listener again, which would list each entry twice in its tab.
	 */
	public static synchronized void initialize() {
		if (initialized) {
			return;
		}
		initialized = true;

		// Each listener appends its list to the end of the vanilla tab's existing contents
		// whenever that tab's display is built.
		CreativeModeTabEvents.modifyOutputEvent(INGREDIENTS)
			.register(entries -> MATERIALS.forEach(entries::accept));
		CreativeModeTabEvents.modifyOutputEvent(BUILDING)
			.register(entries -> BLOCKS.forEach(entries::accept));
		CreativeModeTabEvents.modifyOutputEvent(TOOLS)
			.register(entries -> GEAR.forEach(entries::accept));
		CreativeModeTabEvents.modifyOutputEvent(COMBAT)
			.register(entries -> GEAR.forEach(entries::accept));
		CreativeModeTabEvents.modifyOutputEvent(FOOD).register(entries -> {
			entries.accept(SALTED_RATION);
			entries.accept(ELECTROLYTE_DRINK);
			entries.accept(PURIFYING_DRAUGHT);
		});

		// Logged once, on the first call only.
		BraritecRpgMod.LOGGER.info(
			"Contenido mineral Forest registrado: estano, plata, salitre, halita y hierro estelar."
		);
	}

	/**
	 * ConstantInt makes the experience identical on every break; for example, METEORITE_CORE
	 * always yields 5. The new block gets the template's properties but gets its own id through
	 * setId.
	 */
	private static Block ore(String path, Block template, int experience) {
		return registerBlock(path, key -> new DropExperienceBlock(
			ConstantInt.of(experience),
			BlockBehaviour.Properties.ofFullCopy(template).setId(key)
		));
	}

	/**
	 * Same as ore() but without experience: a plain Block with the template's properties.
	 */
	private static Block block(String path, Block template) {
		return registerBlock(path, key -> new Block(
			BlockBehaviour.Properties.ofFullCopy(template).setId(key)
		));
	}

	/**
	 * The block and its item share one Identifier, each under its own registry key. The block is
	 * registered first because the BlockItem needs the instance. The factory receives the key
	 * because the properties must carry their id before construction.
	 */
	private static Block registerBlock(String path, Function<ResourceKey<Block>, Block> factory) {
		Identifier id = id(path);
		ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, id);
		Block block = Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(key));

		ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, id);
		// useBlockDescriptionPrefix makes the item use the block's translation key, so one name
		// entry covers both.
		Registry.register(
			BuiltInRegistries.ITEM,
			itemKey,
			new BlockItem(block, itemProperties(itemKey).useBlockDescriptionPrefix())
		);
		return block;
	}

	private static Item simple(String path) {
		return registerItem(path, key -> new Item(itemProperties(key)));
	}

	/**
	 * The caller's configuration is applied to fresh properties that already carry the id. For
	 * example, "resonant_obsidian_hoe" matches the prefix and gets a permanent glint, while
	 * "obsidian_hoe" does not; renaming a path changes this.
	 */
	private static Item tool(String path, UnaryOperator<Item.Properties> configuration) {
		return registerItem(path, key -> {
			Item.Properties properties = configuration.apply(itemProperties(key));
			if (path.startsWith("resonant_obsidian_")) {
				properties.component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
			}
			return new Item(properties);
		});
	}

	/**
	 * Applies the humanoid armour setup for the given material and slot. Fire resistance and the
	 * glint are then added according to the flag and the path prefix.
	 */
	private static Item armor(
		String path,
		ArmorMaterial material,
		ArmorType type,
		boolean fireproof
	) {
		return registerItem(path, key -> {
			Item.Properties properties = itemProperties(key).humanoidArmor(material, type);
			if (fireproof) {
				properties.fireResistant();
			}
			if (path.startsWith("resonant_obsidian_")) {
				properties.component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
			}
			return new Item(properties);
		});
	}

	/**
	 * The key is built before the factory runs so the factory can call setId with it. The result
	 * is the registered instance.
	 */
	private static Item registerItem(String path, Function<ResourceKey<Item>, Item> factory) {
		ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, id(path));
		return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(key));
	}

	/**
	 * Durability 600, repaired with the bronze tag, and equippable only in the off hand without
	 * swap-equipping. The banner patterns start empty.
	 */
	private static Item.Properties shieldProperties(ResourceKey<Item> key) {
		return itemProperties(key)
			.durability(600)
			.repairable(BRONZE_TOOL_MATERIALS)
			.equippableUnswappable(EquipmentSlot.OFFHAND)
			.component(DataComponents.BANNER_PATTERNS, BannerPatternLayers.EMPTY)
			.delayedComponent(DataComponents.BLOCKS_ATTACKS, registries -> new BlocksAttacks(
				0.27F,
				1.0F,
				List.of(new BlocksAttacks.DamageReduction(90.0F, Optional.empty(), 0.0F, 1.0F)),
				new BlocksAttacks.ItemDamageFunction(3.0F, 1.0F, 1.0F),
				Optional.of(registries.getOrThrow(DamageTypeTags.BYPASSES_SHIELD)),
				Optional.of(SoundEvents.SHIELD_BLOCK),
				Optional.of(SoundEvents.SHIELD_BREAK)
			))
			.component(DataComponents.BREAK_SOUND, SoundEvents.SHIELD_BREAK);
	}

	/**
	 * Every item and block item starts here, so each Item.Properties carries its registry id
	 * before any other setting.
	 */
	private static Item.Properties itemProperties(ResourceKey<Item> key) {
		return new Item.Properties().setId(key);
	}

	/**
	 * Uses the default namespace deliberately; it is the only id in this class outside the mod
	 * namespace.
	 */
	private static ResourceKey<CreativeModeTab> tab(String path) {
		return ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace(path));
	}

	/**
	 * Public so other classes can build ids in the same namespace used for every block, item and
	 * tag here.
	 */
	public static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("braritec_rpg", path);
	}
}
