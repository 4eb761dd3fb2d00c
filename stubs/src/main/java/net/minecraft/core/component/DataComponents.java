// Stand-in for Minecraft's net.minecraft.core.component.DataComponents: the data component kinds, each named by id.
package net.minecraft.core.component;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;

public class DataComponents {
    /**
     * The game's component kinds carry codecs for saving and network syncing; these stub kinds
     * hold only their id.
     */
    public static final DataComponentType<net.minecraft.world.item.component.SwingAnimation> ATTACK_ANIMATION = new DataComponentType<>("minecraft:attack_animation");
    public static final DataComponentType<net.minecraft.world.item.component.AttackRange> ATTACK_RANGE = new DataComponentType<>("minecraft:attack_range");
    public static final DataComponentType<net.minecraft.world.item.component.ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = new DataComponentType<>("minecraft:attribute_modifiers");
    public static final DataComponentType<net.minecraft.world.level.block.entity.BannerPatternLayers> BANNER_PATTERNS = new DataComponentType<>("minecraft:banner_patterns");
    public static final DataComponentType<net.minecraft.world.item.DyeColor> BASE_COLOR = new DataComponentType<>("minecraft:base_color");
    public static final DataComponentType<net.minecraft.world.item.component.BlocksAttacks> BLOCKS_ATTACKS = new DataComponentType<>("minecraft:blocks_attacks");
    public static final DataComponentType<net.minecraft.world.item.component.CustomData> BLOCK_ENTITY_DATA = new DataComponentType<>("minecraft:block_entity_data");
    public static final DataComponentType<net.minecraft.world.item.component.BlockItemStateProperties> BLOCK_STATE = new DataComponentType<>("minecraft:block_state");
    public static final DataComponentType<Holder<net.minecraft.sounds.SoundEvent>> BREAK_SOUND = new DataComponentType<>("minecraft:break_sound");
    public static final DataComponentType<net.minecraft.world.item.component.CustomData> BUCKET_ENTITY_DATA = new DataComponentType<>("minecraft:bucket_entity_data");
    public static final DataComponentType<net.minecraft.world.item.component.BundleContents> BUNDLE_CONTENTS = new DataComponentType<>("minecraft:bundle_contents");
    public static final DataComponentType<net.minecraft.world.item.component.ChargedProjectiles> CHARGED_PROJECTILES = new DataComponentType<>("minecraft:charged_projectiles");
    /**
     * The game gives this kind a specific value type; this stub, like the other Object-typed kinds
     * here, types it as Object, so any value compiles for it.
     */
    public static final DataComponentType<Object> CHICKEN_VARIANT = new DataComponentType<>("minecraft:chicken_variant");
    public static final DataComponentType<net.minecraft.world.item.component.Compostable> COMPOSTABLE = new DataComponentType<>("minecraft:compostable");
    public static final DataComponentType<net.minecraft.world.item.component.Consumable> CONSUMABLE = new DataComponentType<>("minecraft:consumable");
    public static final DataComponentType<net.minecraft.world.item.component.ItemContainerContents> CONTAINER = new DataComponentType<>("minecraft:container");
    public static final DataComponentType<Object> CONTAINER_LOOT = new DataComponentType<>("minecraft:container_loot");
    public static final DataComponentType<net.minecraft.world.item.component.CookingFuel> COOKING_FUEL = new DataComponentType<>("minecraft:cooking_fuel");
    public static final DataComponentType<Object> COW_VARIANT = new DataComponentType<>("minecraft:cow_variant");
    public static final DataComponentType<net.minecraft.world.item.component.CustomData> CUSTOM_DATA = new DataComponentType<>("minecraft:custom_data");
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>("minecraft:custom_name");
    public static final DataComponentType<Integer> DAMAGE = new DataComponentType<>("minecraft:damage");
    public static final DataComponentType<net.minecraft.world.item.component.DeathProtection> DEATH_PROTECTION = new DataComponentType<>("minecraft:death_protection");
    public static final DataComponentType<net.minecraft.world.item.DyeColor> DYE = new DataComponentType<>("minecraft:dye");
    public static final DataComponentType<net.minecraft.world.item.component.DyedItemColor> DYED_COLOR = new DataComponentType<>("minecraft:dyed_color");
    public static final DataComponentType<net.minecraft.world.item.enchantment.Enchantable> ENCHANTABLE = new DataComponentType<>("minecraft:enchantable");
    public static final DataComponentType<net.minecraft.world.item.enchantment.ItemEnchantments> ENCHANTMENTS = new DataComponentType<>("minecraft:enchantments");
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = new DataComponentType<>("minecraft:enchantment_glint_override");
    public static final DataComponentType<net.minecraft.world.item.equipment.Equippable> EQUIPPABLE = new DataComponentType<>("minecraft:equippable");
    public static final DataComponentType<net.minecraft.world.item.component.Fireworks> FIREWORKS = new DataComponentType<>("minecraft:fireworks");
    public static final DataComponentType<net.minecraft.world.food.FoodProperties> FOOD = new DataComponentType<>("minecraft:food");
    public static final DataComponentType<net.minecraft.world.entity.animal.equine.Variant> HORSE_VARIANT = new DataComponentType<>("minecraft:horse_variant");
    public static final DataComponentType<net.minecraft.util.Unit> INTANGIBLE_PROJECTILE = new DataComponentType<>("minecraft:intangible_projectile");
    public static final DataComponentType<net.minecraft.world.item.component.SwingAnimation> INTERACT_ANIMATION = new DataComponentType<>("minecraft:interact_animation");
    public static final DataComponentType<net.minecraft.resources.Identifier> ITEM_MODEL = new DataComponentType<>("minecraft:item_model");
    public static final DataComponentType<Component> ITEM_NAME = new DataComponentType<>("minecraft:item_name");
    public static final DataComponentType<Object> JUKEBOX_PLAYABLE = new DataComponentType<>("minecraft:jukebox_playable");
    public static final DataComponentType<net.minecraft.world.item.component.KineticWeapon> KINETIC_WEAPON = new DataComponentType<>("minecraft:kinetic_weapon");
    public static final DataComponentType<Object> LLAMA_VARIANT = new DataComponentType<>("minecraft:llama_variant");
    public static final DataComponentType<Object> LOCK = new DataComponentType<>("minecraft:lock");
    public static final DataComponentType<net.minecraft.world.item.component.LodestoneTracker> LODESTONE_TRACKER = new DataComponentType<>("minecraft:lodestone_tracker");
    public static final DataComponentType<Holder<net.minecraft.world.entity.decoration.painting.PaintingVariant>> PAINTING_VARIANT = new DataComponentType<>("minecraft:painting/variant");
    public static final DataComponentType<net.minecraft.world.item.component.ItemLore> LORE = new DataComponentType<>("minecraft:lore");
    public static final DataComponentType<net.minecraft.world.level.saveddata.maps.MapId> MAP_ID = new DataComponentType<>("minecraft:map_id");
    public static final DataComponentType<Integer> MAX_DAMAGE = new DataComponentType<>("minecraft:max_damage");
    public static final DataComponentType<Integer> MAX_STACK_SIZE = new DataComponentType<>("minecraft:max_stack_size");
    public static final DataComponentType<Object> PIG_VARIANT = new DataComponentType<>("minecraft:pig_variant");
    public static final DataComponentType<net.minecraft.world.item.alchemy.PotionContents> POTION_CONTENTS = new DataComponentType<>("minecraft:potion_contents");
    public static final DataComponentType<Float> POTION_DURATION_SCALE = new DataComponentType<>("minecraft:potion_duration_scale");
    public static final DataComponentType<net.minecraft.world.level.block.entity.PotDecorations> POT_DECORATIONS = new DataComponentType<>("minecraft:pot_decorations");
    public static final DataComponentType<net.minecraft.world.entity.animal.rabbit.Rabbit.Variant> RABBIT_VARIANT = new DataComponentType<>("minecraft:rabbit_variant");
    public static final DataComponentType<Integer> REPAIR_COST = new DataComponentType<>("minecraft:repair_cost");
    public static final DataComponentType<net.minecraft.world.item.DyeColor> SHEEP_COLOR = new DataComponentType<>("minecraft:sheep/color");
    public static final DataComponentType<net.minecraft.world.item.enchantment.ItemEnchantments> STORED_ENCHANTMENTS = new DataComponentType<>("minecraft:stored_enchantments");
    public static final DataComponentType<net.minecraft.world.item.component.SuspiciousStewEffects> SUSPICIOUS_STEW_EFFECTS = new DataComponentType<>("minecraft:suspicious_stew_effects");
    public static final DataComponentType<net.minecraft.world.item.component.Tool> TOOL = new DataComponentType<>("minecraft:tool");
    public static final DataComponentType<net.minecraft.world.item.equipment.trim.ArmorTrim> TRIM = new DataComponentType<>("minecraft:trim");
    public static final DataComponentType<net.minecraft.util.Unit> UNBREAKABLE = new DataComponentType<>("minecraft:unbreakable");
    public static final DataComponentType<net.minecraft.world.item.component.UseCooldown> USE_COOLDOWN = new DataComponentType<>("minecraft:use_cooldown");
    public static final DataComponentType<net.minecraft.world.item.component.UseRemainder> USE_REMAINDER = new DataComponentType<>("minecraft:use_remainder");
    public static final DataComponentType<net.minecraft.world.item.component.WritableBookContent> WRITABLE_BOOK_CONTENT = new DataComponentType<>("minecraft:writable_book_content");
    public static final DataComponentType<net.minecraft.world.item.component.WrittenBookContent> WRITTEN_BOOK_CONTENT = new DataComponentType<>("minecraft:written_book_content");

    static {
        // As the game registers each kind of data component: under its id in the data component type registry.
        for (java.lang.reflect.Field field : DataComponents.class.getFields()) {
            try {
                if (field.get(null) instanceof DataComponentType<?> type)
                    net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.DATA_COMPONENT_TYPE, type.name(), type);
            } catch (IllegalAccessException unreachable) {
                throw new IllegalStateException(unreachable);
            }
        }
    }
}
