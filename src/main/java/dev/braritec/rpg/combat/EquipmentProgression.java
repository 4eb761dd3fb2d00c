/*
 * Builds replacement item data for vanilla tools, armor and the shield, and defines tool and armor
 * materials for the bronze, steel, obsidian and resonant obsidian stages. Two static tables map
 * each covered vanilla item to a profile: a tier plus family for tools, or a material plus slot
 * for armor. vanillaOverrides looks the item up in both tables and puts durability,
 * enchantability, attribute modifiers and mining rules into one DataComponentMap. Static fields
 * initialize top to bottom, so tags and asset keys are declared before the materials and tables
 * that read them.
 */
package dev.braritec.rpg.combat;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SwingAnimationType;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.KineticWeapon;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.enchantment.Enchantable;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.EquipmentAsset;
import net.minecraft.world.item.equipment.EquipmentAssets;
import net.minecraft.world.level.block.Block;

public final class EquipmentProgression {
    /**
     * Shared by blockTag, itemTag and equipmentAsset, so changing it renames every tag and asset
     * key below, and data files must use the same namespace.
     */
    public static final String NAMESPACE = "braritec_rpg";
    /**
     * Equipment asset keys passed to the stage armor materials. They must be initialized before
     * those materials because armor() reads them during static initialization.
     */
    public static final ResourceKey<EquipmentAsset> BRONZE_EQUIPMENT_ASSET = equipmentAsset("bronze");
    public static final ResourceKey<EquipmentAsset> STEEL_EQUIPMENT_ASSET = equipmentAsset("steel");
    public static final ResourceKey<EquipmentAsset> OBSIDIAN_EQUIPMENT_ASSET = equipmentAsset("obsidian");
    public static final ResourceKey<EquipmentAsset> RESONANT_OBSIDIAN_EQUIPMENT_ASSET = equipmentAsset("resonant_obsidian");
    /**
     * Block tags for what each stage may not harvest. Tier supplies them to the deniesDrops rule
     * in miningTool, and BRONZE_TOOL_MATERIAL uses the bronze one.
     */
    public static final TagKey<Block> INCORRECT_FOR_STONE_STAGE = blockTag("incorrect_for_stone_progression");
    public static final TagKey<Block> INCORRECT_FOR_COPPER_STAGE = blockTag("incorrect_for_copper_progression");
    public static final TagKey<Block> INCORRECT_FOR_BRONZE_STAGE = blockTag("incorrect_for_bronze_progression");
    public static final TagKey<Block> INCORRECT_FOR_IRON_STAGE = blockTag("incorrect_for_iron_progression");
    /**
     * Item tags that serve as repair ingredients for both the tool material and the armor material
     * of the same stage.
     */
    public static final TagKey<Item> BRONZE_MATERIALS = itemTag("bronze_tool_materials");
    public static final TagKey<Item> STEEL_MATERIALS = itemTag("steel_tool_materials");
    public static final TagKey<Item> OBSIDIAN_MATERIALS = itemTag("obsidian_tool_materials");
    public static final TagKey<Item> RESONANT_OBSIDIAN_MATERIALS = itemTag("resonant_obsidian_tool_materials");
    /**
     * Arguments follow ToolMaterial's record order: incorrect-block tag, durability, mining speed,
     * attack damage bonus, enchantment value, repair items. Steel reuses the iron incorrect-block
     * tag, and both obsidian stages reuse the netherite one.
     */
    public static final ToolMaterial BRONZE_TOOL_MATERIAL = new ToolMaterial(INCORRECT_FOR_BRONZE_STAGE, 560, 6.25f, 2.5f, 14, BRONZE_MATERIALS);
    public static final ToolMaterial STEEL_TOOL_MATERIAL = new ToolMaterial(BlockTags.INCORRECT_FOR_IRON_TOOL, 1000, 7.5f, 3.5f, 12, STEEL_MATERIALS);
    public static final ToolMaterial OBSIDIAN_TOOL_MATERIAL = new ToolMaterial(BlockTags.INCORRECT_FOR_NETHERITE_TOOL, 1850, 8.75f, 4.5f, 9, OBSIDIAN_MATERIALS);
    public static final ToolMaterial RESONANT_OBSIDIAN_TOOL_MATERIAL = new ToolMaterial(BlockTags.INCORRECT_FOR_NETHERITE_TOOL, 2700, 9.75f, 5.5f, 12, RESONANT_OBSIDIAN_MATERIALS);
    /**
     * armor() arguments are durability factor, boots, leggings, chestplate and helmet defense,
     * enchantability, equip sound, toughness, knockback resistance, repair tag and asset key.
     */
    public static final ArmorMaterial BRONZE_ARMOR_MATERIAL = armor(22, 2, 5, 6, 2, 14,
        SoundEvents.ARMOR_EQUIP_COPPER, 0.0f, 0.0f, BRONZE_MATERIALS, BRONZE_EQUIPMENT_ASSET);
    public static final ArmorMaterial STEEL_ARMOR_MATERIAL = armor(32, 3, 5, 7, 3, 12,
        SoundEvents.ARMOR_EQUIP_IRON, 1.0f, 0.0f, STEEL_MATERIALS, STEEL_EQUIPMENT_ASSET);
    public static final ArmorMaterial OBSIDIAN_ARMOR_MATERIAL = armor(44, 3, 6, 8, 3, 9,
        SoundEvents.ARMOR_EQUIP_NETHERITE, 3.0f, 0.05f, OBSIDIAN_MATERIALS, OBSIDIAN_EQUIPMENT_ASSET);
    public static final ArmorMaterial RESONANT_OBSIDIAN_ARMOR_MATERIAL = armor(58, 3, 6, 9, 3, 12,
        SoundEvents.ARMOR_EQUIP_NETHERITE, 4.5f, 0.12f, RESONANT_OBSIDIAN_MATERIALS, RESONANT_OBSIDIAN_EQUIPMENT_ASSET);
    /**
     * Private materials for vanilla armor, read only through VANILLA_ARMOR so that vanilla pieces
     * get these stats in place of their defaults.
     */
    private static final ArmorMaterial COPPER_ARMOR = armor(13, 1, 4, 5, 2, 13,
        SoundEvents.ARMOR_EQUIP_COPPER, 0.0f, 0.0f, ItemTags.REPAIRS_COPPER_ARMOR, EquipmentAssets.COPPER);
    private static final ArmorMaterial GOLD_ARMOR = armor(17, 2, 4, 5, 2, 22,
        SoundEvents.ARMOR_EQUIP_GOLD, 0.0f, 0.0f, ItemTags.REPAIRS_GOLD_ARMOR, EquipmentAssets.GOLD);
    private static final ArmorMaterial CHAIN_ARMOR = armor(20, 2, 4, 6, 2, 12,
        SoundEvents.ARMOR_EQUIP_CHAIN, 0.0f, 0.0f, ItemTags.REPAIRS_CHAIN_ARMOR, EquipmentAssets.CHAINMAIL);
    private static final ArmorMaterial IRON_ARMOR = armor(27, 2, 5, 7, 3, 14,
        SoundEvents.ARMOR_EQUIP_IRON, 0.0f, 0.0f, ItemTags.REPAIRS_IRON_ARMOR, EquipmentAssets.IRON);
    private static final ArmorMaterial DIAMOND_ARMOR = armor(38, 3, 6, 8, 3, 10,
        SoundEvents.ARMOR_EQUIP_DIAMOND, 2.0f, 0.0f, ItemTags.REPAIRS_DIAMOND_ARMOR, EquipmentAssets.DIAMOND);
    private static final ArmorMaterial NETHERITE_ARMOR = armor(50, 3, 6, 8, 3, 15,
        SoundEvents.ARMOR_EQUIP_NETHERITE, 4.0f, 0.1f, ItemTags.REPAIRS_NETHERITE_ARMOR, EquipmentAssets.NETHERITE);
    /**
     * Map.ofEntries throws on a duplicate key during class initialization, so each item may appear
     * only once. Items missing from this table get no tool overrides.
     */
    private static final Map<Item, ToolProfile> VANILLA_TOOLS = Map.ofEntries(
        tool(Items.WOODEN_SWORD, Tier.WOOD, Family.SWORD),
        tool(Items.WOODEN_PICKAXE, Tier.WOOD, Family.PICKAXE),
        tool(Items.WOODEN_AXE, Tier.WOOD, Family.AXE),
        tool(Items.WOODEN_SHOVEL, Tier.WOOD, Family.SHOVEL),
        tool(Items.WOODEN_HOE, Tier.WOOD, Family.HOE),
        tool(Items.WOODEN_SPEAR, Tier.WOOD, Family.SPEAR),
        tool(Items.STONE_SWORD, Tier.STONE, Family.SWORD),
        tool(Items.STONE_PICKAXE, Tier.STONE, Family.PICKAXE),
        tool(Items.STONE_AXE, Tier.STONE, Family.AXE),
        tool(Items.STONE_SHOVEL, Tier.STONE, Family.SHOVEL),
        tool(Items.STONE_HOE, Tier.STONE, Family.HOE),
        tool(Items.STONE_SPEAR, Tier.STONE, Family.SPEAR),
        tool(Items.COPPER_SWORD, Tier.COPPER, Family.SWORD),
        tool(Items.COPPER_PICKAXE, Tier.COPPER, Family.PICKAXE),
        tool(Items.COPPER_AXE, Tier.COPPER, Family.AXE),
        tool(Items.COPPER_SHOVEL, Tier.COPPER, Family.SHOVEL),
        tool(Items.COPPER_HOE, Tier.COPPER, Family.HOE),
        tool(Items.COPPER_SPEAR, Tier.COPPER, Family.SPEAR),
        tool(Items.GOLDEN_SWORD, Tier.GOLD, Family.SWORD),
        tool(Items.GOLDEN_PICKAXE, Tier.GOLD, Family.PICKAXE),
        tool(Items.GOLDEN_AXE, Tier.GOLD, Family.AXE),
        tool(Items.GOLDEN_SHOVEL, Tier.GOLD, Family.SHOVEL),
        tool(Items.GOLDEN_HOE, Tier.GOLD, Family.HOE),
        tool(Items.GOLDEN_SPEAR, Tier.GOLD, Family.SPEAR),
        tool(Items.IRON_SWORD, Tier.IRON, Family.SWORD),
        tool(Items.IRON_PICKAXE, Tier.IRON, Family.PICKAXE),
        tool(Items.IRON_AXE, Tier.IRON, Family.AXE),
        tool(Items.IRON_SHOVEL, Tier.IRON, Family.SHOVEL),
        tool(Items.IRON_HOE, Tier.IRON, Family.HOE),
        tool(Items.IRON_SPEAR, Tier.IRON, Family.SPEAR),
        tool(Items.DIAMOND_SWORD, Tier.DIAMOND, Family.SWORD),
        tool(Items.DIAMOND_PICKAXE, Tier.DIAMOND, Family.PICKAXE),
        tool(Items.DIAMOND_AXE, Tier.DIAMOND, Family.AXE),
        tool(Items.DIAMOND_SHOVEL, Tier.DIAMOND, Family.SHOVEL),
        tool(Items.DIAMOND_HOE, Tier.DIAMOND, Family.HOE),
        tool(Items.DIAMOND_SPEAR, Tier.DIAMOND, Family.SPEAR),
        tool(Items.NETHERITE_SWORD, Tier.NETHERITE, Family.SWORD),
        tool(Items.NETHERITE_PICKAXE, Tier.NETHERITE, Family.PICKAXE),
        tool(Items.NETHERITE_AXE, Tier.NETHERITE, Family.AXE),
        tool(Items.NETHERITE_SHOVEL, Tier.NETHERITE, Family.SHOVEL),
        tool(Items.NETHERITE_HOE, Tier.NETHERITE, Family.HOE),
        tool(Items.NETHERITE_SPEAR, Tier.NETHERITE, Family.SPEAR)
    );
    /**
     * Only the armor pieces listed here are overridden. Any other armor item passes through
     * vanillaOverrides without armor components.
     */
    private static final Map<Item, ArmorProfile> VANILLA_ARMOR = Map.ofEntries(
        armor(Items.COPPER_HELMET, COPPER_ARMOR, ArmorType.HELMET),
        armor(Items.COPPER_CHESTPLATE, COPPER_ARMOR, ArmorType.CHESTPLATE),
        armor(Items.COPPER_LEGGINGS, COPPER_ARMOR, ArmorType.LEGGINGS),
        armor(Items.COPPER_BOOTS, COPPER_ARMOR, ArmorType.BOOTS),
        armor(Items.GOLDEN_HELMET, GOLD_ARMOR, ArmorType.HELMET),
        armor(Items.GOLDEN_CHESTPLATE, GOLD_ARMOR, ArmorType.CHESTPLATE),
        armor(Items.GOLDEN_LEGGINGS, GOLD_ARMOR, ArmorType.LEGGINGS),
        armor(Items.GOLDEN_BOOTS, GOLD_ARMOR, ArmorType.BOOTS),
        armor(Items.CHAINMAIL_HELMET, CHAIN_ARMOR, ArmorType.HELMET),
        armor(Items.CHAINMAIL_CHESTPLATE, CHAIN_ARMOR, ArmorType.CHESTPLATE),
        armor(Items.CHAINMAIL_LEGGINGS, CHAIN_ARMOR, ArmorType.LEGGINGS),
        armor(Items.CHAINMAIL_BOOTS, CHAIN_ARMOR, ArmorType.BOOTS),
        armor(Items.IRON_HELMET, IRON_ARMOR, ArmorType.HELMET),
        armor(Items.IRON_CHESTPLATE, IRON_ARMOR, ArmorType.CHESTPLATE),
        armor(Items.IRON_LEGGINGS, IRON_ARMOR, ArmorType.LEGGINGS),
        armor(Items.IRON_BOOTS, IRON_ARMOR, ArmorType.BOOTS),
        armor(Items.DIAMOND_HELMET, DIAMOND_ARMOR, ArmorType.HELMET),
        armor(Items.DIAMOND_CHESTPLATE, DIAMOND_ARMOR, ArmorType.CHESTPLATE),
        armor(Items.DIAMOND_LEGGINGS, DIAMOND_ARMOR, ArmorType.LEGGINGS),
        armor(Items.DIAMOND_BOOTS, DIAMOND_ARMOR, ArmorType.BOOTS),
        armor(Items.NETHERITE_HELMET, NETHERITE_ARMOR, ArmorType.HELMET),
        armor(Items.NETHERITE_CHESTPLATE, NETHERITE_ARMOR, ArmorType.CHESTPLATE),
        armor(Items.NETHERITE_LEGGINGS, NETHERITE_ARMOR, ArmorType.LEGGINGS),
        armor(Items.NETHERITE_BOOTS, NETHERITE_ARMOR, ArmorType.BOOTS)
    );

