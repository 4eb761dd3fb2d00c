/*
 * Decides at the start of an item pickup whether a player may collect a ground item. Each test can
 * cancel the pickup. Storage access is checked first, then city pickup rules. Adventure kit
 * holders and tutorial-world players are then judged only by their own service. Arena-isolated or
 * class-world players, and temporary build items, never reach the inventory.
 */
package dev.braritec.rpg.classarena.mixin;

import dev.braritec.rpg.classarena.AdventureGames;
import dev.braritec.rpg.classarena.ArenaBuilds;
import dev.braritec.rpg.classarena.ArenaCombatLog;
import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.industry.city.CityProtection;
import dev.braritec.rpg.industry.city.PlotBuilding;
import dev.braritec.rpg.permissions.BaseAccess;
import dev.braritec.rpg.tutorial.TutorialService;
import dev.braritec.rpg.tutorial.TutorialWorld;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Filters ground item pickup by storage access, city rules, tutorial and minigame state. */
@Mixin(ItemEntity.class)
abstract class ArenaItemMixin {
    @Shadow public abstract ItemStack getItem();

    @Inject(method = "playerTouch", at = @At("HEAD"), cancellable = true)
    private void pickup(Player player, CallbackInfo ci) {
        // Without storage access at the item's position, the only items allowed are structural
        // building blocks that carry no container or bundle contents. A filled shulker box is
        // refused, while a plain structural block may continue.
        if (player instanceof ServerPlayer owner
                && !BaseAccess.storage(owner.level(), ((ItemEntity) (Object) this).blockPosition(),
                        owner.getUUID())) {
            boolean supportedConstruction = getItem().getItem() instanceof BlockItem block
                    && PlotBuilding.structural(block.getBlock().defaultBlockState())
                    && !getItem().has(DataComponents.CONTAINER)
                    && !getItem().has(DataComponents.BUNDLE_CONTENTS);
            // An allowed construction block is not accepted yet. It still has to pass the checks
            // below.
            if (!supportedConstruction) { ci.cancel(); return; }
        }
        // The city check runs for every player in a city level, whether or not they have storage
        // access.
        if (player instanceof ServerPlayer owner
                && CityProtection.city(owner.level())
                && !CityProtection.pickup(owner,
                        ((ItemEntity) (Object) this).blockPosition(), getItem())) {
            ci.cancel(); return;
        }
        // For adventure kit holders, AdventureGames alone decides, and the return skips the
        // tutorial and arena checks.
        if (player instanceof ServerPlayer game && AdventureGames.borrowed(game)) {
            if (!AdventureGames.pickup(game, (ItemEntity) (Object) this)) ci.cancel();
            return;
        }
        // In the tutorial world, only the tutorial rule applies, so the arena check is never
        // reached there.
        if (player instanceof ServerPlayer trainee
                && TutorialWorld.managed(trainee.level())) {
            if (!TutorialService.pickupAllowed(trainee, (ItemEntity) (Object) this)) ci.cancel();
            return;
        }
        // A temporary build item lying on the ground is refused to any player who gets this far,
        // arena or not.
        if (player instanceof ServerPlayer trainee
                && (ClassArena.isolated(trainee) || ArenaBuilds.temporary(getItem())
                        || ClassArena.inClassWorld(trainee))) {
            ClassArena.event(trainee, "action_blocked", ArenaCombatLog.fields(
                    "reason", "GROUND_ITEM_PICKUP"));
            ci.cancel();
        }
    }
}
