// Stand-in for Minecraft's net.minecraft.world.item.crafting.Ingredient: a set of items a recipe slot accepts.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    /**
     * Reads and writes only a list of item ids in this stub, unlike Minecraft's ingredient codec,
     * which also takes a single id or a tag.
     */
    public static final Codec<Ingredient> CODEC = Codec.STRING.listOf().xmap(
            ids -> new Ingredient(ids.stream().map(id -> BuiltInRegistries.ITEM.getValue(Identifier.parse(id))).toList()),
            ing -> ing.items.stream().map(i -> String.valueOf(BuiltInRegistries.ITEM.getKey(i))).toList());

    private final List<Item> items;

    private Ingredient(List<Item> items) {
        this.items = List.copyOf(items);
    }

    public static Ingredient of(ItemLike item) {
        return new Ingredient(List.of(item.asItem()));
    }

    public static Ingredient of(ItemLike... items) {
        return new Ingredient(Stream.of(items).map(ItemLike::asItem).toList());
    }

    public static Ingredient of(Stream<? extends ItemLike> items) {
        return new Ingredient(items.map(ItemLike::asItem).toList());
    }

    public Stream<Holder<Item>> items() {
        return items.stream().map(Item::builtInRegistryHolder);
    }

    @Override
    public boolean test(ItemStack stack) {
        return stack != null && !stack.isEmpty() && items.contains(stack.getItem());
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public SlotDisplay display() {
        if (items.size() == 1) return new SlotDisplay.ItemSlotDisplay(items.get(0));
        return new SlotDisplay.Composite(items.stream().<SlotDisplay>map(SlotDisplay.ItemSlotDisplay::new).toList());
    }

    public static SlotDisplay optionalIngredientToDisplay(Optional<Ingredient> ingredient) {
        return ingredient.map(Ingredient::display).orElse(SlotDisplay.Empty.INSTANCE);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Ingredient i && items.equals(i.items);
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }
}
