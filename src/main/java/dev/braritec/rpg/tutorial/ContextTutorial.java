/*
 * Exposes the context tutorial as the orientacion command and as thin helpers that forward to
 * TutorialService. Run bare, the command sends the player their context document. Each id in IDS
 * becomes a subcommand that chooses that topic, and its omitir child passes true to contextChoose
 * instead of false. pausa chooses the empty id.
 */
package dev.braritec.rpg.tutorial;

import com.mojang.brigadier.CommandDispatcher;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class ContextTutorial {
    /**
     * Each entry becomes a literal subcommand name and the id passed to contextChoose, so the
     * spelling must match what TutorialService expects.
     */
    public static final List<String> IDS = List.of(
        "mill", "colony", "transport", "blueprint", "response");

    public static Component text(String key, Object... args) {
        return Component.translatable(
            "context_tutorial.braritec_rpg." + key, args);
    }

    public static Component document(ServerPlayer p) {
        return TutorialService.contextDocument(p);
    }

    public static void observed(ServerPlayer p, String id) {
        TutorialService.contextObserved(p, id);
    }

    public static void commands(CommandDispatcher<CommandSourceStack> d) {
        var root = Commands.literal("orientacion").executes(c -> {
            c.getSource().getPlayerOrException()
                .sendSystemMessage(document(c.getSource().getPlayerOrException()));
            return 1;
        });
        // Each lambda captures its own loop variable, so every subcommand passes its own id.
        for (var id : IDS) {
            root.then(Commands.literal(id)
                .executes(c -> {
                    return TutorialService.contextChoose(
                        c.getSource().getPlayerOrException(), id, false);
                })
                .then(Commands.literal("omitir")
                    .executes(c -> TutorialService.contextChoose(
                        c.getSource().getPlayerOrException(), id, true))));
        }
        root.then(Commands.literal("pausa")
            .executes(c -> {
                return TutorialService.contextChoose(
                    c.getSource().getPlayerOrException(), "", false);
            }));
        d.register(root);
    }

    private ContextTutorial() {
    }
}
