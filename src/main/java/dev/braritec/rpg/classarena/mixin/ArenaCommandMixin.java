/*
 * Screens every command a player sends before Brigadier runs it. The checks run in a fixed order
 * and the first one that applies decides. Aurora blocks drop everything silently. Restricted
 * accounts keep only the commands commandAllowed permits. Supporters still waiting are muted, and
 * the prison service can veto a command. Players locked in an activity may only type "lobby" to
 * leave, or run allowed commands.
 */
package dev.braritec.rpg.classarena.mixin;

import com.mojang.brigadier.ParseResults;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.classarena.ArenaCombatLog;
import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.classarena.PrisonService;
import dev.braritec.rpg.classarena.SupporterAdmission;
import dev.braritec.rpg.classarena.TntRun;
import dev.braritec.rpg.classarena.WaveDefense;
import dev.braritec.rpg.official.aurora.AuroraService;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Filters player commands before dispatch. */
@Mixin(Commands.class)
abstract class ArenaCommandMixin {
    @Inject(method = "performCommand", at = @At("HEAD"), cancellable = true)
    private void command(ParseResults<CommandSourceStack> parse, String command, CallbackInfo ci) {
        // Only commands whose source entity is a server player are filtered. Console and other
        // sources pass through untouched.
        if (parse.getContext().getSource().getEntity() instanceof ServerPlayer player) {
            if (AuroraService.blocked(player)) {
                ci.cancel();
                return;
            }
            // The return keeps blocked accounts away from the prison and activity checks below,
            // whether or not the command was allowed.
            if (AccountRuntime.blocked(player)) {
                if (!ClassArena.commandAllowed(player, command)) {
                    player.sendOverlayMessage(Component.translatable(
                            "account.braritec_rpg.registration_required"));
                    ci.cancel();
                }
                return;
            }
            if (SupporterAdmission.waiting(player)) {
                ci.cancel();
                return;
            }
            // PrisonService.command runs before the private-command exemption, so a command it
            // refuses stays blocked even if it is private.
            if (!PrisonService.command(player, command)) {
                ci.cancel();
                return;
            }
            // Private commands return here and skip the activity lock entirely.
            if (PrisonService.privateCommand(command)) return;
            if (ClassArena.activityLocked(player)) {
                // Both "lobby" and "/lobby" are matched after trimming, so " /lobby " also leaves
                // the activity and is never dispatched.
                if (command.trim().equals("lobby") || command.trim().equals("/lobby")) {
                    ClassArena.leave(player);
                    ci.cancel();
                } else if (!ClassArena.commandAllowed(player, command)) {
                    ClassArena.event(player, "action_blocked",
                            ArenaCombatLog.fields("reason", "COMMAND_WHILE_BORROWING_KIT"));
                    // The hint names the exit command for the player's current mode: waves, then
                    // TNT Run, and otherwise the class duel.
                    player.sendSystemMessage(Component.literal(WaveDefense.engaged(player)
                            || WaveDefense.course(player)
                            ? "En Oleadas puedes usar /oleadas salir para abandonar."
                            : TntRun.isolated(player)
                            ? "En TNTRUN puedes usar /tntrun salir para abandonar."
                            : "Durante el combate puedes usar /clases salir para rendirte."));
                    ci.cancel();
                }
            }
        }
    }
}
