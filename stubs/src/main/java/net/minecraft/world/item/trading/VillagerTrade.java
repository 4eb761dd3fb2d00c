// Stand-in for Minecraft's net.minecraft.world.item.trading.VillagerTrade: what a villager trade wants and gives.
package net.minecraft.world.item.trading;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import net.minecraft.world.item.ItemStack;

public record VillagerTrade(ItemCost wants, Optional<ItemCost> additionalWants, ItemStack gives) {
    public static final Codec<VillagerTrade> CODEC = RecordCodecBuilder.create(i -> i.group(
            ItemCost.CODEC.fieldOf("wants").forGetter(VillagerTrade::wants),
            ItemCost.CODEC.optionalFieldOf("additional_wants").forGetter(VillagerTrade::additionalWants),
            ItemStack.CODEC.fieldOf("gives").forGetter(VillagerTrade::gives)
    ).apply(i, VillagerTrade::new));
}