    /**
     * Private and empty because the class holds only static data and helpers.
     */
    private EquipmentProgression() {
    }

    /**
     * Returns an empty map for items found in neither table and not the shield. The tool and armor
     * blocks each set MAX_DAMAGE, ENCHANTABLE and ATTRIBUTE_MODIFIERS, and the two tables share no
     * item, so the blocks never overwrite each other.
     */
    public static DataComponentMap vanillaOverrides(Item item) {
        DataComponentMap.Builder result = DataComponentMap.builder();
        ToolProfile tool = VANILLA_TOOLS.get(item);
        if (tool != null) {
            Tier tier = tool.tier();
            // Durability comes straight from the tier, for example 720 for any IRON tool.
            result.set(DataComponents.MAX_DAMAGE, tier.durability());
            result.set(DataComponents.ENCHANTABLE, new Enchantable(tier.enchantability()));
            result.set(DataComponents.ATTRIBUTE_MODIFIERS, attributes(tool));
            // Sword and spear families carry a null tag, so they get no TOOL component and keep
            // mining behaviour from elsewhere.
            TagKey<Block> mineable = tool.family().mineableTag();
            if (mineable != null) {
                result.set(DataComponents.TOOL, miningTool(tier, mineable));
            }
            // Only the golden spear receives kinetic and animation components here, so spears of
            // other tiers keep their existing ones. Its 0.65 second delay becomes 13 ticks in
            // spearKinetics.
            if (item == Items.GOLDEN_SPEAR) {
                result.set(DataComponents.KINETIC_WEAPON, spearKinetics(0.65f, 3.25f, 11.5f, 7.5f, 12.0f));
                result.set(DataComponents.ATTACK_ANIMATION, new SwingAnimation(SwingAnimationType.STAB, 18));
                result.set(DataComponents.INTERACT_ANIMATION, new SwingAnimation(SwingAnimationType.STAB, 18));
            }
        }

        ArmorProfile armor = VANILLA_ARMOR.get(item);
        if (armor != null) {
            // ArmorType.getDurability scales the material's durability factor by the slot's own
            // unit, so pieces of one material differ by slot.
            result.set(DataComponents.MAX_DAMAGE, armor.type().getDurability(armor.material().durability()));
            // createAttributes builds the slot's armor, toughness and knockback resistance
            // modifiers from the material's defense map.
            result.set(DataComponents.ATTRIBUTE_MODIFIERS, armor.material().createAttributes(armor.type()));
            result.set(DataComponents.ENCHANTABLE, new Enchantable(armor.material().enchantmentValue()));
        }
        // Checked separately from both tables, so the shield always ends up with 720 durability
        // and nothing else from this method.
        if (item == Items.SHIELD) {
            result.set(DataComponents.MAX_DAMAGE, 720);
        }
        return result.build();
    }

