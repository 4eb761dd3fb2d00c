/*
 * Builds the Bedrock freight-sheet form from a snapshot of the sheet's tag data, then sends it
 * through Geyser and routes each button press back into the sheet. The snapshot's "existing" flag
 * decides the layout: a new sheet gets seven setup buttons, while an existing one gets
 * pause/resume and cancel. A parallel list maps each button index to an action code, so the
 * response handler needs only the clicked index. Every response runs on the server thread and is
 * checked against the ticket read when the form was built. Acting on the sheet reopens the form
 * with a fresh snapshot, and the help form can return to it.
 */
package dev.braritec.rpg.bedrock;

import dev.braritec.rpg.industry.TransportAdvice;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.rail.FreightRuntime;
import dev.braritec.rpg.industry.rail.FreightSheet;
import dev.braritec.rpg.official.OfficialSecurityService;

import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.geyser.api.GeyserApi;

final class GeyserFreightForms {
    static void install() {
        // The handler is registered only when the Geyser API is present, so without Geyser this
        // class never opens a form.
        if (GeyserApi.api() != null) FreightSheet.forms(GeyserFreightForms::open);
    }

    private static String plain(ServerPlayer player, Component text) {
        return LibraryDocuments.plain(player, text);
    }

    private static Component t(String key, Object... values) {
        return FreightRuntime.text(key, values);
    }

    private static void open(ServerPlayer player, FreightSheet sheet) {
        if (!OfficialSecurityService.isAuthenticatedBedrock(player) || !sheet.valid()) {
            FreightSheet.close(sheet);
            return;
        }
        // The tag is read once, so this form and any help form opened from it show these values
        // even if the sheet changes meanwhile.
        CompoundTag data = sheet.snapshot();
        UUID ticket = UUID.fromString(data.getStringOr("ticket", ""));
        // Action code per button index; -1 just closes the sheet.
        ArrayList<Integer> actions = new ArrayList<>();
        SimpleForm.Builder form = SimpleForm.builder().title(plain(player, t("title")));
        MutableComponent content = Component.empty().append(t("route", data.getStringOr("source", ""), data.getStringOr("destination", ""))).append("\n\n");
        boolean existing = data.getBooleanOr("existing", false);
        String feedback = data.getStringOr("feedback", "configure");
        // An existing sheet shows its phase and reason unless the feedback is "selection_changed"
        // or "authority", which are shown as they are; a new sheet always shows its feedback, by
        // default "configure".
        content.append(existing && !Set.of("selection_changed", "authority").contains(feedback) ? t("inspection", t("phase." + data.getStringOr("phase", "idle")), t("reason." + data.getStringOr("reason", "waiting"))) : t(feedback));
        // Missing values fall back to a batch of 32, a reserve of 8 and a goal of 64.
        content.append("\n\n").append(t("batch", data.getIntOr("batch", 32))).append(" · ").append(t("reserve", data.getIntOr("reserve", 8))).append(" · ").append(t("goal", data.getIntOr("goal", 64)));
        ItemStack product = sheet.product();
        content.append("\n").append(t("choose_product", product.isEmpty() ? t("none") : product.getHoverName()));
        content.append("\n").append(t("choose_cart", data.getStringOr("cart_label", data.getStringOr("cart", ""))));
        if (existing) content.append("\n").append(t("progress", data.getIntOr("aboard", 0), data.getLongOr("delivered", 0), data.getLongOr("trips", 0)));
        else content.append("\n").append(t("costs"));
        form.content(plain(player, content));
        // The list index equals the action code here: buttons 0 to 5 edit settings and 6 confirms.
        if (!existing) for (int action = 0; action <= 6; action++) {
            actions.add(action);
            form.button(plain(player, t(switch (action) {
                case 0 -> "cart_button"; case 1 -> "destination_button"; case 2 -> "product_button";
                case 3 -> "batch_button"; case 4 -> "reserve_button"; case 5 -> "goal_button";
                default -> "confirm";
            })));
        } else {
            actions.add(7); form.button(plain(player, t(data.getBooleanOr("paused", false) ? "resume" : "pause")));
            // Cancel appears only while paused; its label changes once "confirm_cancel" is set.
            if (data.getBooleanOr("paused", false)) { actions.add(8); form.button(plain(player, t(data.getBooleanOr("confirm_cancel", false) ? "cancel_confirm_button" : "cancel"))); }
        }
        // For an existing paused sheet with two orders, actions become [7, 8, 11, 9, -1], so
        // button 2 triggers action 11.
        if (data.getIntOr("order_count", 0) > 0) { actions.add(11); form.button(plain(player, t("order_button", data.getIntOr("order_index", 0), data.getIntOr("order_count", 0)))); }
        actions.add(9); form.button(plain(player, t("help_button")));
        actions.add(-1); form.button(plain(player, Component.translatable("gui.done")));
        SimpleForm built = form.validResultHandler(response -> player.level().getServer().execute(() -> {
            // State is checked again because the reply arrives later; the sheet is closed only if
            // its ticket still matches the one captured above.
            if (!OfficialSecurityService.isAuthenticatedBedrock(player) || !sheet.valid() || !sheet.matchesTicket(ticket)) { if (sheet.matchesTicket(ticket)) FreightSheet.close(sheet); return; }
            int id = response.clickedButtonId();
            // Indexes outside the list and the trailing -1 entry for Done both close the sheet.
            if (id < 0 || id >= actions.size() || actions.get(id) < 0) { FreightSheet.close(sheet); return; }
            // Help is handled here and never reaches the sheet's act.
            if (actions.get(id) == 9) { help(player, sheet, ticket, data); return; }
            // Reopening builds a new snapshot, so the player sees the result of the action.
            sheet.act(ticket, actions.get(id)); if (sheet.valid()) open(player, sheet);
        })).closedOrInvalidResultHandler(response -> player.level().getServer().execute(() -> { if (sheet.matchesTicket(ticket)) FreightSheet.close(sheet); })).build();
        // A send that fails, a player who is not on Bedrock, or a Geyser error all close the sheet
        // and show the same overlay message.
        try {
            var api = GeyserApi.api();
            if (api == null || !api.isBedrockPlayer(player.getUUID()) || !GeyserFormTransport.send(api, player, built)) { FreightSheet.close(sheet); player.sendOverlayMessage(t("form_unavailable")); }
        } catch (RuntimeException | LinkageError unavailable) { FreightSheet.close(sheet); player.sendOverlayMessage(t("form_unavailable")); }
    }

