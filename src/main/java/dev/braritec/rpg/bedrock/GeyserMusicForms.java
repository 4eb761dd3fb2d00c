/*
 * Bedrock form front ends for the bard composer and stage menus. Each form takes a ticket from
 * VIEWS when opened and consumes it on answer, and only a READY result acts. Each form's buttons
 * are built from a list of menu slot numbers, and a clicked index is mapped back through that
 * list. Negative entries are form-only controls: -1 refreshes the stage or toggles erase in the
 * composer, and -2 opens help. Slot clicks are replayed on the menu as PICKUP on the server
 * thread, after which the form is usually reopened to show the new state. A send that fails or
 * throws closes the ticket and shows an overlay message.
 */
package dev.braritec.rpg.bedrock;

import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.music.BardComposerMenu;
import dev.braritec.rpg.industry.music.BardForms;
import dev.braritec.rpg.industry.music.BardService;
import dev.braritec.rpg.industry.music.BardStageMenu;
import dev.braritec.rpg.industry.music.CombatBardHelp;
import dev.braritec.rpg.official.OfficialSecurityService;
import dev.braritec.rpg.tutorial.HelpFormViews;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.geyser.api.GeyserApi;

final class GeyserMusicForms {
    /**
     * A ticket is issued only for non-null, authenticated Bedrock players, with the constant 600
     * passed to HelpFormViews.
     */
    private static final HelpFormViews VIEWS = new HelpFormViews(p ->
            p != null && OfficialSecurityService.isAuthenticatedBedrock(p), 600);
    static void install() {
        if (GeyserApi.api() == null) return;
        // The composer always opens with erase mode off.
        BardForms.install((p, menu) -> open(p, menu, false));
        BardForms.installStage(GeyserMusicForms::stage);
    }
    private static String plain(ServerPlayer p, Component text) {return LibraryDocuments.plain(p, text);}

    private static boolean stageValid(ServerPlayer p, BardStageMenu menu) {
        // The forms act only while the player has no other container open and the menu still
        // reports itself valid.
        return p.containerMenu == p.inventoryMenu && menu.stillValid(p);
    }

