/*
 * Builds the Monument view for a player at a beacon position. It looks up the stored claim at that
 * position and lists how many minutes of maintenance each payment material buys, plus the
 * configured prepaid-hours limit. When a claim exists, it adds the player's ownership and
 * authorization, the claim's x/z bounds and the expiry time.
 */
package dev.braritec.rpg.territory;

import dev.braritec.rpg.config.RpgServerConfigService;
import dev.braritec.rpg.industry.monument.MonumentPlatform;
import dev.braritec.rpg.industry.monument.MonumentService;
import dev.braritec.rpg.mineral.FantasyMineralContent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Converts beacon claim maintenance data into the generic Monument payload. */
public final class BeaconMonumentAdapter {
    public static MonumentPlatform.View view(ServerPlayer player, BlockPos pos) {
        long now = System.currentTimeMillis();
        ServerLevel level = player.level();
        // claimAt finds the stored claim, while the activeClaim call below decides separately
        // whether it is active, so an inactive claim still fills the view.
        BeaconClaim claim = BeaconClaimState.get(level.getServer())
                .claimAt(BeaconClaimService.dimension(level), pos, now);
        var rates = new ArrayList<Component>();
        for (Item material : List.of(Items.IRON_INGOT, Items.GOLD_INGOT, Items.DIAMOND,
                Items.EMERALD, Items.NETHERITE_INGOT, FantasyMineralContent.STARSTEEL_INGOT)) {
            rates.add(MonumentService.text("payment", material.getDefaultInstance().getHoverName(),
                    BeaconClaimService.durationFor(new ItemStack(material)) / 60_000L));
        }
        rates.add(MonumentService.text("prepaid",
                RpgServerConfigService.current(level.getServer()).siege()
                        .maximumPrepaidMaintenanceHours()));
        MutableComponent materials = MonumentService.text("repair.fabric");
        if (claim == null) {
            // Without a stored claim, the view shows zeroed bounds and expiry but still lists the
            // rates and the repair material.
            return new MonumentPlatform.View(false, false, false, true, 0, 0,
                    0, 0, 0L, rates, materials);
        }
        boolean owner = claim.ownerId().equals(player.getUUID());
        boolean authorized = claim.isAuthorized(player.getUUID());
        int negative = BeaconProtectionAreaRules.negativeRadius(claim.areaSize());
        int positive = BeaconProtectionAreaRules.positiveRadius(claim.areaSize());
        // Bounds run from the beacon coordinate minus the negative radius to plus the positive
        // radius. For example, size 32 at x=100 gives 84 to 115, which is 32 blocks inclusive.
        return new MonumentPlatform.View(true, BeaconClaimService.activeClaim(level, pos) != null,
                owner, authorized, claim.beaconPos().getX() - negative, claim.beaconPos().getX() + positive,
                claim.beaconPos().getZ() - negative, claim.beaconPos().getZ() + positive,
                authorized ? claim.expiresAtMillis() : 0L, rates, materials);
    }

    private BeaconMonumentAdapter() {
    }
}