    /**
     * Shows help text, plus advice about the current state for existing sheets, using the data the
     * main form was built from.
     */
    private static void help(ServerPlayer player, FreightSheet sheet, UUID ticket, CompoundTag data) {
        if (!sheet.valid() || !sheet.matchesTicket(ticket)) return; MutableComponent body = t("help").copy();
        // The advice key is "paused" while the sheet is paused, otherwise the stored reason, which
        // defaults to "waiting".
        if (data.getBooleanOr("existing", false)) body.append("\n\n").append(TransportAdvice.observed(data.getBooleanOr("paused", false) ? "paused" : data.getStringOr("reason", "waiting"), t("reason." + data.getStringOr("reason", "waiting"))).document());
        // Button 0 (Back) rebuilds the main form and any other button closes the sheet.
        SimpleForm form = SimpleForm.builder().title(plain(player, t("help_button"))).content(plain(player, body)).button(plain(player, Component.translatable("gui.back"))).button(plain(player, Component.translatable("gui.done")))
            .validResultHandler(response -> player.level().getServer().execute(() -> { if (!sheet.valid() || !sheet.matchesTicket(ticket)) return; if (response.clickedButtonId() == 0) open(player, sheet); else FreightSheet.close(sheet); }))
            .closedOrInvalidResultHandler(response -> player.level().getServer().execute(() -> { if (sheet.matchesTicket(ticket)) FreightSheet.close(sheet); })).build();
        // A successful send returns here; a failed or throwing send falls through to close the
        // sheet.
        try { if (GeyserFormTransport.send(GeyserApi.api(), player, form)) return; } catch (RuntimeException | LinkageError ignored) {}
        if (sheet.matchesTicket(ticket)) FreightSheet.close(sheet);
        player.sendOverlayMessage(t("form_unavailable"));
    }

    /**
     * Only static methods are used, so the class has no instances.
     */
    private GeyserFreightForms() {}
}