    private static void stage(ServerPlayer p, BardStageMenu menu) {
        // The view is refreshed before it is captured, so expected matches the state the form
        // shows.
        if (!stageValid(p, menu)) return; menu.refreshView();
        BardStageMenu.View expected = menu.view(); Optional<HelpFormViews.View> issued = VIEWS.open(p); if (issued.isEmpty()) return;
        HelpFormViews.View view = issued.get();
        // Slot 2 is always offered, slot 6 while playing, slot 4 once nextStart has passed, and
        // slots 11 and 13 while not playing. For example, a prepared, idle part past its start
        // gives [2,4,11,13,-1,-2,26], so button index 1 clicks slot 4.
        ArrayList<Integer> choices = new ArrayList<>(); choices.add(2);
        // Part-dependent buttons appear only for a prepared view.
        BardService.Part part = menu.preparedView() ? BardService.part(p) : null;
        if (part != null) {
            if (part.playing()) choices.add(6);
            else {
                if (p.level().getGameTime() >= part.nextStart) choices.add(4);
                choices.add(11); choices.add(13);
            }
        }
        // The immutable copy fixes the index-to-slot mapping that the answer handler uses.
        choices.addAll(List.of(-1, -2, 26)); List<Integer> controls = List.copyOf(choices);
        MutableComponent body = Component.empty();
        // The body lists the name and lore of slots 8 and 11.
        for (int slot : List.of(8, 11)) {
            ItemStack item = menu.getSlot(slot).getItem();
            body.append(item.getHoverName());
            for (Component line : item.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines())
                body.append("\n").append(line);
            body.append("\n\n");
        }
        body.append(BardService.text("redstone_form_cost", expected.actionCost()));
        if (menu.waitingForPower()) body.append("\n").append(BardService.text("redstone_supply"));
        // The remaining wait is rounded up to whole seconds: 21 ticks gives (21+19)/20 = 2, and 20
        // ticks gives 1.
        if (part != null && !part.playing() && part.nextStart > p.level().getGameTime())
            body.append("\n").append(BardService.text("form_recovery",
                    (part.nextStart - p.level().getGameTime() + 19L) / 20L));
        SimpleForm.Builder builder = SimpleForm.builder().title(plain(p, BardService.text("stage")))
                .content(plain(p, body));
        for (int slot : controls) builder.button(plain(p, slot == -1 ? BardService.text("form_refresh")
                : slot == -2 ? BardService.text("help") : menu.getSlot(slot).getItem().getHoverName()));
        SimpleForm form = builder.validResultHandler(result -> view.server().execute(() -> {
            // A stale, repeated or refused ticket is ignored, as is a menu that is no longer
            // valid.
            if (VIEWS.consume(view) != HelpFormViews.Result.READY || !stageValid(p, menu)) return;
            // Indexes outside the button list are ignored.
            int index = result.clickedButtonId(); if (index < 0 || index >= controls.size()) return;
            int slot = controls.get(index);
            if (slot == -1) stage(p, menu);
            else if (slot == -2) stageHelp(p, menu);
            else if (slot != 26 && !menu.sameView(expected)) {
                p.sendOverlayMessage(Component.translatable("academy.braritec_rpg.ui.view_changed")); stage(p, menu);
            } else {
                // Replays the button as a left-click pickup on the menu slot.
                menu.clicked(slot, 0, ContainerInput.PICKUP, p);
                // After slot 26 the form is not reopened.
                if (slot != 26 && stageValid(p, menu)) stage(p, menu);
            }
        })).closedOrInvalidResultHandler(result -> view.server().execute(() -> VIEWS.close(view))).build();
        // A successful send returns here. A false return or a thrown error falls through to close
        // the ticket.
        try {if (GeyserFormTransport.send(GeyserApi.api(), p, form)) return;}
        catch (RuntimeException | LinkageError ignored) {}
        VIEWS.close(view); p.sendOverlayMessage(BardService.text("form_unavailable"));
    }

    private static void stageHelp(ServerPlayer p, BardStageMenu menu) {
        if (!stageValid(p, menu)) return; Optional<HelpFormViews.View> issued = VIEWS.open(p); if (issued.isEmpty()) return;
        HelpFormViews.View view = issued.get();
        MutableComponent text = Component.empty().append(BardService.text("guide_stage")).append("\n\n")
                .append(BardService.text("redstone_help")).append("\n")
                .append(BardService.text("redstone_cost", ElectricService.config().impulseAction()));
        SimpleForm form = SimpleForm.builder().title(plain(p, BardService.text("help"))).content(plain(p, text))
                .button(plain(p, BardService.text("stage"))).button(plain(p, Component.translatable("gui.done")))
                .validResultHandler(result -> view.server().execute(() -> {
                    // The first button returns to the stage form.
                    if (VIEWS.consume(view) == HelpFormViews.Result.READY && result.clickedButtonId() == 0
                            && stageValid(p, menu)) stage(p, menu);
                }))
                .closedOrInvalidResultHandler(result -> view.server().execute(() -> VIEWS.close(view))).build();
        try {if (GeyserFormTransport.send(GeyserApi.api(), p, form)) return;}
        catch (RuntimeException | LinkageError ignored) {}
        VIEWS.close(view); p.sendOverlayMessage(BardService.text("form_unavailable"));
    }

