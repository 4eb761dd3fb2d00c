/*
 * Builds Bedrock forms for turret blocks and for rune inscription, and registers them as callbacks
 * with TurretForms and RuneInscription. open builds a status screen from a TurretControls snapshot
 * plus a list of labelled actions. show turns that list into buttons and, on the server thread,
 * checks authentication, view currency and a one-shot consume before running the chosen action.
 * settings and confirmMode reuse show and pass the view revision into TurretControls.apply. Rune
 * forms are tracked separately through RUNES, which clear and expire reset together with or apart
 * from the turret views.
 */
package dev.braritec.rpg.bedrock;

import dev.braritec.rpg.industry.electric.ElectricBlock;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.turret.RuneInscription;
import dev.braritec.rpg.industry.turret.TurretAuthority;
import dev.braritec.rpg.industry.turret.TurretConfig;
import dev.braritec.rpg.industry.turret.TurretControls;
import dev.braritec.rpg.industry.turret.TurretForms;
import dev.braritec.rpg.industry.turret.TurretRune;
import dev.braritec.rpg.industry.turret.TurretRuntime;
import dev.braritec.rpg.official.OfficialSecurityService;
import dev.braritec.rpg.tutorial.HelpFormViews;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.geyser.api.GeyserApi;

final class GeyserTurretForms {
    /**
     * Pairs a button label with its callback; show relies on the list position of each Action
     * matching the button index sent to the client.
     */
    private record Action(Component label, Consumer<ServerPlayer> run) {}

    /**
     * Issues and consumes rune-form views only for players that pass eligible.
     */
    private static final HelpFormViews RUNES = new HelpFormViews(GeyserTurretForms::eligible, 600);

    /**
     * Rejects null players and players not authenticated as Bedrock; entry points and result
     * handlers both recheck it, because authentication can change while a form is open.
     */
    private static boolean eligible(ServerPlayer player) {
        return player != null && OfficialSecurityService.isAuthenticatedBedrock(player);
    }

    /**
     * Forms carry plain strings, so every Component is flattened for the specific player before
     * being placed in a form.
     */
    private static String plain(ServerPlayer player, Component component) {
        return LibraryDocuments.plain(player, component);
    }

    static void install() {
        // Without a Geyser API instance nothing is registered, including the catapult, ram and
        // ballista forms.
        if (GeyserApi.api() == null) {
            return;
        }
        GeyserCatapultForms.install();
        GeyserRamForms.install();
        GeyserBallistaForms.install();
        TurretForms.install(GeyserTurretForms::open);
        // Rune forms always start on the rune at index 0.
        RuneInscription.forms((player, quote) -> runes(player, quote, 0));
    }

    /**
     * Both a false return from the transport and a runtime or linkage error go to the same failed
     * callback, so callers release their view state in one place.
     */
    private static void send(ServerPlayer player, SimpleForm form, Runnable failed) {
        try {
            if (!GeyserFormTransport.send(GeyserApi.api(), player, form)) {
                failed.run();
            }
        } catch (RuntimeException | LinkageError unavailable) {
            failed.run();
        }
    }

