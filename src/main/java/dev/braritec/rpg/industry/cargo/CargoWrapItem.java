/*
 * The empty cargo wrap that a clerk seals goods into. It stacks only to one, because
 * CargoStacks.wrapperAllowed accepts a wrap only as a single item. Using it in the air with the
 * main hand explains where parcels are sealed; the sealing itself happens at a faction counter
 * villager through ColonyRuntime and CargoService.openMerchant.
 */
package dev.braritec.rpg.industry.cargo;

import dev.braritec.rpg.industry.IndustryCatalog;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public final class CargoWrapItem extends Item {
    public static final String ID = "cargo_wrap";

    public CargoWrapItem() {
        super(IndustryCatalog.properties(ID).stacksTo(1));
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (player instanceof ServerPlayer online) online.sendOverlayMessage(CargoService.text("wrap_help"));
        return InteractionResult.SUCCESS;
    }
}
