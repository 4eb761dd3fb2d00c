/*
 * Gives a book, which stacks only to one, three ways to open the household screen through
 * HouseholdService. Using it in the air with the main hand opens the screen with no anchor and no
 * villager. Using it on a lectern hands the click to useLectern, and using it on any other block
 * opens the screen as in the air. Sneak-using it on a villager passes that villager as the third
 * argument. Only a ServerPlayer reaches the service, so the client side returns a result without
 * opening anything.
 */
package dev.braritec.rpg.industry.household;

import dev.braritec.rpg.industry.IndustryCatalog;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/** Livro que abre a tela da família pelo uso, por um atril ou por um aldeão. */
public final class HouseholdBookItem extends Item {
    public static final String ID = "household_book";

    public HouseholdBookItem() {
        super(IndustryCatalog.properties(ID).stacksTo(1));
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Off-hand use passes, so the screen is opened only from the main hand.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (player instanceof ServerPlayer online) HouseholdService.open(online, null, null);
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Off-hand clicks and clicks by a non-server player end here with SUCCESS, without opening
        // anything.
        if (context.getHand() != InteractionHand.MAIN_HAND) return InteractionResult.SUCCESS;
        if (!(context.getPlayer() instanceof ServerPlayer online)) return InteractionResult.SUCCESS;
        // Lecterns get their own handling with the clicked position; every other block falls
        // through to the plain open.
        if (online.level().getBlockState(context.getClickedPos()).is(Blocks.LECTERN))
            return HouseholdService.useLectern(online, context.getHand(), context.getClickedPos());
        HouseholdService.open(online, null, null);
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // All three conditions are needed; otherwise PASS leaves the villager's normal interaction
        // in place.
        if (hand == InteractionHand.MAIN_HAND && player.isShiftKeyDown() && target instanceof Villager guardian) {
            if (player instanceof ServerPlayer online) HouseholdService.open(online, null, guardian);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, display, tooltip, flag);
        // The household tooltip line is added after whatever the base item contributes.
        tooltip.accept(HouseholdService.text("tooltip"));
    }
}