    /**
     * Returns without a form if the player is ineligible or TurretForms.view yields null.
     */
    private static void open(ServerPlayer player, dev.braritec.rpg.industry.electric.ElectricBlockEntity blockEntity) {
        if (!eligible(player)) {
            return;
        }
        TurretForms.View view = TurretForms.view(player, blockEntity);
        if (view == null) {
            return;
        }
        CompoundTag data = TurretControls.snapshot(player, blockEntity);
        // Missing snapshot keys fall back to defaults, for example range 14, facing north, shot
        // cost 40 and mode 0.
        var content = Component.empty()
            .append(TurretRuntime.text(data.getStringOr("state", "settings"))).append("\n\n")
            .append(TurretRuntime.text("network", data.getLongOr("stored", 0L), data.getLongOr("load", 0L), data.getLongOr("output", 0L))).append("\n")
            .append(TurretRuntime.text("reserve", data.getLongOr("reserve", 0L), data.getIntOr("shot_cost", 40), data.getIntOr("watch", 1))).append("\n")
            .append(TurretRuntime.text("dose_count", data.getIntOr("ammunition", 0))).append("\n")
            .append(TurretRuntime.text("current_mode", TurretRuntime.text("mode." + data.getIntOr("mode", 0))))
            .append("\n")
            .append(TurretRuntime.text("geometry", data.getIntOr("range", 14),
                Component.translatable("redstone.braritec_rpg.side." + data.getStringOr("facing", "north"))));
        // Lists only the first nine item slots and skips empty ones, so view.items() must hold at
        // least nine entries.
        for (int i = 0; i < 9; i++) if (!view.items().get(i).isEmpty()) {
            content.append("\n").append(Component.literal(view.items().get(i).getCount() + " × ")).append(view.items().get(i).getHoverName());
        }
        ArrayList<Action> actions = new ArrayList<>();
        // A read-only snapshot gets a training note instead of deposit and withdraw buttons.
        if (data.getBooleanOr("read_only", false)) {
            content.append("\n\n").append(TurretRuntime.text("training_view"));
        } else {
            actions.add(new Action(TurretRuntime.text("deposit"), actor -> transfer(actor, blockEntity, false)));
            actions.add(new Action(TurretRuntime.text("withdraw"), actor -> transfer(actor, blockEntity, true)));
        }
        // Only managers get arm/disarm and settings; the toggle passes the revision captured when
        // this form was built, then reopens the screen to show the new state.
        if (TurretControls.manage(player, blockEntity)) {
            actions.add(new Action(TurretRuntime.text(data.getBooleanOr("enabled", true) ? "disarm" : "arm"), actor -> {
                actor.sendOverlayMessage(TurretRuntime.text(TurretControls.apply(actor, blockEntity, "toggle", 0, view.revision())));
                open(actor, blockEntity);
            }));
            actions.add(new Action(TurretRuntime.text("settings_button"), actor -> settings(actor, blockEntity)));
        } else if (!data.getBooleanOr("read_only", false)) content.append("\n\n").append(TurretRuntime.text("owner_controls"));
        // Help returns to this turret screen when it closes; Done has an empty callback, so
        // picking it only consumes the view.
        actions.add(new Action(TurretRuntime.text("help"), actor -> GeyserHelpForms.topic(actor, "runic_defence", reopened -> open(reopened, blockEntity))));
        actions.add(new Action(Component.translatable("gui.done"), actor -> {}));
        show(player, view, TurretRuntime.text("title"), content, actions);
    }

    private static void transfer(ServerPlayer player, dev.braritec.rpg.industry.electric.ElectricBlockEntity blockEntity,
                                 boolean withdraw) {
        String result = TurretForms.transferResult(player, blockEntity, withdraw);
        player.sendOverlayMessage(TurretRuntime.text(result));
        // A transfer_pending result leaves the form closed; any other result reopens the status
        // screen.
        if (!result.equals("transfer_pending")) open(player, blockEntity);
    }

    private static void show(ServerPlayer player, TurretForms.View view, Component title, Component content, List<Action> options) {
        // The copy fixes the button order, which must stay aligned with the indexes used in the
        // result handler.
        List<Action> actions = List.copyOf(options);
        SimpleForm.Builder builder = SimpleForm.builder().title(plain(player, title)).content(plain(player, content));
        for (Action action : actions) builder.button(plain(player, action.label()));
        SimpleForm form = builder
            .validResultHandler(result -> player.level().getServer().execute(() -> {
                if (!eligible(player)) {
                    TurretForms.close(view);
                    return;
                }
                if (!TurretForms.current(view)) return;
                if (!TurretForms.consume(view)) {
                    player.sendOverlayMessage(TurretRuntime.text("changed"));
                    if (TurretControls.view(player, view.block())) open(player, view.block());
                    return;
                }
                int i = result.clickedButtonId();
                // Rejects button ids outside the action list, such as negative ids, instead of
                // throwing.
                if (i >= 0 && i < actions.size()) actions.get(i).run().accept(player);
            }))
            .closedOrInvalidResultHandler(result -> player.level().getServer().execute(() -> TurretForms.close(view)))
            .build();
        // A failed send closes the view and tells the player the form is unavailable.
        send(player, form, () -> { TurretForms.close(view); player.sendOverlayMessage(TurretRuntime.text("form_unavailable")); });
    }

    private static void settings(ServerPlayer player, dev.braritec.rpg.industry.electric.ElectricBlockEntity blockEntity) {
        // Settings are limited to managers and list one button per Mode in declaration order, with
        // the ordinal used as the text key.
        if (!eligible(player) || !TurretControls.manage(player, blockEntity)) return;
        TurretForms.View view = TurretForms.view(player, blockEntity);
        if (view == null) return;
        ArrayList<Action> actions = new ArrayList<>();
        for (TurretAuthority.Mode mode : TurretAuthority.Mode.values()) {
            actions.add(new Action(TurretRuntime.text("mode." + mode.ordinal()), actor -> confirmMode(actor, blockEntity, mode)));
        }
        // The rotate label shows the current facing, read from the FACING property of the block
        // state when the form is built.
        actions.add(new Action(TurretRuntime.text("rotate", Component.translatable("redstone.braritec_rpg.side." + blockEntity.getBlockState()
            .getValue(ElectricBlock.FACING).getSerializedName())), actor -> {
            actor.sendOverlayMessage(TurretRuntime.text(TurretControls.apply(actor, blockEntity, "rotate", 0, view.revision())));
            open(actor, blockEntity);
        }));
        actions.add(new Action(TurretRuntime.text("back"), actor -> open(actor, blockEntity)));
        show(player, view, TurretRuntime.text("settings_title"), TurretRuntime.text("settings_help"), actions);
    }

