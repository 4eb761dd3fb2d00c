/*
 * Shows Bedrock forms for a weather session and registers them with WeatherForms only when Geyser
 * is present. open offers the humidity or frost mode, details shows that mode's costs and limits,
 * and the prepare button hands the choice to WeatherForms.confirm. Each step revalidates the
 * session on the server thread. Any cancel, close, invalid result, failed check or failed send
 * closes the session through WeatherForms.close.
 */
package dev.braritec.rpg.bedrock;

import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.weather.WeatherConfig;
import dev.braritec.rpg.industry.weather.WeatherForms;
import dev.braritec.rpg.industry.weather.WeatherService;
import dev.braritec.rpg.official.OfficialSecurityService;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.geyser.api.GeyserApi;

final class GeyserWeatherForms {
    static void install() {
        if (GeyserApi.api() != null) WeatherForms.install(GeyserWeatherForms::open);
    }

    private static String plain(ServerPlayer player, Component component) {
        return LibraryDocuments.plain(player, component);
    }

    /**
     * Requires both Bedrock authentication of the session's player and WeatherForms' own session
     * check.
     */
    private static boolean valid(WeatherForms.Session session) {
        return OfficialSecurityService.isAuthenticatedBedrock(session.player()) && WeatherForms.valid(session);
    }

    /**
     * Both a false return and a runtime or linkage error close the session and tell the player the
     * form is unavailable.
     */
    private static void send(WeatherForms.Session session, SimpleForm form) {
        try {
            if (!GeyserFormTransport.send(GeyserApi.api(), session.player(), form)) {
                WeatherForms.close(session);
                session.player().sendOverlayMessage(WeatherService.text("form_unavailable"));
            }
        } catch (RuntimeException | LinkageError unavailable) {
            WeatherForms.close(session);
            session.player().sendOverlayMessage(WeatherService.text("form_unavailable"));
        }
    }

    private static void open(ServerPlayer player, WeatherForms.Session session) {
        // An already invalid session is closed instead of being left open with no form.
        if (!valid(session)) {
            WeatherForms.close(session);
            return;
        }
        send(session, SimpleForm.builder()
            .title(plain(player, WeatherService.text("title")))
            .content(plain(player, WeatherService.text("intro")))
            .button(plain(player, WeatherService.text("mode.humidity")))
            .button(plain(player, WeatherService.text("mode.frost")))
            .button(plain(player, Component.translatable("gui.cancel")))
            .validResultHandler(result -> session.level().getServer().execute(() -> {
                // Button 0 maps to humidity and button 1 to frost; cancel, any other id or a
                // session that is no longer valid closes the session.
                if (valid(session) && (result.clickedButtonId() == 0 || result.clickedButtonId() == 1)) {
                    details(session, result.clickedButtonId() == 0 ? "humidity" : "frost");
                } else WeatherForms.close(session);
            }))
            .closedOrInvalidResultHandler(result -> session.level().getServer().execute(() -> WeatherForms.close(session)))
            .build());
    }

    private static void details(WeatherForms.Session session, String mode) {
        if (!valid(session)) {
            WeatherForms.close(session);
            return;
        }
        ServerPlayer player = session.player();
        WeatherConfig config = session.config();
        // Tick values are shown in seconds by dividing by 20: a drawTicks of 50 shows 2.5, while
        // cooldownTicks uses integer division, so 50 shows 2.
        var body = Component.empty()
            .append(WeatherService.text("summary." + mode, config.soil(), config.targets()))
            .append("\n\n")
            .append(WeatherService.text(
                "costs",
                config.amethyst(),
                config.snowballs(),
                config.effort(),
                config.drawTicks() / 20.0D,
                config.durationTicks() / 20.0D,
                config.radius(),
                config.cooldownTicks() / 20
            ))
            .append("\n\n").append(WeatherService.text("knowledge"))
            .append("\n\n").append(WeatherService.text("limits"));
        send(session, SimpleForm.builder()
            .title(plain(player, WeatherService.text("mode." + mode)))
            .content(plain(player, body))
            .button(plain(player, WeatherService.text("prepare_button")))
            .button(plain(player, Component.translatable("gui.cancel")))
            .validResultHandler(result -> session.level().getServer().execute(() -> {
                // Only the prepare button, pressed while the session is still valid, confirms the
                // mode; every other outcome closes the session.
                if (result.clickedButtonId() == 0 && valid(session)) WeatherForms.confirm(session, mode);
                else WeatherForms.close(session);
            }))
            .closedOrInvalidResultHandler(result -> session.level().getServer().execute(() -> WeatherForms.close(session)))
            .build());
    }

    private GeyserWeatherForms() {}
}
