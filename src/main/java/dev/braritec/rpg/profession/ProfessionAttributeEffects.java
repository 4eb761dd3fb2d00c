/*
 * Keeps the attribute modifiers that follow from a player's active professions in step with the
 * current selection. ProfessionWork reapplies them whenever the selection changes and on every
 * reconcile, so a profession that leaves the selection, a paused or suspended player, or a lower
 * configured cap takes the modifier away again. Exploration walks faster: the capped bonus adds
 * half its percentage to base movement speed (a level-50 explorer with a bonus of 1000 moves 5%
 * faster). Breaking speed, interaction range and luck are handled by ProfessionBenefits through
 * the player mixin and need no modifier here.
 */
package dev.braritec.rpg.profession;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class ProfessionAttributeEffects {
    private static final Identifier EXPLORATION_STRIDE = Identifier.fromNamespaceAndPath("braritec_rpg", "profession_exploration_stride");

    private ProfessionAttributeEffects() {}

    public static void apply(ServerPlayer player) {
        if (player == null) return;
        var attribute = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attribute == null) return;
        int basis = ProfessionWork.ready()
                ? Math.min(ProfessionConfig.get(player.level().getServer()).speedCap(), ProfessionWork.bonus(player, Profession.EXPLORATION))
                : 0;
        double amount = Math.max(0, basis) / 20_000.0;
        AttributeModifier current = attribute.getModifier(EXPLORATION_STRIDE);
        if (amount <= 0) {
            if (current != null) attribute.removeModifier(EXPLORATION_STRIDE);
            return;
        }
        // An identical modifier is left in place instead of being swapped on every reconcile.
        if (current != null && Math.abs(current.amount() - amount) < 0.000001) return;
        attribute.removeModifier(EXPLORATION_STRIDE);
        attribute.addOrUpdateTransientModifier(new AttributeModifier(
                EXPLORATION_STRIDE, amount, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }
}
