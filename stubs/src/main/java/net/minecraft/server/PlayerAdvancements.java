// Stand-in for Minecraft's net.minecraft.server.PlayerAdvancements: a player's progress on each advancement, told in chat when one is done.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();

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
        if (granted && !wasDone && progress.isDone() && player.level().getServer() != null)
            holder.value().display().filter(display -> display.shouldAnnounceChat()).ifPresent(display -> player.level().getServer().getPlayerList()
                    .broadcastSystemMessage(Component.translatable("chat.type.advancement.task", player.getDisplayName(), display.getTitle()), false));
        return granted;
    }

    public boolean revoke(AdvancementHolder holder, String criterion) {
        return getOrStartProgress(holder).revokeProgress(criterion);
    }
}
