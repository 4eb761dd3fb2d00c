/*
 * Shows Bedrock players a two-button form that previews a jewelry quote, and sends their answer
 * back to JewelryService. install hooks open into JewelryForms only when the Geyser API is
 * present. open checks the player and the quote, builds the preview text from the quote's config
 * and sends the form. The form's answer is handled on the server thread and checked again there.
 * Every path that does not confirm ends in cancel, including a closed form, a refused send or a
 * thrown error, so a quote is never left pending by this class.
 */
package dev.braritec.rpg.bedrock;

import dev.braritec.rpg.industry.artifact.ArtifactKind;
import dev.braritec.rpg.industry.jewelry.JewelKind;
import dev.braritec.rpg.industry.jewelry.JewelryConfig;
import dev.braritec.rpg.industry.jewelry.JewelryForms;
import dev.braritec.rpg.industry.jewelry.JewelryService;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.official.OfficialSecurityService;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.geyser.api.GeyserApi;

final class GeyserJewelryForms {
    static void install() {
        if (GeyserApi.api() != null) JewelryForms.install(GeyserJewelryForms::open);
    }
    private static boolean eligible(ServerPlayer p) {return OfficialSecurityService.isAuthenticatedBedrock(p);}
    private static String plain(ServerPlayer p, Component v) {return LibraryDocuments.plain(p, v);}
    private static void open(ServerPlayer p, JewelryService.Quote q) {
        // A player who is not an authenticated Bedrock player, or a quote view that is no longer
        // valid, gets the quote cancelled before any form is built.
        if (!eligible(p) || !JewelryService.validView(p, q)) {JewelryService.cancel(p,q); return;}
        JewelryConfig c = q.config(); boolean ring = q.kind() == JewelKind.HORIZON;
        // Status values 4 and 10 show zero lapis and a no-change button label. Value 10 also makes
        // any click cancel the quote.
        int status = JewelryService.diagnosis(p,q);
        MutableComponent body = Component.empty().append(q.source().getHoverName()).append("\n\n")
                .append(JewelryService.text(ring ? "mode.horizon" : "mode.pilgrim")).append("\n")
                .append(JewelryService.text(ring ? "preview.reach" : "preview.walk", c.projectedReach())).append("\n")
                .append(JewelryService.text("preview.duration", ring ? c.projectedPercent() : c.carriedPercent(),
                        ArtifactKind.REGENERATION.duration * (ring ? c.projectedPercent() : c.carriedPercent()) / 2000D)).append("\n")
                .append(JewelryService.text("preview.radius", c.radius(), ring ? c.projectedInterceptions() : c.carriedInterceptions())).append("\n")
                .append(JewelryService.text("preview.fuel", c.extraFuel())).append("\n\n")
                .append(JewelryService.text("preview.lapis", JewelryService.availableLapis(p),
                        status == 4 || status == 10 ? 0 : c.attunementLapis())).append("\n")
                .append(JewelryService.text("preview.cooldown", c.switchCooldown()/20, 6)).append("\n")
                .append(JewelryService.text(JewelryService.statusKey(status)));
        SimpleForm form = SimpleForm.builder().title(plain(p, JewelryService.text("title"))).content(plain(p, body))
                .button(plain(p, JewelryService.text(status == 4 || status == 10 ? "close_no_change" : "confirm")))
                .button(plain(p, Component.translatable("gui.cancel")))
                .validResultHandler(result -> p.level().getServer().execute(() -> {
                    // The form is answered asynchronously, so eligibility and the view are checked
                    // again before anything is acted on.
                    if (!eligible(p) || !JewelryService.validView(p, q)) {JewelryService.cancel(p,q); return;}
                    if (status == 10) JewelryService.cancel(p,q);
                    else if (result.clickedButtonId() == 0) {
                        // If confirm fails while the view stays valid, the form is shown again so
                        // the player sees the updated status.
                        if (!JewelryService.confirm(p, q, null) && JewelryService.validView(p,q)) open(p,q);
                    } else JewelryService.cancel(p,q);
                }))
                .closedOrInvalidResultHandler(result -> p.level().getServer().execute(() -> JewelryService.cancel(p,q)))
                .build();
        try {
            // A false return and a thrown error are treated the same way: the quote is cancelled
            // and the player is told the form is unavailable.
            if (!GeyserFormTransport.send(GeyserApi.api(), p, form)) {JewelryService.cancel(p,q); JewelryService.notice(p,"form_unavailable");}
        } catch (RuntimeException | LinkageError ignored) {
            JewelryService.cancel(p,q); JewelryService.notice(p,"form_unavailable");
        }
    }
    private GeyserJewelryForms() {}
}
