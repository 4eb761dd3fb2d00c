/*
 * Adds a single-stack item that, when a server player uses it on a block with the main hand, calls
 * DrakeService.open at the clicked position.
 */
package dev.braritec.rpg.industry.drake;

import dev.braritec.rpg.industry.IndustryCatalog;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

public final class DrakeRelicItem extends Item {
    public static final String ID = "chorus_drake_relic";

    public DrakeRelicItem() {
        super(IndustryCatalog.properties(ID).stacksTo(1));
    }

    @Override
    public InteractionResult useOn(UseOnContext c) {
        if (c.getPlayer() instanceof ServerPlayer p) {
            // Off-hand use passes, so a relic in each hand cannot trigger the call twice.
            if (c.getHand() != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
            DrakeService.open(p, c.getClickedPos());
            return InteractionResult.SUCCESS_SERVER;
        }
        // On the client the use reports success without opening anything.
        return InteractionResult.SUCCESS;
    }
}
