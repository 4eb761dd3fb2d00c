/*
 * Shows a fermentation jar to authenticated Bedrock players as a Geyser simple form with a recipe
 * preview, timings, slot contents and action buttons. Each button press is handled on the server
 * thread against a view from FermentForms. That view must still be current and must be consumed
 * before anything changes, and the form then redraws with the same or the next recipe. Delivery
 * goes through GeyserFormTransport.ferment, and the view is closed when the form is closed,
 * invalid or cannot be sent.
 */
package dev.braritec.rpg.bedrock;

import dev.braritec.rpg.industry.ferment.FermentEntity;
import dev.braritec.rpg.industry.ferment.FermentForms;
import dev.braritec.rpg.industry.ferment.FermentRecipes;
import dev.braritec.rpg.industry.ferment.FermentRuntime;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.tanning.TanningRuntime;
import dev.braritec.rpg.official.OfficialSecurityService;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.geyser.api.GeyserApi;

final class GeyserFermentForms {
    static void install() {
        // Opening starts from the jar's own preview index, which open wraps into range.
        if (GeyserApi.api() != null)
            FermentForms.install((player, jar) -> open(player, jar, FermentRecipes.preview(jar)));
    }
    private static boolean eligible(ServerPlayer player) {
        return OfficialSecurityService.isAuthenticatedBedrock(player);
    }
    private static String plain(ServerPlayer player, Component text) {
        return LibraryDocuments.plain(player, text);
    }
    private static void open(ServerPlayer player, FermentEntity jar, int preview) {
        if (!eligible(player)) return;
        // A null view means FermentForms did not grant this player a view of the jar, so nothing
        // is shown.
        var view = FermentForms.view(player, jar); if (view == null) return;
        // floorMod wraps any index into the recipe list: with 3 recipes an index of 3 gives 0 and
        // -1 gives 2. An empty recipe list would throw ArithmeticException.
        int recipe = Math.floorMod(preview, FermentRecipes.all(jar).size());
        var selected = FermentRecipes.all(jar).get(recipe);
        // Durations and progress are held in ticks and shown as whole seconds by integer division,
        // so 250 ticks reads as 12.
        MutableComponent content = Component.empty()
                .append(FermentRuntime.text(FermentRuntime.state(jar))).append("\n\n")
                .append(FermentRuntime.text("preview", FermentRuntime.text("recipe." + selected.id())))
                .append("\n").append(FermentRuntime.text("time", FermentRuntime.duration(jar, selected) / 20))
                .append("\n").append(FermentRuntime.text("progress", jar.progress / 20, jar.duration / 20));
        // Slots 0 to 2 are listed as inputs and 3 to 8 as outputs, and empty slots are skipped.
        for (int slot = 0; slot < 9; slot++) if (!jar.getItem(slot).isEmpty()) {
            content.append("\n").append(FermentRuntime.text(slot < 3 ? "input_stack" : "output_stack",
                    jar.getItem(slot).getCount(), jar.getItem(slot).getHoverName()));
        }
        content.append("\n\n").append(FermentRuntime.text("close_help"));
        SimpleForm.Builder form = SimpleForm.builder().title(plain(player, jar.getBlockState().getBlock()
                .getName())).content(plain(player, content));
        // Button ids follow this list: 0 deposit, 1 collect, 2 pause or resume, 3 next, 4 help,
        // then 5 done from the line below.
        for (String key : List.of("deposit", "collect", jar.enabled ? "pause" : "resume",
                "next", "help")) form.button(plain(player, FermentRuntime.text(key)));
        form.button(plain(player, Component.translatable("gui.done")));
        SimpleForm definition = form.validResultHandler(result -> player.level().getServer().execute(() -> {
            if (!eligible(player)) {
                FermentForms.close(view);
                return;
            }
            // An answer to an outdated view is ignored without a redraw.
            if (!FermentForms.current(view)) return;
            // If the view cannot be consumed, the jar changed after the form was drawn, so the
            // player is told and gets a fresh form at the same recipe.
            if (!FermentForms.consume(view)) {
                if (jar.stillValid(player)) {
                    player.sendOverlayMessage(FermentRuntime.text("changed"));
                    open(player, jar, recipe);
                }
                return;
            }
            int button = result.clickedButtonId();
            if (button == 0 || button == 1) {
                // Collect is button 1 and passes true; deposit passes false.
                if (!FermentForms.transfer(player, jar, selected, button == 1))
                    player.sendOverlayMessage(FermentRuntime.text("transfer_blocked"));
            } else if (button == 2) {
                // setChanged marks the jar so the toggled flag is saved with the block entity.
                jar.enabled = !jar.enabled; jar.setChanged();
            } else if (button == 3) {
                // recipe + 1 is wrapped by floorMod when the form reopens, so next cycles from the
                // last recipe back to the first.
                open(player, jar, recipe + 1); return;
            } else if (button == 4) {
                // The help form gets a callback that comes back to this jar at the current recipe.
                GeyserHelpForms.topic(player,
                        TanningRuntime.rack(jar) ? "tanning" : "maturation",
                        viewer -> open(viewer, jar, recipe)); return;
            } else return;
            // Deposit, collect and pause redraw only while the jar is still usable by this player.
            // Done and unknown ids left through the earlier return without a redraw.
            if (jar.stillValid(player)) open(player, jar, recipe);
        })).closedOrInvalidResultHandler(result -> player.level().getServer().execute(() ->
                FermentForms.close(view))).build();
        // On refusal or failure the view is closed so it does not stay open without a form.
        try {
            if (!GeyserFormTransport.ferment(GeyserApi.api(), player, definition)) {
                FermentForms.close(view); player.sendOverlayMessage(FermentRuntime.text("form_unavailable"));
            }
        } catch (RuntimeException | LinkageError ignored) {
            FermentForms.close(view); player.sendOverlayMessage(FermentRuntime.text("form_unavailable"));
        }
    }
    private GeyserFermentForms() {}
}
