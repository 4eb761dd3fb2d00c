// Stand-in for Minecraft's net.minecraft.world.item.trading.TradeSet: a registered list of villager trades, read from data/<namespace>/trade_set/.
package net.minecraft.world.item.trading;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.core.Holder;

public record TradeSet(List<Holder<VillagerTrade>> trades) {
    /** The set as its file holds it: {"trades": [{"wants": {"id": ..., "count": N}, "gives": {...}}, ...]}. */
    public static final Codec<TradeSet> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            VillagerTrade.CODEC.<Holder<VillagerTrade>>xmap(Holder::direct, Holder::value).listOf().fieldOf("trades").forGetter(TradeSet::trades)
    ).apply(i, TradeSet::new));
}
