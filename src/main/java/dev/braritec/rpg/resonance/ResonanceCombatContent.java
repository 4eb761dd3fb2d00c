/*
 * Registers, as soon as the class is loaded, an enchanted stone ammunition item, a wand and a
 * staff for every ResonanceTier, and a ladder of shields, all under the braritec_rpg namespace.
 * Every item passes through register, which builds the registry key first and hands it to a
 * factory so the item's properties carry its id. Wands and staffs share weaponProperties for
 * durability, enchantability and repair material, and shields share shieldProperties for their
 * blocking behavior. initialize only adds the items to two vanilla creative tabs and must run once
 * during mod setup; calling it also loads the class, which runs all the registrations.
 */
package dev.braritec.rpg.resonance;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.mineral.FantasyMineralContent;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.storage.loot.providers.number.ints.ContextIntProviders;

/** Registers the enchanted stone ammunition, the wands and staffs of every tier, and the shields. */
public final class ResonanceCombatContent {
    /**
     * These keys use the default namespace, so they point at the vanilla ingredients and combat
     * tabs and not at tabs of this mod.
     */
    private static final ResourceKey<CreativeModeTab> INGREDIENTS = tab("ingredients");
    private static final ResourceKey<CreativeModeTab> COMBAT = tab("combat");
    /**
     * EnumMap iterates in ResonanceTier declaration order, so the combat tab lists wands from WOOD
     * up to RESONANT_OBSIDIAN.
     */
    private static final Map<ResonanceTier, Item> WANDS = new EnumMap<>(ResonanceTier.class);
    private static final Map<ResonanceTier, Item> STAFFS = new EnumMap<>(ResonanceTier.class);
    /**
     * The shield helpers fill this list as each shield registers. It must be declared above the
     * shield fields: static fields initialize top to bottom, and a list still null here would
     * throw on the first add.
     */
    private static final List<Item> SHIELDS = new ArrayList<>();
    /**
     * Stacks to 64, and it is the only ammunition that the wand and staff predicates in the static
     * block accept.
     */
    public static final Item ENCHANTED_STONE = register("enchanted_stone",
            key -> new EnchantedStoneItem(properties(key).stacksTo(64)));
    /**
     * The arguments are durability, block delay in seconds, repair material and fire resistance.
     * Durability rises and delay falls along the ladder, from 180 and .35 for wood to 1700 and .18
     * for resonant obsidian.
     */
    public static final Item WOODEN_SHIELD = shield("wooden_shield", 180, .35F, ItemTags.PLANKS, false);
    public static final Item STONE_SHIELD = shield("stone_shield", 300, .33F, ItemTags.STONE_TOOL_MATERIALS, false);
    public static final Item COPPER_SHIELD = shield("copper_shield", 420, .30F, Items.COPPER_INGOT, false);
    public static final Item GOLD_SHIELD = shield("gold_shield", 500, .28F, Items.GOLD_INGOT, false);
    /** Registered under the legacy id but left out of the creative tab shield list. */
    public static final Item LEGACY_IRON_SHIELD = legacyShield("iron_shield", 720, Items.IRON_INGOT);
    public static final Item STEEL_SHIELD = shield("steel_shield", 850, .25F, FantasyMineralContent.STEEL_INGOT, false);
    public static final Item DIAMOND_SHIELD = shield("diamond_shield", 1000, .23F, Items.DIAMOND, false);
    /**
     * The last three shields pass true, so they are made fire resistant.
     */
    public static final Item OBSIDIAN_SHIELD = shield("obsidian_shield", 1200, .22F, FantasyMineralContent.OBSIDIAN_PLATE, true);
    public static final Item NETHERITE_SHIELD = shield("netherite_shield", 1450, .20F, Items.NETHERITE_INGOT, true);
    public static final Item RESONANT_OBSIDIAN_SHIELD = shield("resonant_obsidian_shield", 1700, .18F,
            FantasyMineralContent.CHORUS_CRYSTAL, true);
    private static boolean initialized;

    static {
        // Runs after ENCHANTED_STONE is assigned, and the ammunition predicates read it only when
        // a stack is tested. Each id is the lower-cased tier name plus a suffix, so
        // RESONANT_OBSIDIAN gives resonant_obsidian_wand and resonant_obsidian_staff.
        for (ResonanceTier tier : ResonanceTier.values()) {
            String material = tier.name().toLowerCase(Locale.ROOT);
            WANDS.put(tier, register(material + "_wand", key -> new WandItem(weaponProperties(key, tier,
                    tier.wandDurability()), tier, stack -> stack.is(ENCHANTED_STONE))));
            STAFFS.put(tier, register(material + "_staff", key -> new StaffItem(weaponProperties(key, tier,
                    tier.staffDurability()), tier, stack -> stack.is(ENCHANTED_STONE))));
        }
    }
    private ResonanceCombatContent() {}

    /**
     * The initialized flag and synchronized make a second call return early. Without them the tab
     * listeners would register again and every item would be listed twice.
     */
    public static synchronized void initialize() {
        if (initialized) return;
        initialized = true;
        CreativeModeTabEvents.modifyOutputEvent(INGREDIENTS).register(entries ->
                entries.accept(ENCHANTED_STONE));
        // The tab order is ammunition, then all wands, then all staffs, then shields in
        // registration order.
        CreativeModeTabEvents.modifyOutputEvent(COMBAT).register(entries -> {
            entries.accept(ENCHANTED_STONE);
            WANDS.values().forEach(entries::accept);
            STAFFS.values().forEach(entries::accept);
            SHIELDS.forEach(entries::accept);
        });
        BraritecRpgMod.LOGGER.info(
                "Arsenal de resonancia registrado: 11 varitas, 11 bastones y progresion de escudos sin hierro duplicado.");
    }

