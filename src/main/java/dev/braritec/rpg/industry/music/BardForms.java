/*
 * Keeps one installed transport each for composer and stage menus and hands a menu to the matching
 * transport when it is opened. Until one is installed, opening only shows the player a
 * form_unavailable overlay.
 */
package dev.braritec.rpg.industry.music;

import java.util.Objects;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;

/** Holds the installed transports that open bard menus as forms. */
public final class BardForms {
    private static BiConsumer<ServerPlayer, BardComposerMenu> provider;
    private static BiConsumer<ServerPlayer, BardStageMenu> stageProvider;
    /**
     * A null transport is rejected at install, so open never passes a menu to null.
     */
    public static void install(BiConsumer<ServerPlayer, BardComposerMenu> transport) { provider = Objects.requireNonNull(transport); }
    public static void installStage(BiConsumer<ServerPlayer, BardStageMenu> transport) { stageProvider = Objects.requireNonNull(transport); }
    public static void open(ServerPlayer player, BardComposerMenu composer) {
        if (provider == null) player.sendOverlayMessage(BardService.text("form_unavailable"));
        else provider.accept(player, composer);
    }
    public static void open(ServerPlayer player, BardStageMenu stage) {
        if (stageProvider == null) player.sendOverlayMessage(BardService.text("form_unavailable"));
        else stageProvider.accept(player, stage);
    }
    private BardForms() {}
}
