// Stand-in for Minecraft's net.minecraft.world.item.trading.VillagerTrade: what a villager trade wants and gives, how often it may be made and the experience it brings.
package net.minecraft.world.item.trading;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import net.minecraft.world.item.ItemStack;

public record VillagerTrade(ItemCost wants, Optional<ItemCost> additionalWants, ItemStack gives, int maxUses, int xp, float priceMultiplier) {
    public static final Codec<VillagerTrade> CODEC = RecordCodecBuilder.create(i -> i.group(
            ItemCost.CODEC.fieldOf("wants").forGetter(VillagerTrade::wants),
            ItemCost.CODEC.optionalFieldOf("additional_wants").forGetter(VillagerTrade::additionalWants),
            ItemStack.CODEC.fieldOf("gives").forGetter(VillagerTrade::gives),
            Codec.INT.optionalFieldOf("max_uses", 12).forGetter(VillagerTrade::maxUses),
            Codec.INT.optionalFieldOf("xp", 1).forGetter(VillagerTrade::xp),
            Codec.FLOAT.optionalFieldOf("price_multiplier", 0.05F).forGetter(VillagerTrade::priceMultiplier)
    ).apply(i, VillagerTrade::new));

    /** The offer this trade makes, not yet used. */
    public MerchantOffer toOffer() {
        return new MerchantOffer(wants, additionalWants, gives.copy(), maxUses, xp, priceMultiplier);
    }
}
