// Stand-in for Minecraft's net.minecraft.world.item.trading.TradeSet: a registered list of villager trades.
package net.minecraft.world.item.trading;

import java.util.List;
import net.minecraft.core.Holder;

public record TradeSet(List<Holder<VillagerTrade>> trades) {
}