    /**
     * Produces the total attack damage and attacks per second for the family and passes both to
     * weaponAttributes. Sword, pickaxe, shovel and spear add the tier bonus to a fixed base, while
     * axe and hoe take absolute values from the tier. For example, an IRON sword gets 4 + 3 = 7
     * damage at 1.6 attacks per second.
     */
    private static ItemAttributeModifiers attributes(ToolProfile profile) {
        Tier tier = profile.tier();
        double damage = switch (profile.family()) {
            case SWORD -> 4.0D + tier.attackBonus();
            case PICKAXE -> 2.0D + tier.attackBonus();
            case AXE -> tier.axeDamage();
            case SHOVEL -> 2.5D + tier.attackBonus();
            case HOE -> tier.hoeDamage();
            case SPEAR -> 1.0D + tier.attackBonus();
        };
        double speed = switch (profile.family()) {
            case SWORD -> 1.6D;
            case PICKAXE -> 1.2D;
            case AXE -> tier.axeSpeed();
            case SHOVEL -> 1.0D;
            case HOE -> tier.hoeSpeed();
            // The spear's attack rate is the reciprocal of the tier duration. WOOD at 0.65 gives
            // about 1.54 attacks per second and NETHERITE at 1.15 about 0.87, and every tier's
            // duration is non-zero.
            case SPEAR -> 1.0D / tier.spearDuration();
        };
        return weaponAttributes(damage, speed);
    }

