/*
 * Server entry point that rolls any pending overflow rewards for a player and stores the advanced
 * data on the attachment. It then gives out the won items and records each type's count with
 * BalanceCampaignService under an "overflow_" key. The random supplier yields values in [0,
 * SCALE), which is the range OverflowRewardRules accepts.
 */
package dev.braritec.rpg.progression;

import dev.braritec.rpg.balance.BalanceCampaignService;

import java.util.Locale;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.item.ItemStack;

/** Servidor autoritativo: cada multiplo de 10 tras nivel 1.000 es un dado independiente. */
public final class OverflowRewardService {
    private OverflowRewardService() {
    }

    public static void process(ServerPlayer player, int highestVanillaLevel) {
        OverflowRewardData data = OverflowRewardAttachments.getOrCreate(player);
        OverflowRewardBatch.Result batch = OverflowRewardBatch.process(
                data,
                highestVanillaLevel,
                () -> player.getRandom().nextInt(OverflowRewardData.SCALE));
        // With no rolls nothing changed, so the attachment is left as it was.
        if (batch.processedThisTick() == 0) {
            return;
        }
        Map<OverflowRewardType, Integer> awards = batch.awards();
        // Stored even when no roll won anything, because processedRanks still advanced for every
        // roll.
        player.setAttached(OverflowRewardAttachments.OVERFLOW_REWARDS, batch.data());
        for (Map.Entry<OverflowRewardType, Integer> reward : awards.entrySet()) {
            give(player, reward.getKey(), reward.getValue());
            // The key is the lowercased enum name, for example TOTEM becomes "overflow_totem".
            BalanceCampaignService.recordReward(player, "overflow_"
                    + reward.getKey().name().toLowerCase(Locale.ROOT), reward.getValue());
        }
    }

    private static void give(ServerPlayer player, OverflowRewardType type, int count) {
        int remaining = count;
        while (remaining > 0) {
            // Splits the count into stacks no larger than the item's default max stack size, so 70
            // diamonds become 64 and then 6.
            int amount = Math.min(type.item().getDefaultMaxStackSize(), remaining);
            ItemStack stack = new ItemStack(type.item(), amount);
            // If addItem could not take the whole stack, whatever is still in it is dropped at the
            // player.
            if (!player.addItem(stack) && !stack.isEmpty()) {
                player.drop(stack, false, Prediction.SERVER_ONLY);
            }
            remaining -= amount;
        }
    }
}
