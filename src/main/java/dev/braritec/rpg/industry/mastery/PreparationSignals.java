/*
 * Once a second, compares each bridged player's active master preparation effects with the last
 * snapshot and sends chat messages for effects that started or ended. Snapshots live in a weak map
 * keyed by player. Players who are not bridged lose their snapshot, so on their next bridged check
 * every active effect is reported as new. clear() drops every snapshot belonging to a server.
 */
package dev.braritec.rpg.industry.mastery;

import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;

/** Tells bridged players when master preparation effects start or end. */
public final class PreparationSignals {
    /**
     * Weak keys let player objects that are no longer referenced be collected without explicit
     * removal.
     */
    private static final Map<ServerPlayer, Set<MasterPreparations.Kind>> KNOWN = new WeakHashMap<>();

    public static void tick(MinecraftServer server) {
        // Runs only on ticks divisible by 20, so it checks once every 20 ticks rather than every
        // tick.
        if (server.getTickCount() % 20 != 0) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!FunctionMenus.bridged(player)) {
                KNOWN.remove(player);
                continue;
            }
            EnumSet<MasterPreparations.Kind> active = EnumSet.noneOf(MasterPreparations.Kind.class);
            for (MasterPreparations.Kind kind : MasterPreparations.Kind.values()) {
                if (player.hasEffect(kind.effect())) active.add(kind);
            }
            // Stores an immutable copy as the new snapshot and gets back the previous one; a first
            // check yields null, treated as empty, so all active effects count as started.
            Set<MasterPreparations.Kind> previous = KNOWN.put(player, Set.copyOf(active));
            if (previous == null) previous = Set.of();
            MutableComponent added = Component.empty();
            MutableComponent removed = Component.empty();
            for (MasterPreparations.Kind kind : MasterPreparations.Kind.values()) {
                if (active.contains(kind) && !previous.contains(kind)) {
                    // The separator is added only once a sibling exists, giving "A, B" with no
                    // leading comma.
                    if (!added.getSiblings().isEmpty()) added.append(", ");
                    MobEffectInstance effect = player.getEffect(kind.effect());
                    // Shows the level as amplifier + 1 and the remaining time in whole seconds,
                    // e.g. amplifier 1 and 1210 ticks appear as level 2 and 60 seconds.
                    added.append(Component.translatable("mastery.braritec_rpg.bridge_effect",
                            kind.effect().value().getDisplayName(), effect.getAmplifier() + 1,
                            effect.getDuration() / 20));
                }
                if (previous.contains(kind) && !active.contains(kind)) {
                    if (!removed.getSiblings().isEmpty()) removed.append(", ");
                    removed.append(kind.effect().value().getDisplayName());
                }
            }
            if (!added.getSiblings().isEmpty()) player.sendSystemMessage(added);
            if (!removed.getSiblings().isEmpty()) {
                player.sendSystemMessage(Component.translatable("mastery.braritec_rpg.preparation_ended", removed));
            }
        }
    }

    public static void clear(MinecraftServer server) {
        // Removes snapshots of players whose level belongs to the given server, leaving any other
        // server's entries.
        KNOWN.keySet().removeIf(p -> p.level().getServer() == server);
    }

    private PreparationSignals() {
    }
}
