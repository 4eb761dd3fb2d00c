/*
 * Holds a single client-installed Opener in a static field. install replaces any earlier opener
 * and rejects null, and open delegates to the installed one. Both methods synchronize on the
 * class, so an install racing with open is seen either fully or not at all.
 */
package dev.braritec.rpg.navigation;

import java.util.Objects;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

/** Hook through which client code installs the atlas opener; open reports whether one is installed. */
public final class AtlasClientBridge {
    private static Opener opener;

    private AtlasClientBridge() {}

    public static synchronized void install(Opener clientOpener) {
        opener = Objects.requireNonNull(clientOpener, "clientOpener");
    }

    static synchronized boolean open(Player player, InteractionHand hand) {
        // Returns false without side effects until install has run, leaving the caller to handle
        // the missing opener.
        if (opener == null) return false;
        opener.open(player, hand);
        return true;
    }

    @FunctionalInterface
    public interface Opener {
        void open(Player player, InteractionHand hand);
    }
}