    // Modifiers are relative to the base attack damage of 1 and base attack speed of 4.
    private static ItemAttributeModifiers weaponAttributes(double totalDamage, double attacksPerSecond) {
        // Turns totals into offsets. A total of 7 damage becomes +6, and a rate of 1.6 becomes
        // -2.4. The modifiers reuse the item base modifier IDs and apply only in the main hand.
        return ItemAttributeModifiers.builder()
            .add(Attributes.ATTACK_DAMAGE,
                new AttributeModifier(Item.BASE_ATTACK_DAMAGE_ID, totalDamage - 1.0D, AttributeModifier.Operation.ADD_VALUE),
                EquipmentSlotGroup.MAINHAND)
            .add(Attributes.ATTACK_SPEED,
                new AttributeModifier(Item.BASE_ATTACK_SPEED_ID, attacksPerSecond - 4.0D, AttributeModifier.Operation.ADD_VALUE),
                EquipmentSlotGroup.MAINHAND)
            .build();
    }

    /**
     * Rules are checked in list order, so denying drops for the tier's incorrect blocks comes
     * before the mining rule and wins for blocks in both tags. Other blocks mine at speed 1.0,
     * each mined block costs 1 durability, and the final flag lets the tool break blocks in
     * creative mode.
     */
    private static Tool miningTool(Tier tier, TagKey<Block> mineable) {
        Registry<Block> blocks = BuiltInRegistries.BLOCK;
        return new Tool(
            List.of(
                Tool.Rule.deniesDrops(blocks.getOrThrow(tier.incorrectBlocks())),
                Tool.Rule.minesAndDrops(blocks.getOrThrow(mineable), tier.miningSpeed())
            ),
            1.0F,
            1,
            true
        );
    }

