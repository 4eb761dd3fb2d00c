/*
 * Runs before vanilla block use on the server and offers the click to a fixed chain of handlers.
 * The first handler that claims it sets the return value and cancels vanilla handling. If none
 * claims it, vanilla useItemOn runs unchanged.
 */
package dev.braritec.rpg.settlement.mixin;

import dev.braritec.rpg.industry.archaeology.ExcavationService;
import dev.braritec.rpg.industry.household.HouseholdService;
import dev.braritec.rpg.industry.oath.OathService;
import dev.braritec.rpg.industry.ritual.RitualService;
import dev.braritec.rpg.industry.weather.WeatherService;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.settlement.colony.ColonyCampaign;
import dev.braritec.rpg.settlement.colony.ColonyRuntime;
import dev.braritec.rpg.settlement.colony.TradeRouteCampaign;
import dev.braritec.rpg.settlement.enchantstudy.StudyService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayerGameMode.class)
abstract class CivicUseMixin {
    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
    private void civicUse(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit,
                          CallbackInfoReturnable<InteractionResult> info) {
        // Colony selection goes first, so it wins over every other handler. Selection, the
        // household lectern, study and CivicRuntime.use decline with PASS.
        InteractionResult selected = ColonyRuntime.selection(player, hand, hit.getBlockPos());
        if (selected != InteractionResult.PASS) { info.setReturnValue(selected); return; }
        InteractionResult household = HouseholdService.useLectern(player, hand, hit.getBlockPos());
        if (household != InteractionResult.PASS) { info.setReturnValue(household); return; }
        InteractionResult ritual = RitualService.use(player, level, stack, hand, hit);
        // Ritual, weather and oath decline with null instead, so any non-null result they return,
        // even PASS, ends the chain.
        if (ritual != null) { info.setReturnValue(ritual); return; }
        InteractionResult weather = WeatherService.use(player, level, stack, hand, hit);
        if (weather != null) { info.setReturnValue(weather); return; }
        InteractionResult covenant = OathService.use(player, level, stack, hand, hit);
        if (covenant != null) { info.setReturnValue(covenant); return; }
        // A book in the main hand on a bell opens the colony bell menu, but only when
        // CivicRuntime.allowed passes for that position with false.
        if (hand == InteractionHand.MAIN_HAND && stack.is(Items.BOOK)
                && player.level().getBlockState(hit.getBlockPos()).is(Blocks.BELL)
                && CivicRuntime.allowed(player, hit.getBlockPos(), false)) {
            ColonyRuntime.openBell(player, hit.getBlockPos()); info.setReturnValue(InteractionResult.SUCCESS); return;
        }
        // With an excavation book in the main hand, the three ruin and observe checks
        // short-circuit in order; the first to return true claims the click.
        if (hand == InteractionHand.MAIN_HAND && ExcavationService.book(stack)
                && (ColonyCampaign.ruinMenu(player, hit.getBlockPos())
                || TradeRouteCampaign.ruinMenu(player, hit.getBlockPos())
                || ColonyCampaign.observe(player, hit.getBlockPos()))) {
            info.setReturnValue(InteractionResult.SUCCESS); return;
        }
        InteractionResult study = StudyService.use(player, hand, hit.getBlockPos());
        if (study != InteractionResult.PASS) { info.setReturnValue(study); return; }
        // CivicRuntime.use is last, so every earlier handler takes precedence. A PASS here leaves
        // the return value unset, and vanilla use proceeds.
        InteractionResult result = CivicRuntime.use(player, hand, hit.getBlockPos());
        if (result != InteractionResult.PASS) info.setReturnValue(result);
    }
}
