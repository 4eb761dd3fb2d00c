/*
 * Vets every container click, with a fixed order of rules in which the first rule that applies
 * decides. Blocked accounts and journal-locked players cannot click at all. Losing base access
 * closes the menu. Borrowed adventure kits that allow containers skip the remaining rules, and
 * tutorial players follow the tutorial's slot rules. Activity-locked players are confined to their
 * own inventory, outside the crafting slots.
 */
package dev.braritec.rpg.classarena.mixin;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.classarena.AdventureGames;
import dev.braritec.rpg.classarena.ArenaCombatLog;
import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.industry.dungeon.DungeonRewardJournal;
import dev.braritec.rpg.official.aurora.AuroraService;
import dev.braritec.rpg.permissions.BaseAccess;
import dev.braritec.rpg.permissions.PermissionFeedback;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.tutorial.TutorialService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Blocks container clicks for restricted players and keeps players locked in an activity out of
 * other containers, dropping and the crafting slots.
 */
@Mixin(AbstractContainerMenu.class)
abstract class ArenaContainerMixin {
    @Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
    private void click(int slot, int button, ContainerInput input, Player clicker,
            CallbackInfo ci) {
        if (clicker instanceof ServerPlayer player && (AccountRuntime.blocked(player)
                || AuroraService.blocked(player))) {
            // The click is cancelled on the server only, so the full menu state is resent to undo
            // whatever the client already showed.
            player.containerMenu.broadcastFullState();
            ci.cancel();
            return;
        }
        // A journal lock cancels with no resync and no message.
        if (clicker instanceof ServerPlayer player
                && (EconomyJournal.locked(player)
                        || DungeonRewardJournal.locked(
                                player))) {
            ci.cancel();
            return;
        }
        // BaseAccess.menu is checked against this menu, so a permission revoked while a storage
        // screen is open closes that screen on the next click.
        if (clicker instanceof ServerPlayer player
                && !BaseAccess.menu(player,
                        (AbstractContainerMenu) (Object) this)) {
            PermissionFeedback.show(player,
                    "El permiso de almacén ha cambiado. Acceso cerrado");
            player.closeContainer();
            ci.cancel();
            return;
        }
        // Returning here lets the click run even for an activity-locked player, because the arena
        // rule below is never reached.
        if (clicker instanceof ServerPlayer player
                && AdventureGames.borrowed(player) && AdventureGames.containers(player))
            return;
        // Tutorial-isolated players get only the tutorial rule. The return skips the arena check
        // whether or not the click was allowed.
        if (clicker instanceof ServerPlayer player && TutorialService.isolated(player)) {
            if (!TutorialService.containerAllowed(player, slot, input)) {
                player.containerMenu.broadcastFullState(); ci.cancel();
            }
            return;
        }
        // Slots 0 to 4 of the player inventory menu are the crafting result and grid.
        if (clicker instanceof ServerPlayer player && ClassArena.activityLocked(player)
                && (player.containerMenu != player.inventoryMenu || input == ContainerInput.THROW
                || slot < 0 || slot <= 4)) {
            // Blocked cases include any open menu other than the player's own inventory, any
            // throw, and any slot up to 4. For example, slot 2 is refused, while slot 36 in the
            // inventory menu passes.
            ClassArena.event(player, "action_blocked", ArenaCombatLog.fields(
                    "reason", "INVENTORY_EXPORT_OR_CRAFT", "slot", slot));
            PermissionFeedback.equipment(player);
            // The open menu is resynced, which also covers the player's own inventory slots shown
            // in it.
            player.containerMenu.broadcastFullState();
            ci.cancel();
        }
    }
}