    private static void confirmMode(ServerPlayer player, dev.braritec.rpg.industry.electric.ElectricBlockEntity blockEntity,
                                    TurretAuthority.Mode mode) {
        // The confirmation gets its own view, so apply uses the revision issued for this form
        // rather than the one from the settings form.
        TurretForms.View view = TurretForms.view(player, blockEntity);
        if (view == null) return;
        show(
            player,
            view,
            TurretRuntime.text("choose_mode", TurretRuntime.text("mode." + mode.ordinal())),
            TurretRuntime.text("mode_help." + mode.ordinal()),
            List.of(new Action(TurretRuntime.text("apply_mode"), actor -> {
                actor.sendOverlayMessage(
                    TurretRuntime.text(TurretControls.apply(actor, blockEntity, "mode", mode.ordinal(), view.revision()))
                );
                open(actor, blockEntity);
            }), new Action(Component.translatable("gui.cancel"), actor -> open(actor, blockEntity)))
        );
    }

    private static void runes(ServerPlayer player, RuneInscription.Quote quote, int selected) {
        if (!eligible(player) || !RuneInscription.valid(quote)) return;
        // An empty Optional means RUNES issued no view, so no form is sent.
        Optional<HelpFormViews.View> issued = RUNES.open(player);
        if (issued.isEmpty()) return;
        HelpFormViews.View view = issued.get();
        // Wraps the index into 0..2; for example, previous from 0 gives floorMod(-1, 3) = 2, and
        // next from 2 gives 0. TurretRune therefore needs at least three values.
        int at = Math.floorMod(selected, 3);
        TurretRune rune = TurretRune.values()[at];
        TurretConfig config = quote.settings();
        var content = Component.empty()
            .append(TurretRuntime.text("rune." + rune.name().toLowerCase(Locale.ROOT))).append("\n\n")
            .append(TurretRuntime.text("cost_book_lapis", config.inscriptionLapis())).append("\n")
            .append(TurretRuntime.text("cost_crystals", config.inscriptionAmethyst(), config.inscriptionQuartz())).append("\n")
            .append(TurretRuntime.text("cost_stones", config.inscriptionStones())).append("\n")
            .append(TurretRuntime.text(RuneInscription.known(player, rune) ? "research_known" : "research_grade", RuneInscription.grade(rune)))
            .append("\n\n").append(TurretRuntime.text("inscription_confirm"));
        SimpleForm form = SimpleForm.builder()
            .title(plain(player, Component.translatable("item.braritec_rpg." + rune.id)))
            .content(plain(player, content))
            .button(plain(player, TurretRuntime.text("previous")))
            .button(plain(player, TurretRuntime.text("next")))
            .button(plain(player, TurretRuntime.text("inscribe")))
            .button(plain(player, Component.translatable("gui.cancel")))
            .validResultHandler(result -> view.server().execute(() -> {
                // Drops the click unless the view consumes as READY and the quote is still valid.
                if (RUNES.consume(view) != HelpFormViews.Result.READY || !RuneInscription.valid(quote)) return;
                switch (result.clickedButtonId()) {
                    case 0 -> runes(player, quote, at - 1);
                    case 1 -> runes(player, quote, at + 1);
                    case 2 -> {
                        String message = RuneInscription.confirm(quote, rune);
                        player.sendOverlayMessage(TurretRuntime.text(message));
                        // After a failed inscription with a still-valid quote, the same rune is
                        // shown again; a success ends the flow.
                        if (!message.equals("inscribed") && RuneInscription.valid(quote)) runes(player, quote, at);
                    }
                    // Cancel, or any unexpected button id, closes the quote.
                    default -> RuneInscription.close(quote);
                }
            }))
            .closedOrInvalidResultHandler(result -> view.server().execute(() -> {
                // Closing the form closes the quote unless consume reports the view as STALE.
                if (RUNES.consume(view) != HelpFormViews.Result.STALE) RuneInscription.close(quote);
            }))
            .build();
        // A failed send releases both the tracked view and the quote.
        send(player, form, () -> {
            RUNES.close(view);
            RuneInscription.close(quote);
            player.sendOverlayMessage(TurretRuntime.text("form_unavailable"));
        });
    }

    /**
     * Clears both the rune tracker and the turret form state for the server; expire below touches
     * only RUNES.
     */
    static void clear(MinecraftServer server) {
        RUNES.clear(server);
        TurretForms.clear(server);
    }
    static void expire(MinecraftServer server) { RUNES.expire(server); }

    private GeyserTurretForms() {}
}
