/*
 * The sealed parcel item. It stacks only to one, because every parcel carries its own receipt id
 * and contents. Using it in the air with the main hand opens the parcel view of the cargo menu
 * through CargoService.openParcel; a clerk villager is reached through ColonyRuntime instead. Only
 * a ServerPlayer reaches the service, so the client side returns a result without opening
 * anything.
 */
package dev.braritec.rpg.industry.cargo;

import dev.braritec.rpg.industry.IndustryCatalog;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public final class CargoItem extends Item {
    public static final String ID = "sealed_cargo";

    public CargoItem() {
        super(IndustryCatalog.properties(ID).stacksTo(1));
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Off-hand use passes, so a parcel held there never opens the view by accident.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (player instanceof ServerPlayer online) CargoService.openParcel(online);
        return InteractionResult.SUCCESS;
    }
}
