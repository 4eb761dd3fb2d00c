// Stand-in for Minecraft's net.minecraft.world.item.Item: an item kind keeping its properties and default components.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class Item implements ItemLike {
    public static final Identifier BASE_ATTACK_DAMAGE_ID = Identifier.withDefaultNamespace("base_attack_damage");
    public static final Identifier BASE_ATTACK_SPEED_ID = Identifier.withDefaultNamespace("base_attack_speed");

    private final Properties properties;
    private final Map<DataComponentType<?>, Object> components;

    public Item(Properties properties) {
        this.properties = properties;
        this.components = new LinkedHashMap<>(properties.components);
        this.components.putIfAbsent(DataComponents.MAX_STACK_SIZE, 64);
        Identifier model = properties.effectiveModel();
        if (model != null) this.components.putIfAbsent(DataComponents.ITEM_MODEL, model);
    }

    public Map<DataComponentType<?>, Object> defaultComponents() {
        if (!properties.delayed.isEmpty()) {
            for (Map.Entry<DataComponentType<?>, Function<HolderLookup.Provider, ?>> e : properties.delayed.entrySet()) {
                try {
                    components.put(e.getKey(), e.getValue().apply(null));
                } catch (RuntimeException noRegistries) {
                    // the stand-in has no registry lookup at item creation; such a component stays unset
                }
            }
            properties.delayed.clear();
        }
        return components;
    }

    @SuppressWarnings("unchecked")
    public DataComponentMap components() {
        DataComponentMap.Builder b = DataComponentMap.builder();
        defaultComponents().forEach((type, value) -> b.set((DataComponentType<Object>) type, value));
        return b.build();
    }

    /**
     * Always true in this stub; the game's item is enabled only when the given flag set holds the
     * features it requires.
     */
    public boolean isEnabled(FeatureFlagSet flags) {
        return true;
    }

    public Properties properties() {
        return properties;
    }

    @Override
    public Item asItem() {
        return this;
    }

    public Holder<Item> builtInRegistryHolder() {
        return BuiltInRegistries.ITEM.wrapAsHolder(this);
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    public int getDefaultMaxStackSize() {
        Object size = components.get(DataComponents.MAX_STACK_SIZE);
        return size instanceof Integer n ? n : 64;
    }

    public String getDescriptionId() {
        if (properties.id == null) return "item.unregistered";
        Identifier id = properties.id.identifier();
        return (properties.blockPrefix ? "block." : "item.") + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public Component getName() {
        return Component.translatable(getDescriptionId());
    }

    public Component getName(ItemStack stack) {
        return getName();
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        net.minecraft.world.item.component.Consumable consumable = stack.get(DataComponents.CONSUMABLE);
        if (consumable != null) return consumable.startConsuming(player, stack, hand);
        // Worn gear goes on from the hand, swapped with what the slot held; an item that blocks attacks is raised.
        net.minecraft.world.item.equipment.Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        if (equippable != null && equippable.swappable()) return swapWithEquipmentSlot(stack, player, hand, equippable.slot());
        if (stack.has(DataComponents.BLOCKS_ATTACKS)) {
            player.startUsingItem(hand);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    private static InteractionResult swapWithEquipmentSlot(ItemStack stack, Player player, InteractionHand hand, net.minecraft.world.entity.EquipmentSlot slot) {
        ItemStack worn = player.getItemBySlot(slot);
        if (!player.canUseSlot(slot) || ItemStack.isSameItemSameComponents(stack, worn)) return InteractionResult.FAIL;
        player.setItemSlot(slot, stack.split(1));
        if (stack.isEmpty()) player.setItemInHand(hand, worn);
        else if (!worn.isEmpty() && !player.getInventory().add(worn)) player.drop(worn, false);
        return InteractionResult.SUCCESS;
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) {
        net.minecraft.world.item.component.Consumable consumable = stack.get(DataComponents.CONSUMABLE);
        return consumable != null ? consumable.onConsume(level, user, stack) : stack;
    }

    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity user, int remainingTicks) {
        return false;
    }

    public void onUseTick(Level level, LivingEntity user, ItemStack stack, int remainingTicks) {
    }

    public void inventoryTick(ItemStack stack, net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.Entity entity, net.minecraft.world.entity.EquipmentSlot slot) {
    }

    public boolean useOnRelease(ItemStack stack) {
        return false;
    }

    public int getUseDuration(ItemStack stack, LivingEntity user) {
        net.minecraft.world.item.component.Consumable consumable = stack.get(DataComponents.CONSUMABLE);
        return consumable != null ? consumable.consumeTicks() : stack.has(DataComponents.BLOCKS_ATTACKS) ? 72000 : 0;
    }

    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        net.minecraft.world.item.component.Consumable consumable = stack.get(DataComponents.CONSUMABLE);
        return consumable != null ? consumable.animation() : stack.has(DataComponents.BLOCKS_ATTACKS) ? ItemUseAnimation.BLOCK : ItemUseAnimation.NONE;
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
    }

    public boolean isBarVisible(ItemStack stack) {
        return stack.isDamaged();
    }

    public int getBarWidth(ItemStack stack) {
        int max = stack.getMaxDamage();
        return max <= 0 ? 13 : Math.round(13.0F - stack.getDamageValue() * 13.0F / max);
    }

    public int getBarColor(ItemStack stack) {
        // Fixed green here; the game's bar shades from green toward red as the damage value nears
        // the maximum.
        return 0xFF00FF00;
    }

    public boolean isFoil(ItemStack stack) {
        return stack.isEnchanted();
    }

    public boolean canFitInsideContainerItems() {
        return true;
    }

    public void hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
    }

    public void onDestroyed(ItemEntity entity) {
    }

    /** A block broken with this item: a tool wears by its damage per block, unless the block breaks instantly. */
    public boolean mineBlock(ItemStack stack, Level level, BlockState state, net.minecraft.core.BlockPos pos, LivingEntity miner) {
        net.minecraft.world.item.component.Tool tool = stack.get(DataComponents.TOOL);
        if (tool == null) return false;
        if (!level.isClientSide() && state.getDestroySpeed(level, pos) != 0.0F && tool.damagePerBlock() > 0)
            stack.hurtAndBreak(tool.damagePerBlock(), miner, net.minecraft.world.entity.EquipmentSlot.MAINHAND);
        return true;
    }

    public float getDestroySpeed(ItemStack stack, BlockState state) {
        net.minecraft.world.item.component.Tool tool = stack.get(DataComponents.TOOL);
        return tool == null ? 1.0F : tool.getMiningSpeed(state);
    }

    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        net.minecraft.world.item.component.Tool tool = stack.get(DataComponents.TOOL);
        return tool != null && tool.isCorrectForDrops(state);
    }

    protected static BlockHitResult getPlayerPOVHitResult(Level level, Player player, ClipContext.Fluid fluid) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(player.blockInteractionRange()));
        return level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, fluid, player));
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }

    public static class Properties {
        final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        final Map<DataComponentType<?>, Function<HolderLookup.Provider, ?>> delayed = new LinkedHashMap<>();
        ResourceKey<Item> id;
        boolean blockPrefix;
        Item repairItem;
        TagKey<Item> repairTag;
        Rarity rarity = Rarity.COMMON;
        boolean fireResistant;
        ToolMaterial toolMaterial;
        float[] toolValues = new float[0];
        ArmorMaterial armorMaterial;
        ArmorType armorType;
        EquipmentSlot unswappableSlot;
        Item usingConvertsTo;
        Object cookingFuel;
        net.minecraft.world.entity.EntityType<?> spawnEggType;

        public Properties spawnEgg(net.minecraft.world.entity.EntityType<?> type) {
            this.spawnEggType = type;
            return this;
        }

        public net.minecraft.world.entity.EntityType<?> spawnEggType() {
            return spawnEggType;
        }

        public Properties cookingFuel(Object time) {
            this.cookingFuel = time;
            return this;
        }

        public Properties usingConvertsTo(Item item) {
            this.usingConvertsTo = item;
            return component(DataComponents.USE_REMAINDER, new net.minecraft.world.item.component.UseRemainder(new ItemStackTemplate(item)));
        }

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public ResourceKey<Item> id() {
            return id;
        }

        public Identifier effectiveModel() {
            Object model = components.get(DataComponents.ITEM_MODEL);
            return model instanceof Identifier m ? m : id == null ? null : id.identifier();
        }

        public Properties useBlockDescriptionPrefix() {
            this.blockPrefix = true;
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            if (value == null) components.remove(type);
            else components.put(type, value);
            return this;
        }

        public <T> Properties delayedComponent(DataComponentType<T> type, Function<HolderLookup.Provider, T> value) {
            delayed.put(type, value);
            return this;
        }

        public Properties stacksTo(int size) {
            return component(DataComponents.MAX_STACK_SIZE, size);
        }

        public Properties durability(int max) {
            component(DataComponents.MAX_DAMAGE, max);
            component(DataComponents.MAX_STACK_SIZE, 1);
            return component(DataComponents.DAMAGE, 0);
        }

        /**
         * Both repairable forms store the item or tag in a field only; the game's Properties sets
         * a repairable component instead, which this stub never adds.
         */
        public Properties repairable(Item item) {
            this.repairItem = item;
            return this;
        }

        public Properties repairable(TagKey<Item> tag) {
            this.repairTag = tag;
            return this;
        }

        /**
         * Kept as a field only; the game's Properties sets a rarity component, so a stack here
         * never reads a rarity from its components.
         */
        public Properties rarity(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        /**
         * Kept as a field only; the game's Properties sets a damage-resistant component against
         * fire.
         */
        public Properties fireResistant() {
            this.fireResistant = true;
            return this;
        }

        public Properties food(FoodProperties food) {
            return food(food, net.minecraft.world.item.component.Consumables.DEFAULT_FOOD);
        }

        public Properties food(FoodProperties food, net.minecraft.world.item.component.Consumable consumable) {
            component(DataComponents.CONSUMABLE, consumable);
            return component(DataComponents.FOOD, food);
        }

        public Properties enchantable(int value) {
            return component(DataComponents.ENCHANTABLE, new net.minecraft.world.item.enchantment.Enchantable(value));
        }

        public Properties attributes(ItemAttributeModifiers modifiers) {
            return component(DataComponents.ATTRIBUTE_MODIFIERS, modifiers);
        }

        /**
         * Besides the equippable slot and durability, the game's armour properties add attribute
         * modifiers, enchantability, repairability and the equip sound and asset; this stub adds
         * none of them.
         */
        public Properties humanoidArmor(ArmorMaterial material, ArmorType type) {
            this.armorMaterial = material;
            this.armorType = type;
            component(DataComponents.EQUIPPABLE, new net.minecraft.world.item.equipment.Equippable(type.getSlot()));
            return durability(type.getDurability(material.durability()));
        }

        public Properties equippableUnswappable(EquipmentSlot slot) {
            this.unswappableSlot = slot;
            return component(DataComponents.EQUIPPABLE, new net.minecraft.world.item.equipment.Equippable(slot, java.util.Optional.empty(), false));
        }

        /**
         * Only durability and the repair item are applied here; the game's tool and weapon
         * properties also set a tool component, attribute modifiers and enchantability, so this
         * stub's tools keep mining speed 1 and are never the correct tool for drops.
         */
        private Properties tool(ToolMaterial material, float... values) {
            this.toolMaterial = material;
            this.toolValues = values;
            if (material.repairItems() != null) repairable(material.repairItems());
            return durability(material.durability());
        }

        public Properties sword(ToolMaterial material, float attackDamage, float attackSpeed) {
            return tool(material, attackDamage, attackSpeed);
        }

        public Properties pickaxe(ToolMaterial material, float attackDamage, float attackSpeed) {
            return tool(material, attackDamage, attackSpeed);
        }

        public Properties axe(ToolMaterial material, float attackDamage, float attackSpeed) {
            return tool(material, attackDamage, attackSpeed);
        }

        public Properties shovel(ToolMaterial material, float attackDamage, float attackSpeed) {
            return tool(material, attackDamage, attackSpeed);
        }

        public Properties hoe(ToolMaterial material, float attackDamage, float attackSpeed) {
            return tool(material, attackDamage, attackSpeed);
        }

        public Properties spear(ToolMaterial material, float a, float b, float c, float d, float e, float f, float g, float h, float i) {
            return tool(material, a, b, c, d, e, f, g, h, i);
        }
    }

    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
        };

        default HolderLookup.Provider registries() {
            return null;
        }

        default Level level() {
            return null;
        }

        default float tickRate() {
            return 20.0F;
        }

        static TooltipContext of(Level level) {
            return new TooltipContext() {
                @Override
                public HolderLookup.Provider registries() {
                    return level == null ? null : level.registryAccess();
                }

                @Override
                public Level level() {
                    return level;
                }
            };
        }
    }
}
