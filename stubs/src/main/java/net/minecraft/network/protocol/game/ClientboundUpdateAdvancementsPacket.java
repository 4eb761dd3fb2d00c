// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket: the advancements a player may see and its progress on them.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;

public record ClientboundUpdateAdvancementsPacket(boolean shouldReset, List<AdvancementHolder> added, Set<Identifier> removed,
        Map<Identifier, AdvancementProgress> progress, boolean shouldShowAdvancements) implements Packet<ClientGamePacketListener> {
    public ClientboundUpdateAdvancementsPacket(boolean shouldReset, Collection<AdvancementHolder> added, Set<Identifier> removed,
            Map<Identifier, AdvancementProgress> progress, boolean shouldShowAdvancements) {
        this(shouldReset, List.copyOf(added), Set.copyOf(removed), Map.copyOf(progress), shouldShowAdvancements);
    }
}
