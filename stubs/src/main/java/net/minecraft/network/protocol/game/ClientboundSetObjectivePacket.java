// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetObjectivePacket: an objective the client's scoreboard adds (0), removes (1) or changes (2).
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

public record ClientboundSetObjectivePacket(String objectiveName, int method, Component displayName, ObjectiveCriteria.RenderType renderType)
        implements Packet<ClientGamePacketListener> {
    public static final int METHOD_ADD = 0;
    public static final int METHOD_REMOVE = 1;
    public static final int METHOD_CHANGE = 2;

    /**
     * Copies no number format from the objective, unlike Minecraft's packet, which also carries
     * one.
     */
    public ClientboundSetObjectivePacket(Objective objective, int method) {
        this(objective.getName(), method, objective.getDisplayName(), objective.getRenderType());
    }
}
