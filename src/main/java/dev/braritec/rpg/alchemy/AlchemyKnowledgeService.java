/*
 * Every 20 ticks, through the shared tick coordinator, scans each online player's inventory for
 * new ingredients. It saves any change, shows the discovered count on the action bar, and reports
 * the completion milestone.
 */
package dev.braritec.rpg.alchemy;

import dev.braritec.rpg.help.HelpMilestone;
import dev.braritec.rpg.help.ProgressiveHelpService;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Registers ingredient discovery and completion help.
 */
public final class AlchemyKnowledgeService {
    private static boolean initialized;

    private AlchemyKnowledgeService() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        RpgServerTickCoordinator.register("alchemy_discovery", 20,
                server -> server.getPlayerList().getPlayers().forEach(AlchemyKnowledgeService::discoverInventory));
    }

    static void discoverInventory(final ServerPlayer player) {
        final AlchemyKnowledgeData before = AlchemyKnowledgeAttachments.get(player);
        final AlchemyKnowledgeData after = AlchemyKnowledgeDiscovery.discover(before, player.getInventory());
        // Saves and messages only when something new was found. Example: picking up sugar as the
        // fifth discovery sends 5 and 21 as the message arguments.
        if (!after.equals(before)) {
            final AlchemyKnowledgeData discovered = after;
            AlchemyKnowledgeAttachments.update(player, ignored -> discovered);
            player.sendSystemMessage(Component.translatable("alchemy.braritec_rpg.discovered",
                    after.discoveredCount(), AlchemyIngredient.values().length), true);
        }
        // Checked on every scan, not only after a change, so the milestone is reported each time
        // for a player who has found every ingredient.
        if (after.discoveredCount() == AlchemyIngredient.values().length) {
            ProgressiveHelpService.onMilestone(player, HelpMilestone.ALCHEMY_KNOWLEDGE_COMPLETED);
        }
    }
}
