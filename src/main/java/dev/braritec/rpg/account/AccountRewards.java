/*
 * Checks a player's progress in other systems and calls AccountRuntime.reward for each account
 * reward earned. The rewards cover two woven garment styles recorded in profession activity, any
 * study entry applied at least once, colony campaign stage 6 or higher, and any recorded
 * resource-utility receipt.
 */
package dev.braritec.rpg.account;

import dev.braritec.rpg.industry.textile.GarmentItem;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.settlement.colony.ColonyCampaign;
import dev.braritec.rpg.settlement.enchantstudy.StudyState;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

final class AccountRewards {
    static void check(ServerPlayer player) {
        // Each garment is granted only when profession data is ready and the player is not marked
        // invalid, e.g. an unlocked woven_tunic style yields GarmentItem.reward("woven_tunic").
        for (String garment : List.of("woven_tunic", "woven_trousers"))
            if (ProfessionWork.ready() && !ProfessionWork.invalid(player) && ProfessionWork.activity(player)
                    .getCompoundOrEmpty("textile_styles").getBooleanOr(garment, false))
                AccountRuntime.reward(player, GarmentItem.reward(garment));
        StudyState.Record research = StudyState.get(player.level().getServer()).record(player.getUUID());
        if (research.entries().values().stream().anyMatch(entry -> entry.applied() > 0))
            AccountRuntime.reward(player, "reward_archive_pin");
        if (ColonyCampaign.stage(player) >= 6)
            AccountRuntime.reward(player, "reward_legacy_band");
        // This receipt check requires only that profession data is ready; it does not also test
        // for an invalid player.
        if (ProfessionWork.ready() && !ProfessionWork.activity(player).getCompoundOrEmpty("resource_utilities")
                .getCompoundOrEmpty("receipts").isEmpty())
            AccountRuntime.reward(player, "reward_community_badge");
    }

    private AccountRewards() {
    }
}