    private static void open(ServerPlayer p, BardComposerMenu menu, boolean erase) {
        if (p.containerMenu != p.inventoryMenu || !menu.stillValid(p)) return;
        Optional<HelpFormViews.View> issued = VIEWS.open(p); if (issued.isEmpty()) return;
        HelpFormViews.View view = issued.get();
        // Button order is the fixed slots, then every composer cell, then 45, 48, erase toggle,
        // help and 53, and button indexes follow this order exactly.
        ArrayList<Integer> controls = new ArrayList<>(List.of(1,3,4,5,6,7,8,47));
        for (int cell : BardComposerMenu.CELLS) controls.add(cell);
        controls.addAll(List.of(45,48,-1,-2,53));
        MutableComponent body = Component.empty();
        for (int slot : List.of(0,2,4,5,6)) {
            ItemStack item = menu.getSlot(slot).getItem();
            List<Component> lines = item.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines();
            body.append(item.getHoverName());
            // Only the first lore line of each slot is shown.
            if (!lines.isEmpty()) body.append(": ").append(lines.getFirst());
            body.append("\n");
        }
        body.append(menu.getSlot(47).getItem().getHoverName()).append("\n\n")
                .append(BardService.text(erase ? "form_erase_on" : "form_erase_off"));
        SimpleForm.Builder form = SimpleForm.builder().title(plain(p, BardService.text("composer")))
                .content(plain(p, body));
        for (int slot : controls) form.button(plain(p, slot == -1 ? BardService.text("form_erase_toggle")
                : slot == -2 ? BardService.text("help") : menu.getSlot(slot).getItem().getHoverName()));
        SimpleForm built = form.validResultHandler(result -> view.server().execute(() -> {
            if (VIEWS.consume(view) != HelpFormViews.Result.READY || p.containerMenu != p.inventoryMenu
                    || !menu.stillValid(p)) return;
            int index = result.clickedButtonId(); if (index < 0 || index >= controls.size()) return;
            int slot = controls.get(index);
            // Erase mode lives only in these calls: toggling reopens the form with the flag
            // flipped.
            if (slot == -1) open(p, menu, !erase);
            else if (slot == -2) help(p, menu, erase);
            else {
                // In erase mode, clicks on composer cells use mouse button 1 instead of 0.
                menu.clicked(slot, erase && java.util.Arrays.stream(BardComposerMenu.CELLS)
                        .anyMatch(n -> n == slot) ? 1 : 0, ContainerInput.PICKUP, p);
                // After slot 53 the form is not reopened.
                if (slot != 53 && menu.stillValid(p)) open(p, menu, erase);
            }
        })).closedOrInvalidResultHandler(result -> view.server().execute(() -> VIEWS.close(view))).build();
        try {if (GeyserFormTransport.send(GeyserApi.api(), p, built)) return;}
        catch (RuntimeException | LinkageError ignored) {}
        VIEWS.close(view); p.sendOverlayMessage(BardService.text("form_unavailable"));
    }
    /**
     * Help carries the erase flag, so returning to the composer keeps the mode.
     */
    private static void help(ServerPlayer p, BardComposerMenu menu, boolean erase) {
        if (p.containerMenu != p.inventoryMenu || !menu.stillValid(p)) return;
        Optional<HelpFormViews.View> issued = VIEWS.open(p); if (issued.isEmpty()) return;
        HelpFormViews.View view = issued.get();
        SimpleForm form = SimpleForm.builder().title(plain(p, BardService.text("help")))
                .content(plain(p, CombatBardHelp.document(p)))
                .button(plain(p, BardService.text("composer"))).button(plain(p, Component.translatable("gui.done")))
                .validResultHandler(result -> view.server().execute(() -> {
                    if (VIEWS.consume(view) == HelpFormViews.Result.READY && result.clickedButtonId() == 0
                            && p.containerMenu == p.inventoryMenu && menu.stillValid(p)) open(p,menu,erase);
                    }))
                .closedOrInvalidResultHandler(result -> view.server().execute(() -> VIEWS.close(view))).build();
        try {if (GeyserFormTransport.send(GeyserApi.api(), p, form)) return;}
        catch (RuntimeException | LinkageError ignored) {}
        VIEWS.close(view); p.sendOverlayMessage(BardService.text("form_unavailable"));
    }

    /**
     * Both delegate to VIEWS: clear drops every ticket, and expire removes timed-out ones.
     */
    static void clear(MinecraftServer server) {VIEWS.clear(server);}
    static void expire(MinecraftServer server) {VIEWS.expire(server);}
    private GeyserMusicForms() {}
}
