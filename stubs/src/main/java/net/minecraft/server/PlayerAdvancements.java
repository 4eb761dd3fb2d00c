// Stand-in for Minecraft's net.minecraft.server.PlayerAdvancements: a player's progress on each advancement, told in chat when one is done.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();
    /** The advancements the player's client was sent, and those whose progress changed since the last sending. */
    private final Set<AdvancementHolder> visible = new LinkedHashSet<>();
    private final Set<AdvancementHolder> progressChanged = new LinkedHashSet<>();
    private boolean isFirstPacket = true;

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    public AdvancementProgress getOrStartProgress(AdvancementHolder holder) {
        return progress.computeIfAbsent(holder, h -> new AdvancementProgress(h.value().criteria()));
    }

    /** Grants a criterion; an advancement it completes is told to the server's players where its display says so. */
    public boolean award(AdvancementHolder holder, String criterion) {
        AdvancementProgress progress = getOrStartProgress(holder);
        boolean wasDone = progress.isDone();
        boolean granted = progress.grantProgress(criterion);
        if (granted) progressChanged.add(holder);
        if (granted && !wasDone && progress.isDone() && player.level().getServer() != null)
            holder.value().display().filter(display -> display.shouldAnnounceChat()).ifPresent(display -> player.level().getServer().getPlayerList()
                    .broadcastSystemMessage(Component.translatable("chat.type.advancement.task", player.getDisplayName(), display.getTitle()), false));
        return granted;
    }

    public boolean revoke(AdvancementHolder holder, String criterion) {
        boolean revoked = getOrStartProgress(holder).revokeProgress(criterion);
        if (revoked) progressChanged.add(holder);
        return revoked;
    }

    /**
     * Sends the player's client what changed (in its tick): the first time every visible advancement (those with a
     * display) and all progress, then the progress that changed since.
     */
    public void flushDirty(ServerPlayer player, boolean showAdvancements) {
        if ((!isFirstPacket && progressChanged.isEmpty()) || player.connection == null || player.level().getServer() == null) return;
        List<AdvancementHolder> added = new ArrayList<>();
        Map<net.minecraft.resources.Identifier, AdvancementProgress> changed = new LinkedHashMap<>();
        for (AdvancementHolder holder : player.level().getServer().getAdvancements().getAllAdvancements()) {
            if (holder.value().display().isEmpty()) continue;
            if (visible.add(holder)) added.add(holder);
            AdvancementProgress held = progress.get(holder);
            if (held != null && (isFirstPacket || progressChanged.contains(holder))) changed.put(holder.id(), copy(holder, held));
        }
        if (isFirstPacket || !added.isEmpty() || !changed.isEmpty())
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundUpdateAdvancementsPacket(isFirstPacket, added, Set.of(), changed, showAdvancements));
        isFirstPacket = false;
        progressChanged.clear();
    }

    /** The progress as the packet carries it: the client's own copy. */
    private static AdvancementProgress copy(AdvancementHolder holder, AdvancementProgress held) {
        AdvancementProgress copy = new AdvancementProgress(holder.value().criteria());
        for (String criterion : held.getCompletedCriteria()) copy.grantProgress(criterion);
        return copy;
    }
}
