/*
 * Chooses how a player receives the projection view: players that FunctionMenus.bridged reports
 * use the bedrock port, and all others use the java port. Both start as UNAVAILABLE, which
 * supports nothing and shows nothing, so begin reports "channel" until a real port is registered.
 */
package dev.braritec.rpg.industry.spirit;

import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class AstralTransport {
    public interface Port {
        boolean supports(ServerPlayer player);

        /**
         * Returns whether the view was delivered. A false result makes the runtime undo the charge
         * or end the session.
         */
        boolean show(ServerPlayer player, AstralView view);

        /**
         * Clears the view for the lease id given.
         */
        void clear(ServerPlayer player, UUID id);
    }

    private static final Port UNAVAILABLE = new Port() {
        @Override
        public boolean supports(ServerPlayer p) {
            return false;
        }

        @Override
        public boolean show(ServerPlayer p, AstralView view) {
            return false;
        }

        @Override
        public void clear(ServerPlayer p, UUID id) {
        }
    };
    private static Port java = UNAVAILABLE;
    private static Port bedrock = UNAVAILABLE;

    public static void java(Port value) {
        java = Objects.requireNonNull(value);
    }

    public static void bedrock(Port value) {
        bedrock = Objects.requireNonNull(value);
    }

    public static Port port(ServerPlayer p) {
        return FunctionMenus.bridged(p) ? bedrock : java;
    }

    private AstralTransport() {
    }
}