    /**
     * Durations are given in seconds and multiplied by 20 to get ticks. The int cast truncates, so
     * 3.25 seconds gives 65 ticks and 12.0 seconds gives 240.
     */
    private static KineticWeapon spearKinetics(float delay, float dismountTime, float dismountThreshold, float knockbackThreshold, float damageTime) {
        return new KineticWeapon(
            10,
            (int) (delay * 20.0f),
            KineticWeapon.Condition.ofAttackerSpeed((int) (dismountTime * 20.0f), dismountThreshold),
            KineticWeapon.Condition.ofAttackerSpeed(102, knockbackThreshold),
            KineticWeapon.Condition.ofRelativeSpeed((int) (damageTime * 20.0f), 4.6f),
            0.38f,
            0.88f,
            Optional.of(SoundEvents.SPEAR_USE),
            Optional.of(SoundEvents.SPEAR_HIT)
        );
    }

    /**
     * The BODY slot copies the chestplate value. Every ArmorType key is present, so lookups by any
     * slot find a defense number.
     */
    private static ArmorMaterial armor(int durability, int boots, int legs, int chest, int helmet, int enchantability,
                                       Holder<SoundEvent> equipSound, float toughness, float knockback,
                                       TagKey<Item> repairs, ResourceKey<EquipmentAsset> asset) {
        return new ArmorMaterial(
            durability,
            Map.of(
                ArmorType.BOOTS, boots,
                ArmorType.LEGGINGS, legs,
                ArmorType.CHESTPLATE, chest,
                ArmorType.HELMET, helmet,
                ArmorType.BODY, chest
            ),
            enchantability,
            equipSound,
            toughness,
            knockback,
            repairs,
            asset
        );
    }