    /**
     * Every tier has an entry once the class has loaded, so these return null only for a null
     * tier.
     */
    public static Item wand(ResonanceTier tier) { return WANDS.get(tier); }
    public static Item staff(ResonanceTier tier) { return STAFFS.get(tier); }
    /**
     * Wand and staff share this method and differ only in the durability passed in; the tier fixes
     * enchantability and the repair ingredient. A tier with no case below gets no repair
     * ingredient. OBSIDIAN and the tiers above it are fire resistant, and RESONANT_OBSIDIAN always
     * shows the enchantment glint.
     */
    private static Item.Properties weaponProperties(ResourceKey<Item> key, ResonanceTier tier, int durability) {
        Item.Properties properties = properties(key).durability(durability).enchantable(tier.enchantability());
        switch (tier) {
            case WOOD -> properties.repairable(ItemTags.PLANKS);
            case STONE -> properties.repairable(ItemTags.STONE_TOOL_MATERIALS);
            case COPPER -> properties.repairable(Items.COPPER_INGOT);
            case GOLD -> properties.repairable(Items.GOLD_INGOT);
            case BRONZE -> properties.repairable(FantasyMineralContent.BRONZE_TOOL_MATERIALS);
            case IRON -> properties.repairable(Items.IRON_INGOT);
            case STEEL -> properties.repairable(FantasyMineralContent.STEEL_TOOL_MATERIALS);
            case DIAMOND -> properties.repairable(Items.DIAMOND);
            case OBSIDIAN -> properties.repairable(FantasyMineralContent.OBSIDIAN_TOOL_MATERIALS).fireResistant();
            case NETHERITE -> properties.repairable(Items.NETHERITE_INGOT).fireResistant();
            case RESONANT_OBSIDIAN -> properties.repairable(FantasyMineralContent.CHORUS_CRYSTAL).fireResistant()
                    .component(net.minecraft.core.component.DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        }
        return properties;
    }
    /**
     * Overload for a single repair item. Only the resonant obsidian shield matches the prefix, so
     * only it gets the forced glint, like its wand and staff.
     */
    private static Item shield(String path, int durability, float delay, Item repair, boolean fireproof) {
        Item item = register(path, key -> {
            Item.Properties properties = shieldProperties(key, durability, delay, fireproof).repairable(repair);
            if (path.startsWith("resonant_obsidian_")) properties.component(
                    net.minecraft.core.component.DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
            return new ShieldItem(properties);
        });
        SHIELDS.add(item);
        return item;
    }
    /**
     * Overload for a repair tag, used by the wooden and stone shields. No glint check is needed
     * here.
     */
    private static Item shield(String path, int durability, float delay, TagKey<Item> repair, boolean fireproof) {
        Item item = register(path, key -> new ShieldItem(shieldProperties(key, durability, delay, fireproof)
                .repairable(repair)));
        SHIELDS.add(item);
        return item;
    }
    /**
     * Registers directly rather than through register, so SHIELDS never receives this item.
     */
    private static Item legacyShield(String path, int durability, Item repair) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, id(path));
        return Registry.register(BuiltInRegistries.ITEM, key, new ShieldItem(shieldProperties(key, durability,
                .25F, false).repairable(repair)));
    }
    /**
     * Every shield gets the offhand slot without right-click swapping, an empty banner pattern
     * layer and a blocking component. That component is built lazily because the bypass
     * damage-type tag must be looked up from the registries. Only the delay varies between
     * shields; all other blocking values are the same for every shield.
     */
    private static Item.Properties shieldProperties(ResourceKey<Item> key, int durability, float delay,
                                                    boolean fireproof) {
        Item.Properties properties = properties(key).durability(durability)
                .equippableUnswappable(EquipmentSlot.OFFHAND)
                .component(net.minecraft.core.component.DataComponents.BANNER_PATTERNS, BannerPatternLayers.EMPTY)
                .delayedComponent(net.minecraft.core.component.DataComponents.BLOCKS_ATTACKS,
                        registries -> new BlocksAttacks(delay, 1F,
                                List.of(new BlocksAttacks.DamageReduction(90F, Optional.empty(), 0F, 1F)),
                                new BlocksAttacks.ItemDamageFunction(3F, 1F, 1F),
                                Optional.of(registries.getOrThrow(DamageTypeTags.BYPASSES_SHIELD)),
                                Optional.of(SoundEvents.SHIELD_BLOCK), Optional.of(SoundEvents.SHIELD_BREAK)))
                .component(net.minecraft.core.component.DataComponents.BREAK_SOUND, SoundEvents.SHIELD_BREAK);
        if (fireproof) properties.fireResistant();
        // Matched by registry path, so only wooden_shield becomes furnace fuel, burning for the
        // wood-block cooking time.
        if (key.identifier().getPath().equals("wooden_shield")) properties.cookingFuel(
                net.minecraft.world.level.storage.loot.providers.number.ints.ContextIntProviders
                        .COOKING_TIME_WOOD_BLOCKS);
        return properties;
    }
    /**
     * Creates the key before the item so the factory can put the id into the properties. The
     * registered item is returned so the fields can hold it.
     */
    private static Item register(String path, Function<ResourceKey<Item>, Item> factory) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, id(path));
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(key));
    }
    private static Item.Properties properties(ResourceKey<Item> key) {
        return new Item.Properties().setId(key);
    }
    private static ResourceKey<CreativeModeTab> tab(String path) {
        return ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace(path));
    }
    /**
     * Public so other code can build ids in the same braritec_rpg namespace.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("braritec_rpg", path);
    }
}
