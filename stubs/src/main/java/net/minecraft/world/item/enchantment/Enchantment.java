// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantment: an enchantment definition with its name, level range, cost and compatibility.
package net.minecraft.world.item.enchantment;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.item.ItemStack;

public class Enchantment {
    /** An enchantment file of a data pack (data/<namespace>/enchantment/...): its name, the items it goes on, its levels and anvil cost; its other fields are the game's and not read here. */
    public static final Codec<Enchantment> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            ComponentSerialization.CODEC.fieldOf("description").forGetter(Enchantment::description),
            Codec.either(Codec.STRING, Codec.STRING.listOf()).fieldOf("supported_items").forGetter(e -> Either.right(List.of())),
            Codec.INT.fieldOf("max_level").forGetter(Enchantment::getMaxLevel),
            Codec.INT.fieldOf("anvil_cost").forGetter(Enchantment::getAnvilCost)
    ).apply(i, (description, items, maxLevel, anvilCost) -> new Enchantment(description, maxLevel, anvilCost, supported(items.map(List::of, list -> list)))));
    private final Component description;
    private final int maxLevel;
    private final int anvilCost;
    private final Predicate<ItemStack> supportedItems;
    /**
     * Starts empty and nothing here fills it, so areCompatible rejects only an enchantment paired
     * with itself; the game reads the exclusive set from the definition.
     */
    private final Set<Holder<Enchantment>> exclusiveSet = new HashSet<>();
    /**
     * Always ANY here, so matchingSlot accepts every slot; the game reads the slots from the
     * definition.
     */
    private final List<EquipmentSlotGroup> slots = List.of(EquipmentSlotGroup.ANY);

    public Enchantment(Component description, int maxLevel, int anvilCost, Predicate<ItemStack> supportedItems) {
        this.description = description;
        this.maxLevel = maxLevel;
        this.anvilCost = anvilCost;
        this.supportedItems = supportedItems;
    }

    /** The items an enchantment file names: an item id each, or "#" and an item tag (read when asked, once tags are bound). */
    private static Predicate<ItemStack> supported(List<String> ids) {
        return stack -> ids.stream().anyMatch(id -> id.startsWith("#")
                ? stack.is(TagKey.create(Registries.ITEM, Identifier.parse(id.substring(1))))
                : BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(Identifier.parse(id)));
    }

    public Component description() {
        return description;
    }

    public Set<Holder<Enchantment>> exclusiveSet() {
        return exclusiveSet;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public int getMinLevel() {
        return 1;
    }

    public int getAnvilCost() {
        return anvilCost;
    }

    /**
     * A fixed formula here, 1 at level 1 and 31 at level 4, and the maximum adds 5; the game reads
     * both costs from the definition.
     */
    public int getMinCost(int level) {
        return 1 + (level - 1) * 10;
    }

    public int getMaxCost(int level) {
        return getMinCost(level) + 5;
    }

    public boolean canEnchant(ItemStack stack) {
        return supportedItems.test(stack);
    }

    public boolean isSupportedItem(ItemStack stack) {
        return supportedItems.test(stack);
    }

    public boolean matchingSlot(EquipmentSlot slot) {
        return slots.stream().anyMatch(group -> group.test(slot));
    }

    public static boolean areCompatible(Holder<Enchantment> a, Holder<Enchantment> b) {
        return !a.equals(b) && !a.value().exclusiveSet.contains(b) && !b.value().exclusiveSet.contains(a);
    }

    public static Component getFullname(Holder<Enchantment> enchantment, int level) {
        Component name = enchantment.value().description();
        if (level == 1 && enchantment.value().getMaxLevel() == 1) return name;
        return name.copy().append(" ").append(Component.translatable("enchantment.level." + level));
    }
}