    /**
     * Helper that builds one entry for VANILLA_TOOLS.
     */
    private static Map.Entry<Item, ToolProfile> tool(Item item, Tier tier, Family family) {
        return Map.entry(item, new ToolProfile(tier, family));
    }

    /**
     * Helper that builds one entry for VANILLA_ARMOR. Java picks it over the eleven-argument
     * material factory by argument count and type.
     */
    private static Map.Entry<Item, ArmorProfile> armor(Item item, ArmorMaterial material, ArmorType type) {
        return Map.entry(item, new ArmorProfile(material, type));
    }

    /**
     * Creates a block tag key in NAMESPACE. Whether the tag has contents depends on data files,
     * not on this code.
     */
    private static TagKey<Block> blockTag(String path) {
        return TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath(NAMESPACE, path));
    }

    private static TagKey<Item> itemTag(String path) {
        return TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath(NAMESPACE, path));
    }

    /**
     * Asset keys sit under EquipmentAssets.ROOT_ID, in the same registry space as the vanilla keys
     * used above.
     */
    private static ResourceKey<EquipmentAsset> equipmentAsset(String path) {
        return ResourceKey.create(EquipmentAssets.ROOT_ID, Identifier.fromNamespaceAndPath(NAMESPACE, path));
    }

    /**
     * Pairs a tier with a family, and attributes and vanillaOverrides branch on both.
     */
    private record ToolProfile(Tier tier, Family family) {
    }

    /**
     * Pairs an armor material with the slot it fills, which picks the durability scaling and the
     * defense value.
     */
    private record ArmorProfile(ArmorMaterial material, ArmorType type) {
    }

    /**
     * Each family holds the block tag its tool mines well, or null when vanillaOverrides should
     * add no TOOL component.
     */
    private enum Family {
        SWORD(null),
        PICKAXE(BlockTags.MINEABLE_WITH_PICKAXE),
        AXE(BlockTags.MINEABLE_WITH_AXE),
        SHOVEL(BlockTags.MINEABLE_WITH_SHOVEL),
        HOE(BlockTags.MINEABLE_WITH_HOE),
        SPEAR(null);

        private final TagKey<Block> mineableTag;

        Family(TagKey<Block> mineableTag) {
            this.mineableTag = mineableTag;
        }

        TagKey<Block> mineableTag() {
            return mineableTag;
        }
    }

    /**
     * Per-tier stats in constructor order: durability, mining speed, attack bonus, enchantability,
     * axe damage, axe attack rate, hoe damage, hoe attack rate, spear duration, incorrect-block
     * tag. GOLD shares COPPER's incorrect-block tag, so both harvest the same blocks.
     */
    public enum Tier {
        WOOD(96, 2.0f, 0.0f, 15, 7.0f, 0.8f, 1.0f, 1.0f, 0.65f, BlockTags.INCORRECT_FOR_WOODEN_TOOL),
        STONE(192, 4.0f, 1.0f, 5, 8.0f, 0.8f, 1.5f, 2.0f, 0.75f, INCORRECT_FOR_STONE_STAGE),
        COPPER(288, 5.0f, 1.5f, 13, 8.5f, 0.8f, 2.0f, 2.0f, 0.85f, INCORRECT_FOR_COPPER_STAGE),
        GOLD(400, 5.5f, 2.0f, 22, 9.0f, 0.85f, 2.25f, 2.5f, 0.9f, INCORRECT_FOR_COPPER_STAGE),
        IRON(720, 7.0f, 3.0f, 14, 10.0f, 0.9f, 3.0f, 3.0f, 0.95f, INCORRECT_FOR_IRON_STAGE),
        DIAMOND(1561, 8.5f, 4.0f, 10, 11.0f, 1.0f, 4.0f, 4.0f, 1.05f, BlockTags.INCORRECT_FOR_DIAMOND_TOOL),
        NETHERITE(2300, 9.25f, 5.0f, 15, 12.0f, 1.0f, 5.0f, 4.0f, 1.15f, BlockTags.INCORRECT_FOR_NETHERITE_TOOL);

        private final int durability;
        private final float miningSpeed;
        private final float attackBonus;
        private final int enchantability;
        /**
         * Axe and hoe damage are full totals rather than bonuses, because attributes uses them
         * without adding a family base.
         */
        private final float axeDamage;
        private final float axeSpeed;
        private final float hoeDamage;
        private final float hoeSpeed;
        /**
         * Used as a divisor for spear attack speed, so it must stay above zero.
         */
        private final float spearDuration;
        private final TagKey<Block> incorrectBlocks;

        Tier(int durability, float miningSpeed, float attackBonus, int enchantability, float axeDamage,
             float axeSpeed, float hoeDamage, float hoeSpeed, float spearDuration, TagKey<Block> incorrectBlocks) {
            this.durability = durability;
            this.miningSpeed = miningSpeed;
            this.attackBonus = attackBonus;
            this.enchantability = enchantability;
            this.axeDamage = axeDamage;
            this.axeSpeed = axeSpeed;
            this.hoeDamage = hoeDamage;
            this.hoeSpeed = hoeSpeed;
            this.spearDuration = spearDuration;
            this.incorrectBlocks = incorrectBlocks;
        }

        public int durability() {
            return durability;
        }

        /**
         * Passed to Tool.Rule.minesAndDrops as the speed for blocks in the family's mineable tag.
         */
        public float miningSpeed() {
            return miningSpeed;
        }

        public float attackBonus() {
            return attackBonus;
        }

        public int enchantability() {
            return enchantability;
        }

        /**
         * Package-private accessors used only by attributes. The public ones expose stats that
         * other code may read.
         */
        float axeDamage() {
            return axeDamage;
        }

        float axeSpeed() {
            return axeSpeed;
        }

        float hoeDamage() {
            return hoeDamage;
        }

        float hoeSpeed() {
            return hoeSpeed;
        }

        float spearDuration() {
            return spearDuration;
        }

        /**
         * Supplies the deniesDrops rule in miningTool, which takes priority over the mining rule.
         */
        public TagKey<Block> incorrectBlocks() {
            return incorrectBlocks;
        }
    }
}
