/*
 * Server-side item actions pass through a chain of permission checks, and the first check that
 * denies or claims the action ends it. Using an item on a block runs raid rules, the class-arena
 * bypass, the city fixtures and plot rules, the beacon base panel, base territory and sky island
 * limits, then the brewing, cauldron and ender chest handlers, and finally the normal behavior.
 * Breaking a block and plain item use are refused under base, raid, city or game rules, with a
 * feedback message before FAIL or false is returned.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.classarena.AdventureGames;
import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.classarena.PrisonService;
import dev.braritec.rpg.classarena.PrisonWorld;
import dev.braritec.rpg.classarena.SkyIslands;
import dev.braritec.rpg.industry.city.CauldronTransfers;
import dev.braritec.rpg.industry.city.CityProtection;
import dev.braritec.rpg.industry.city.CityRaidRules;
import dev.braritec.rpg.industry.city.CityService;
import dev.braritec.rpg.industry.city.CityWorld;
import dev.braritec.rpg.industry.city.DoubleEnderChest;
import dev.braritec.rpg.industry.city.DrinkFlaskItem;
import dev.braritec.rpg.industry.city.PlotBuilding;
import dev.braritec.rpg.official.OfficialLobbyLayout;
import dev.braritec.rpg.permissions.BaseAccess;
import dev.braritec.rpg.permissions.BasePanel;
import dev.braritec.rpg.permissions.PermissionFeedback;
import dev.braritec.rpg.settlement.brewing.BrewService;
import dev.braritec.rpg.territory.TerritoryCompatibility;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ServerPlayerGameMode.class, priority = 2600)
abstract class CityActionMixin {
    @Shadow @Final protected ServerPlayer player;
    /**
     * Wrapping the whole method lets each branch return its own result without running the
     * original, or call the original once as the last step.
     */
    @WrapMethod(method = "useItemOn")
    private InteractionResult forest$services(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit, Operation<InteractionResult> original) {
        BlockPos pos = hit.getBlockPos();
        // For block items the position on the clicked face where the block would go is checked
        // too; for example, a click on the top face of (0,64,0) also checks (0,65,0).
        if (CityRaidRules.denied(player, pos) || (stack.getItem() instanceof BlockItem && CityRaidRules.denied(player, pos.relative(hit.getDirection())))) {
            CityRaidRules.explain(player);
            return InteractionResult.FAIL;
        }
        // Players locked in a class-arena activity skip every check below and get normal behavior,
        // unless they are on the sky islands, where the remaining checks still apply.
        if (ClassArena.activityLocked(player) && !SkyIslands.active(player)) return original.call(player, level, stack, hand, hit);
        if (CityProtection.city(level)) {
            if (pos.equals(PrisonWorld.RULES)) { PrisonService.rules(player); return InteractionResult.SUCCESS; }
            if (pos.equals(CityWorld.OFFICE) || pos.equals(CityWorld.OFFICE.above())) { CityService.menu(player); return InteractionResult.SUCCESS; }
            if (pos.equals(CityWorld.GAMES) || pos.equals(CityWorld.GAMES.above())) { AdventureGames.menu(player); return InteractionResult.SUCCESS; }
            // Collaborators skip the general access checks, but PlotBuilding.place must still
            // accept the action. When it refuses, the message names storage if the clicked block
            // entity is a Container.
            if (CityProtection.collaborator(player.level(), pos, player.getUUID())) {
                if (!PlotBuilding.place(player, stack, hand, hit)) {
                    PermissionFeedback.denied(player, pos, level.getBlockEntity(pos) instanceof Container ? "almacén"
                            : "mecanismos, líquidos o entidades");
                    return InteractionResult.FAIL;
                }
                return original.call(player, level, stack, hand, hit);
            }
            // Inside the official lobby bounds no access is needed for the click itself, but
            // placing a block still needs build rights at its target position.
            if ((!OfficialLobbyLayout.insideBounds(pos) && !CityProtection.access(player, pos))
                    || (stack.getItem() instanceof BlockItem && !CityProtection.build(player, pos.relative(hit.getDirection())))) {
                PermissionFeedback.denied(player, pos, "esta zona");
                return InteractionResult.FAIL;
            }
        }
        // The beacon opens the base panel only with the main hand, when the player is not sneaking
        // or holds nothing, and never with a compass or code_lock_module. If BasePanel.open
        // returns false, the click falls through to the checks below.
        if (level.getBlockState(pos).is(Blocks.BEACON) && hand == InteractionHand.MAIN_HAND
                && (!player.isShiftKeyDown() || stack.isEmpty()) && !stack.is(Items.COMPASS)
                && !BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().equals("code_lock_module")
                && BasePanel.open(player, pos)) return InteractionResult.SUCCESS;
        if (!BaseAccess.allows(player.level(), pos, player.getUUID(), TerritoryCompatibility.Action.ACCESS)
                || (stack.getItem() instanceof BlockItem && !BaseAccess.allows(player.level(),
                pos.relative(hit.getDirection()), player.getUUID(), TerritoryCompatibility.Action.BUILD))) {
            PermissionFeedback.denied(player, pos, level.getBlockEntity(pos) instanceof Container
                    ? "almacén" : "construcción");
            return InteractionResult.FAIL;
        }
        if (SkyIslands.active(player) && !SkyIslands.allowed(player, pos)) return InteractionResult.FAIL;
        // BrewService signals "not handled" with PASS, while CauldronTransfers and
        // DoubleEnderChest signal it with null; this order decides which handler wins.
        InteractionResult notebook = BrewService.use(player, hand, pos);
        if (notebook != InteractionResult.PASS) return notebook;
        InteractionResult cauldron = CauldronTransfers.use(player, hand, pos);
        if (cauldron != null) return cauldron;
        InteractionResult chest = DoubleEnderChest.open(player, pos);
        if (chest != null) return chest;
        return original.call(player, level, stack, hand, hit);
    }

    /**
     * Checks run in order and only the first denial sends a message; any denial returns false
     * before vanilla breaks the block.
     */
    @Inject(method = "destroyBlock", at = @At("HEAD"), cancellable = true)
    private void forest$land(BlockPos pos, CallbackInfoReturnable<Boolean> ci) {
        if (!BaseAccess.allows(player.level(), pos, player.getUUID(), TerritoryCompatibility.Action.BUILD)) {
            PermissionFeedback.denied(player, pos, "construcción o almacén");
            ci.setReturnValue(false);
        } else if (CityRaidRules.denied(player, pos)) {
            CityRaidRules.explain(player);
            ci.setReturnValue(false);
        } else if ((CityProtection.city(player.level()) && !CityProtection.build(player, pos))
                || AdventureGames.isolated(player) && !AdventureGames.blocks(player, pos)) {
            PermissionFeedback.denied(player, pos, player.level().getBlockEntity(pos) instanceof Container
                    ? "almacén" : "este bloque");
            ci.setReturnValue(false);
        }
    }

    @Inject(method = "useItem", at = @At("HEAD"), cancellable = true)
    private void forest$publicArea(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, CallbackInfoReturnable<InteractionResult> ci) {
        // Only the player's own position counts here, not the target of the item, so a player
        // standing on a plot they own is never limited by this hook.
        if (CityProtection.city(level) && !CityProtection.owns(player, player.blockPosition())) {
            // Fuera de la parcela propia, solo se permite comer o beber dentro de la zona de constructores.
            boolean consume = CityProtection.builderArea(player, player.blockPosition()) && (stack.has(DataComponents.FOOD)
                    || DrinkFlaskItem.drink(stack) || stack.getItem() instanceof DrinkFlaskItem
                    && DrinkFlaskItem.units(stack) > 0 && !player.isShiftKeyDown());
            if (consume) return;
            PermissionFeedback.denied(player, player.blockPosition(), "esta interacción");
            ci.setReturnValue(InteractionResult.FAIL);
        }
    }
}
