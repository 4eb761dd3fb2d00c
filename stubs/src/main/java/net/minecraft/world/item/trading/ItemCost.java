// Stand-in for Minecraft's net.minecraft.world.item.trading.ItemCost: the item and count a trade asks for.
package net.minecraft.world.item.trading;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public record ItemCost(Holder<Item> item, int count, ItemStack itemStack) {
    public static final Codec<ItemCost> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("id").forGetter(c -> String.valueOf(BuiltInRegistries.ITEM.getKey(c.item().value()))),
            Codec.INT.optionalFieldOf("count", 1).forGetter(ItemCost::count)
    ).apply(i, (id, count) -> new ItemCost(BuiltInRegistries.ITEM.getValue(Identifier.parse(id)), count)));

    public ItemCost(ItemLike item) {
        this(item, 1);
    }

    public ItemCost(ItemLike item, int count) {
        this(item.asItem().builtInRegistryHolder(), count, new ItemStack(item, count));
    }

    public ItemCost(Holder<Item> item, int count) {
        this(item, count, new ItemStack(item, count));
    }

    /**
     * Only the item is compared here; Minecraft's ItemCost also requires the stack to match its
     * data component predicate.
     */
    public boolean test(ItemStack stack) {
        return stack.is(item);
    }
}
