/*
 * Builds academy presentation messages under one translation key prefix, either as a component or,
 * through LibraryDocuments, as plain text for a given player.
 */
package dev.braritec.rpg.tutorial;

import dev.braritec.rpg.industry.library.LibraryDocuments;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

public final class AcademyText {
    public static MutableComponent text(String key, Object... args) {
        return Component.translatable(
            "academy.braritec_rpg.presentation." + key, args);
    }

    public static String plain(ServerPlayer player, String key, Object... args) {
        return LibraryDocuments.plain(player, text(key, args));
    }

    private AcademyText() {
    }
}
