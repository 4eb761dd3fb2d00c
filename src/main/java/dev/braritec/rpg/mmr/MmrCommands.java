/*
 * Registers the /topmmr command once, with four subcommands that each set the executing player's
 * MMR visibility mode and confirm it through a translatable message.
 */
package dev.braritec.rpg.mmr;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class MmrCommands {
    private static boolean initialized;

    private MmrCommands() {}

    public static void initialize() {
        if (initialized) return;
        initialized = true;
        // getPlayerOrException makes every subcommand fail for non-player sources such as the
        // console.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess,
                environment) -> dispatcher.register(Commands.literal("topmmr")
                .then(Commands.literal("automatico")
                .executes(context -> set(context.getSource()
                .getPlayerOrException(), MmrVisibilityMode.AUTO)))
                .then(Commands.literal("mostrar").executes(context -> set(context
                        .getSource().getPlayerOrException(), MmrVisibilityMode.SHOW)))
                .then(Commands.literal("contraer").executes(context -> set(context
                        .getSource().getPlayerOrException(), MmrVisibilityMode.COMPACT)))
                .then(Commands.literal("ocultar").executes(context -> set(context
                        .getSource().getPlayerOrException(), MmrVisibilityMode.HIDE)))));
    }

    /**
     * The reply key is built from the mode's id, so each mode needs a matching translation entry.
     * Returning 1 reports a single successful execution.
     */
    private static int set(ServerPlayer player, MmrVisibilityMode mode) {
        MmrService.setVisibility(player, mode);
        player.sendSystemMessage(Component.translatable(
                "command.braritec_rpg.topmmr." + mode.id()));
        return 1;
    }
}
