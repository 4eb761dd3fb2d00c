/*
 * Registers a block-use handler that lets the owner of an active beacon claim repair siege damage
 * by sneak-using the beacon with a repair material in the main hand. The handler takes the repair
 * amount from the held item, checks the claim and its owner, applies the repair through
 * SiegeDamageState, consumes one item only if the repair was accepted, then publishes the new
 * damage visual and tells the player the result. All amounts are in half units, and
 * formatHalfUnits turns them into text.
 */
package dev.braritec.rpg.territory;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.mineral.FantasyMineralContent;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public final class BeaconSiegeRepairService {
    private static final String BEACON_BLOCK_ID = "minecraft:beacon";
    /**
     * Guards against registering the handler twice, which would apply every repair twice.
     */
    private static boolean initialized;

    private BeaconSiegeRepairService() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // Anything other than a server-side, main-hand, sneaking use on a beacon block returns
            // PASS so normal interaction continues.
            if (!(player instanceof ServerPlayer serverPlayer)
                    || hand != InteractionHand.MAIN_HAND
                    || !serverPlayer.isShiftKeyDown()
                    || !level.getBlockState(hit.getBlockPos()).is(Blocks.BEACON)) {
                return InteractionResult.PASS;
            }
            ItemStack held = serverPlayer.getMainHandItem();
            int repair = repairHalfUnits(held);
            // Items that are not repair materials give 0 and pass, so sneak-using with other items
            // is not captured.
            if (repair == 0) {
                return InteractionResult.PASS;
            }
            BeaconClaim claim = BeaconClaimService.activeClaim(serverPlayer.level(), hit.getBlockPos());
            // The claim found at this position must belong to this exact beacon; a beacon that
            // merely sits inside another claim is ignored.
            if (claim == null || !claim.beaconPos().equals(hit.getBlockPos())) {
                return InteractionResult.PASS;
            }
            if (!claim.ownerId().equals(serverPlayer.getUUID())) {
                serverPlayer.sendSystemMessage(Component.translatable("siege_repair.braritec_rpg.owner_only"));
                // FAIL stops the interaction for non-owners after telling them that only the owner
                // can repair.
                return InteractionResult.FAIL;
            }

            SiegeDamageState.Repair result = SiegeDamageState.get(serverPlayer.level().getServer()).repair(
                    BeaconClaimService.dimension(serverPlayer.level()),
                    hit.getBlockPos(),
                    BEACON_BLOCK_ID,
                    repair,
                    System.currentTimeMillis());
            // A refused repair still returns SUCCESS, so the use is consumed but no item is taken.
            if (!result.accepted()) {
                serverPlayer.sendSystemMessage(Component.translatable("siege_repair.braritec_rpg.no_damage"));
                return InteractionResult.SUCCESS;
            }
            // The item is taken only after the repair was accepted, and never in creative mode.
            if (!serverPlayer.isCreative()) {
                held.shrink(1);
            }
            // The visual receives the remaining damage against the MAXIMUM tier threshold as its
            // upper bound.
            SiegeDamageVisualService.publish(serverPlayer.level(), claim.dimensionId(), claim.beaconPos(),
                    result.remainingHalfUnits(), SiegeTierRules.Tier.MAXIMUM.requiredHalfUnits());
            serverPlayer.sendSystemMessage(result.fullyRepaired()
                    ? Component.translatable("siege_repair.braritec_rpg.complete",
                            formatHalfUnits(result.repairedHalfUnits()))
                    : Component.translatable("siege_repair.braritec_rpg.partial",
                            formatHalfUnits(result.repairedHalfUnits()),
                            formatHalfUnits(result.remainingHalfUnits())));
            return InteractionResult.SUCCESS;
        });
        BraritecRpgMod.LOGGER.info("Reparación acumulativa del faro Alpha 63 registrada.");
    }

    static int repairHalfUnits(ItemStack stack) {
        if (stack.is(FantasyMineralContent.STARSTEEL_INGOT)) {
            // Two half units make one whole unit: starsteel repairs 15, netherite 10, diamond and
            // emerald 5, gold 2 and iron 1.
            return 30;
        }
        if (stack.is(Items.NETHERITE_INGOT)) {
            return repairHalfUnits(RepairMaterial.NETHERITE);
        }
        if (stack.is(Items.EMERALD)) {
            return repairHalfUnits(RepairMaterial.EMERALD);
        }
        if (stack.is(Items.DIAMOND)) {
            return repairHalfUnits(RepairMaterial.DIAMOND);
        }
        if (stack.is(Items.GOLD_INGOT)) {
            return repairHalfUnits(RepairMaterial.GOLD);
        }
        if (stack.is(Items.IRON_INGOT)) {
            return repairHalfUnits(RepairMaterial.IRON);
        }
        return 0;
    }

    static int repairHalfUnits(RepairMaterial material) {
        return switch (material) {
            case IRON -> 2;
            case GOLD -> 4;
            case DIAMOND, EMERALD -> 10;
            case NETHERITE -> 20;
        };
    }

    /**
     * Halves the value for display, adding ".5" when it is odd. Example: 5 becomes "2.5" and 4
     * becomes "2".
     */
    static String formatHalfUnits(int halfUnits) {
        return halfUnits % 2 == 0
                ? Integer.toString(halfUnits / 2)
                : (halfUnits / 2) + ".5";
    }

    enum RepairMaterial {
        IRON,
        GOLD,
        DIAMOND,
        EMERALD,
        NETHERITE
    }
}
