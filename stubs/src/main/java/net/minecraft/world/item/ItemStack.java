// Stand-in for Minecraft's net.minecraft.world.item.ItemStack: an item, a count and a map of data components.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ItemStack implements ItemInstance {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    /**
     * Unlike the game's codec, which writes the whole component patch with removals, this one
     * keeps only the components SavedComponents lists; others and removals are lost on a save and
     * load.
     */
    public static final Codec<ItemStack> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("id").forGetter(s -> String.valueOf(BuiltInRegistries.ITEM.getKey(s.getItem()))),
            Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
            SavedComponents.CODEC.optionalFieldOf("components", SavedComponents.NONE).forGetter(SavedComponents::of)
    ).apply(i, (id, count, saved) -> saved.applyTo(new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(id)), count))));
    /**
     * Here the same codec; the game's CODEC rejects an empty stack and its optional form writes
     * one as an empty map.
     */
    public static final Codec<ItemStack> OPTIONAL_CODEC = CODEC;
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ItemStack decode(RegistryFriendlyByteBuf buf) {
            int count = buf.readVarInt();
            if (count <= 0) return EMPTY;
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(buf.readUtf())), count);
            int patch = buf.readVarInt();
            if (patch >= 0) stack.applyComponents(SENT_PATCHES.get(patch));
            return stack;
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, ItemStack stack) {
            buf.writeVarInt(stack.getCount());
            if (stack.isEmpty()) return;
            buf.writeUtf(String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem())));
            // The game writes the patch's contents into the buffer; this stub writes only an index
            // into SENT_PATCHES.
            DataComponentPatch patch = stack.getComponentsPatch();
            if (patch.isEmpty()) {
                buf.writeVarInt(-1);
            } else {
                synchronized (SENT_PATCHES) {
                    SENT_PATCHES.add(patch);
                    buf.writeVarInt(SENT_PATCHES.size() - 1);
                }
            }
        }
    };
    /**
     * Same as the optional codec here; the game's STREAM_CODEC refuses empty stacks.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = OPTIONAL_STREAM_CODEC;
    // component patches written into buffers by this process, read back by index (nothing leaves the process)
    private static final List<DataComponentPatch> SENT_PATCHES = new ArrayList<>();

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
    private final java.util.Set<DataComponentType<?>> removed = new java.util.HashSet<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public ItemStack(Holder<Item> item) {
        this(item.value(), 1);
    }

    public ItemStack(Holder<Item> item, int count) {
        this(item.value(), count);
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    @Override
    public Holder<Item> typeHolder() {
        return getItem().builtInRegistryHolder();
    }

    public Holder<Item> getItemHolder() {
        return typeHolder();
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public void consume(int amount, LivingEntity entity) {
        if (entity == null || !(entity instanceof Player p) || !p.hasInfiniteMaterials()) shrink(amount);
    }

    public ItemStack split(int amount) {
        int n = Math.min(amount, getCount());
        ItemStack part = copyWithCount(n);
        shrink(n);
        return part;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, count);
        c.components.putAll(components);
        c.removed.addAll(removed);
        return c;
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack c = copy();
        c.setCount(count);
        return c;
    }

    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack c = copy();
        setCount(0);
        return c;
    }

    public ItemStack transmuteCopy(ItemLike newItem) {
        return transmuteCopy(newItem, getCount());
    }

    /**
     * The game returns EMPTY when this stack is empty; here a stack of the new item with the given
     * count is built anyway.
     */
    public ItemStack transmuteCopy(ItemLike newItem, int count) {
        ItemStack c = new ItemStack(newItem, count);
        c.components.putAll(components);
        c.removed.addAll(removed);
        return c;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return typeHolder().is(tag);
    }

    public boolean is(Holder<Item> holder) {
        return holder != null && holder.value() == getItem();
    }

    public boolean is(Predicate<Holder<Item>> test) {
        return test.test(typeHolder());
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(DataComponentType<? extends T> type) {
        if (removed.contains(type)) return null;
        if (components.containsKey(type)) return (T) components.get(type);
        return isEmpty() ? null : (T) item.defaultComponents().get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value == null ? fallback : value;
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        T old = get(type);
        if (this == EMPTY) return old;
        if (value == null) {
            components.remove(type);
            removed.add(type);
        } else {
            components.put(type, value);
            removed.remove(type);
        }
        return old;
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        T old = get(type);
        if (this == EMPTY) return old;
        components.remove(type);
        if (!isEmpty() && item.defaultComponents().containsKey(type)) removed.add(type);
        return old;
    }

    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> change) {
        return set(type, change.apply(getOrDefault(type, fallback)));
    }

    public <T, U> T update(DataComponentType<T> type, T fallback, U argument, java.util.function.BiFunction<T, U, T> change) {
        return set(type, change.apply(getOrDefault(type, fallback), argument));
    }

    @SuppressWarnings("unchecked")
    public DataComponentPatch getComponentsPatch() {
        DataComponentPatch.Builder b = DataComponentPatch.builder();
        components.forEach((type, value) -> b.set((DataComponentType<Object>) type, value));
        removed.forEach(b::remove);
        return b.build();
    }

    @SuppressWarnings("unchecked")
    public void applyComponents(DataComponentPatch patch) {
        for (Map.Entry<DataComponentType<?>, java.util.Optional<?>> e : patch.entrySet()) {
            if (e.getValue().isPresent()) set((DataComponentType<Object>) e.getKey(), e.getValue().get());
            else remove(e.getKey());
        }
    }

    @SuppressWarnings("unchecked")
    public DataComponentMap getComponents() {
        DataComponentMap.Builder b = DataComponentMap.builder();
        componentValues().forEach((type, value) -> b.set((DataComponentType<Object>) type, value));
        return b.build();
    }

    public ItemStackTemplate getCraftingRemainder() {
        Item remainder = isEmpty() ? null : getItem().properties().usingConvertsTo;
        return remainder == null ? null : new ItemStackTemplate(remainder);
    }

    public boolean isEnchantable() {
        return !isEmpty() && has(DataComponents.ENCHANTABLE) && !isEnchanted();
    }

    public boolean isValidRepairItem(ItemStack material) {
        Item.Properties p = getItem().properties();
        return p.repairItem != null ? material.is(p.repairItem) : p.repairTag != null && material.is(p.repairTag);
    }

    /** The user let go of the item before its use completed. */
    public void releaseUsing(net.minecraft.world.level.Level level, LivingEntity user, int remainingTicks) {
        getItem().releaseUsing(this, level, user, remainingTicks);
    }

    /**
     * The item finishes its use. Where the use took one of the stack, its use remainder (a stew's bowl, a potion's bottle)
     * comes back: in place of a stack used up, otherwise into the user's inventory (dropped when full) or at its feet.
     */
    public ItemStack finishUsingItem(net.minecraft.world.level.Level level, LivingEntity user) {
        net.minecraft.world.item.component.UseRemainder remainder = get(DataComponents.USE_REMAINDER);
        int before = getCount();
        ItemStack result = getItem().finishUsingItem(this, level, user);
        // The game's stack also starts the item's use-cooldown component once the use ends; this
        // stub applies only the remainder.
        if (remainder == null || getCount() >= before) return result;
        ItemStack left = remainder.convertInto().create();
        if (result.isEmpty()) return left;
        if (user instanceof Player player) {
            if (!player.getInventory().add(left)) player.drop(left, false);
        } else if (level instanceof ServerLevel server) {
            user.spawnAtLocation(server, left);
        }
        return result;
    }

    /** The item's use on a block; one that acts counts as the item used by the player. */
    public InteractionResult useOn(UseOnContext context) {
        Item item = getItem();
        // The game's stack returns PASS first when a player who may not build uses an item not
        // allowed on that block in adventure mode; this stub skips that check.
        InteractionResult result = item.useOn(context);
        if (context.getPlayer() != null && result.consumesAction()) context.getPlayer().awardStat(net.minecraft.stats.Stats.ITEM_USED.get(item));
        return result;
    }

    /** The player took the stack as the result of making it: the items count as crafted by the player. */
    public void onCraftedBy(Player player, int count) {
        // The game also passes the stack to the item's own crafted hook; this stub only awards the
        // stat.
        player.awardStat(net.minecraft.stats.Stats.ITEM_CRAFTED.get(getItem()), count);
    }

    /** On the server, the item hears that it ticked in its holder's inventory. */
    public void inventoryTick(Level level, Entity entity, EquipmentSlot slot) {
        // The game's stack also counts down its pickup pop animation here; this stub keeps no such
        // counter.
        if (level instanceof ServerLevel server && !isEmpty()) getItem().inventoryTick(this, server, entity, slot);
    }

    public void hurtWithoutBreaking(int amount, Player player) {
        if (isDamageableItem() && !player.hasInfiniteMaterials()) setDamageValue(Math.min(getDamageValue() + amount, getMaxDamage() - 1));
    }

    public void causeUseVibration(net.minecraft.world.entity.Entity entity, Holder.Reference<net.minecraft.world.level.gameevent.GameEvent> event) {
    }

    public Map<DataComponentType<?>, Object> componentValues() {
        Map<DataComponentType<?>, Object> all = new LinkedHashMap<>();
        if (!isEmpty()) all.putAll(item.defaultComponents());
        all.putAll(components);
        removed.forEach(all::remove);
        return all;
    }

    public int getMaxStackSize() {
        Integer size = get(DataComponents.MAX_STACK_SIZE);
        return size == null ? 1 : size;
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1 && !isDamageableItem();
    }

    public int getMaxDamage() {
        Integer max = get(DataComponents.MAX_DAMAGE);
        return max == null ? 0 : max;
    }

    public int getDamageValue() {
        Integer damage = get(DataComponents.DAMAGE);
        return damage == null ? 0 : Math.max(0, Math.min(damage, getMaxDamage()));
    }

    /**
     * No upper bound here; the game's stack clamps the damage to between zero and the maximum
     * damage.
     */
    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.max(0, damage));
    }

    public boolean isDamageableItem() {
        return has(DataComponents.MAX_DAMAGE) && !has(DataComponents.UNBREAKABLE) && has(DataComponents.DAMAGE);
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public boolean isBroken() {
        return isDamageableItem() && getDamageValue() >= getMaxDamage();
    }

    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        if (entity instanceof Player p && p.hasInfiniteMaterials()) return;
        // The game's stack wears only when the entity's level is a ServerLevel; this stub also
        // wears it with no level, skipping enchantment processing.
        hurtAndBreak(amount, entity != null && entity.level() instanceof ServerLevel server ? server : null, entity instanceof ServerPlayer player ? player : null, item -> {
            if (entity != null) entity.onEquippedItemBroken(item, slot);
        });
    }

    public void hurtAndBreak(int amount, LivingEntity entity, net.minecraft.world.InteractionHand hand) {
        hurtAndBreak(amount, entity, hand == net.minecraft.world.InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void hurtAndBreak(int amount, ServerLevel level, ServerPlayer player, Consumer<Item> onBreak) {
        if (!isDamageableItem() || amount <= 0) return;
        if (player != null && player.hasInfiniteMaterials()) return;
        // On the server, the item's enchantments may change the wear.
        if (level != null) amount = EnchantmentHelper.processDurabilityChange(level, this, amount);
        if (amount <= 0) return;
        int next = getDamageValue() + amount;
        // The game also fires the durability-changed advancement trigger for the player here; this
        // stub does not.
        setDamageValue(next);
        if (next >= getMaxDamage()) {
            Item broken = getItem();
            shrink(1);
            setDamageValue(0);
            onBreak.accept(broken);
        }
    }

    public void mineBlock(net.minecraft.world.level.Level level, net.minecraft.world.level.block.state.BlockState state, net.minecraft.core.BlockPos pos, Player player) {
        // The game awards the item-used stat to the player when the item's mineBlock returns true;
        // this stub drops that result.
        getItem().mineBlock(this, level, state, pos, player);
    }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        if (custom != null) return custom;
        Component name = get(DataComponents.ITEM_NAME);
        return name != null ? name : getItem().getName(this);
    }

    public Component getDisplayName() {
        // Plain brackets here; the game's display name also takes the rarity's colour, italics for
        // a custom name and a hover showing the item.
        return Component.literal("[").append(getHoverName()).append("]");
    }

    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        lines.add(getHoverName());
        // The game adds many more lines (component tooltips, advanced details) and passes a
        // tooltip display; this stub passes null for it and adds none of those.
        getItem().appendHoverText(this, context, null, lines::add, flag);
        // Fabric's client hook: the tooltip listeners add their lines last.
        net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback.EVENT.invoker().getTooltip(this, context, flag, lines);
        return lines;
    }

    public ItemEnchantments getEnchantments() {
        return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
    }

    public boolean isEnchanted() {
        return !getEnchantments().isEmpty();
    }

    public void enchant(Holder<Enchantment> enchantment, int level) {
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(getEnchantments());
        m.upgrade(enchantment, level);
        set(DataComponents.ENCHANTMENTS, m.toImmutable());
    }

    public float getDestroySpeed(BlockState state) {
        return getItem().getDestroySpeed(this, state);
    }

    public boolean isCorrectToolForDrops(BlockState state) {
        return getItem().isCorrectToolForDrops(this, state);
    }

    public int getUseDuration(LivingEntity user) {
        return getItem().getUseDuration(this, user);
    }

    public ItemUseAnimation getUseAnimation() {
        return getItem().getUseAnimation(this);
    }

    public void forEachModifier(EquipmentSlot slot, BiConsumer<Holder<net.minecraft.world.entity.ai.attributes.Attribute>, net.minecraft.world.entity.ai.attributes.AttributeModifier> action) {
        net.minecraft.world.item.component.ItemAttributeModifiers mods = get(DataComponents.ATTRIBUTE_MODIFIERS);
        if (mods != null) mods.forEach(slot, action);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        return a.getItem() == b.getItem() && a.componentValues().equals(b.componentValues());
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static int hashItemAndComponents(ItemStack stack) {
        return stack == null || stack.isEmpty() ? 0 : Objects.hash(stack.getItem(), stack.componentValues());
    }

    @Override
    public String toString() {
        return getCount() + " " + BuiltInRegistries.ITEM.getKey(getItem());
    }

    // The components the stand-in writes when a stack is saved through CODEC (those with a known value codec).
    private record SavedComponents(Optional<CustomData> customData, Optional<Component> customName, Optional<Component> itemName,
            Optional<List<Component>> lore, Optional<Integer> damage, Optional<Integer> maxDamage, Optional<Integer> maxStackSize,
            Optional<Integer> repairCost, Optional<Integer> dyedColor, Optional<String> potion, Optional<List<ItemStack>> container,
            Optional<net.minecraft.world.item.enchantment.ItemEnchantments> enchantments, Optional<net.minecraft.world.item.enchantment.ItemEnchantments> storedEnchantments) {
        static final SavedComponents NONE = new SavedComponents(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
                Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(),
                Optional.empty(), Optional.empty());
        static final Codec<ItemStack> LAZY_STACK = new Codec<>() {
            @Override
            public <T> com.mojang.serialization.DataResult<T> encode(ItemStack input, com.mojang.serialization.DynamicOps<T> ops, T prefix) {
                return OPTIONAL_CODEC.encode(input, ops, prefix);
            }

            @Override
            public <T> com.mojang.serialization.DataResult<com.mojang.datafixers.util.Pair<ItemStack, T>> decode(com.mojang.serialization.DynamicOps<T> ops, T input) {
                return OPTIONAL_CODEC.decode(ops, input);
            }
        };
        // The container component as the game writes it: the filled slots, each with its index.
        record Slot(int slot, ItemStack item) {
            static final Codec<Slot> CODEC = RecordCodecBuilder.create(i -> i.group(
                    Codec.INT.fieldOf("slot").forGetter(Slot::slot),
                    LAZY_STACK.fieldOf("item").forGetter(Slot::item)
            ).apply(i, Slot::new));
        }
        static final Codec<List<ItemStack>> CONTAINER = Slot.CODEC.listOf().xmap(slots -> {
            List<ItemStack> items = new java.util.ArrayList<>();
            for (Slot slot : slots) {
                while (items.size() <= slot.slot()) items.add(EMPTY);
                items.set(slot.slot(), slot.item());
            }
            return items;
        }, items -> java.util.stream.IntStream.range(0, items.size()).filter(n -> !items.get(n).isEmpty())
                .mapToObj(n -> new Slot(n, items.get(n))).toList());
        // A potion's contents as the game writes them: the potion's id, or a compound naming it ("potion").
        static final Codec<String> POTION_CONTENTS = Codec.either(Codec.STRING, Codec.STRING.fieldOf("potion").codec())
                .xmap(either -> either.map(id -> id, id -> id), com.mojang.datafixers.util.Either::left);
        static final Codec<SavedComponents> CODEC = RecordCodecBuilder.create(i -> i.group(
                CompoundTag.CODEC.xmap(CustomData::of, CustomData::copyTag).optionalFieldOf("custom_data").forGetter(SavedComponents::customData),
                ComponentSerialization.CODEC.optionalFieldOf("custom_name").forGetter(SavedComponents::customName),
                ComponentSerialization.CODEC.optionalFieldOf("item_name").forGetter(SavedComponents::itemName),
                ComponentSerialization.CODEC.listOf().optionalFieldOf("lore").forGetter(SavedComponents::lore),
                Codec.INT.optionalFieldOf("damage").forGetter(SavedComponents::damage),
                Codec.INT.optionalFieldOf("max_damage").forGetter(SavedComponents::maxDamage),
                Codec.INT.optionalFieldOf("max_stack_size").forGetter(SavedComponents::maxStackSize),
                Codec.INT.optionalFieldOf("repair_cost").forGetter(SavedComponents::repairCost),
                Codec.INT.optionalFieldOf("dyed_color").forGetter(SavedComponents::dyedColor),
                POTION_CONTENTS.optionalFieldOf("potion_contents").forGetter(SavedComponents::potion),
                CONTAINER.optionalFieldOf("container").forGetter(SavedComponents::container),
                net.minecraft.world.item.enchantment.ItemEnchantments.CODEC.optionalFieldOf("enchantments").forGetter(SavedComponents::enchantments),
                net.minecraft.world.item.enchantment.ItemEnchantments.CODEC.optionalFieldOf("stored_enchantments").forGetter(SavedComponents::storedEnchantments)
        ).apply(i, SavedComponents::new));

        static SavedComponents of(ItemStack stack) {
            Map<DataComponentType<?>, Object> set = stack.components;
            return new SavedComponents(
                    Optional.ofNullable((CustomData) set.get(DataComponents.CUSTOM_DATA)),
                    Optional.ofNullable((Component) set.get(DataComponents.CUSTOM_NAME)),
                    Optional.ofNullable((Component) set.get(DataComponents.ITEM_NAME)),
                    Optional.ofNullable((ItemLore) set.get(DataComponents.LORE)).map(ItemLore::lines),
                    Optional.ofNullable((Integer) set.get(DataComponents.DAMAGE)),
                    Optional.ofNullable((Integer) set.get(DataComponents.MAX_DAMAGE)),
                    Optional.ofNullable((Integer) set.get(DataComponents.MAX_STACK_SIZE)),
                    Optional.ofNullable((Integer) set.get(DataComponents.REPAIR_COST)),
                    Optional.ofNullable((DyedItemColor) set.get(DataComponents.DYED_COLOR)).map(DyedItemColor::rgb),
                    Optional.ofNullable((PotionContents) set.get(DataComponents.POTION_CONTENTS)).flatMap(PotionContents::potion)
                            .map(p -> String.valueOf(BuiltInRegistries.POTION.getKey(p.value()))),
                    Optional.ofNullable((ItemContainerContents) set.get(DataComponents.CONTAINER)).map(c -> c.stream().toList()),
                    Optional.ofNullable((net.minecraft.world.item.enchantment.ItemEnchantments) set.get(DataComponents.ENCHANTMENTS)).filter(e -> !e.isEmpty()),
                    Optional.ofNullable((net.minecraft.world.item.enchantment.ItemEnchantments) set.get(DataComponents.STORED_ENCHANTMENTS)).filter(e -> !e.isEmpty()));
        }

        ItemStack applyTo(ItemStack stack) {
            customData.ifPresent(v -> stack.set(DataComponents.CUSTOM_DATA, v));
            customName.ifPresent(v -> stack.set(DataComponents.CUSTOM_NAME, v));
            itemName.ifPresent(v -> stack.set(DataComponents.ITEM_NAME, v));
            lore.ifPresent(v -> stack.set(DataComponents.LORE, new ItemLore(v)));
            damage.ifPresent(v -> stack.set(DataComponents.DAMAGE, v));
            maxDamage.ifPresent(v -> stack.set(DataComponents.MAX_DAMAGE, v));
            maxStackSize.ifPresent(v -> stack.set(DataComponents.MAX_STACK_SIZE, v));
            repairCost.ifPresent(v -> stack.set(DataComponents.REPAIR_COST, v));
            dyedColor.ifPresent(v -> stack.set(DataComponents.DYED_COLOR, new DyedItemColor(v)));
            potion.flatMap(id -> BuiltInRegistries.POTION.get(Identifier.parse(id)))
                    .ifPresent(h -> stack.set(DataComponents.POTION_CONTENTS, new PotionContents(h)));
            container.ifPresent(v -> stack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(v)));
            enchantments.filter(e -> !e.isEmpty()).ifPresent(v -> stack.set(DataComponents.ENCHANTMENTS, v));
            storedEnchantments.filter(e -> !e.isEmpty()).ifPresent(v -> stack.set(DataComponents.STORED_ENCHANTMENTS, v));
            return stack;
        }
    }

    public InteractionResult interactLivingEntity(Player player, LivingEntity target, net.minecraft.world.InteractionHand hand) {
        // The game's stack first tries to equip an equippable item onto the target when it is
        // equippable on interact; this stub goes straight to the item.
        return getItem().interactLivingEntity(this, player, target, hand);
    }
}
