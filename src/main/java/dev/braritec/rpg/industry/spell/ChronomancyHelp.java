/*
 * Builds a player's chronomancy help text from the server's current budget, the player's inventory
 * and their spell knowledge. document appends its sections in a fixed order, and when the budget
 * is missing or disabled it shows only the intro and a paused notice.
 */
package dev.braritec.rpg.industry.spell;

import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.profession.ProfessionQuality;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/** Player-facing teaching and budget summary. */
public final class ChronomancyHelp {
    /**
     * Sums stack sizes over the 36 main inventory slots, skipping slots that
     * LivingTools.inventoryAccess refuses and stacks that ordinaryCommissionItem does not accept
     * for kind.
     */
    private static int count(ServerPlayer p, Item kind) {
        int n = 0;
        for (int i = 0; i < 36; i++) if (LivingTools.inventoryAccess(p, i) && ProfessionQuality
                .ordinaryCommissionItem(p.getInventory().getItem(i), kind)) {
            n += p.getInventory().getItem(i).getCount(); } return n;
    }

    public static Component document(ServerPlayer p) {
        MutableComponent out = Chronomancy.text("help_intro");
        // A failed config load yields null here and is shown the same way as a disabled budget.
        ChronomancyConfig c = ChronomancyConfig.get(p.level().getServer()).orElse(null);
        if (c == null || !c.enabled()) return out.append("\n\n").append(Chronomancy.text("paused"));
        // Tick budgets become seconds by dividing by 20.0, so fieldTicks 80 shows as 4.0 and
        // cooldown 400 as 20.0. Readiness is checked first; otherwise knowledge below 3 gets the
        // knowledge hint and anything higher gets the affinity hint.
        return out.append("\n\n").append(Chronomancy.text("help_budget", c.radius(),
                c.fieldTicks() / 20.0, c.arrows(),
                c.slowTicks() / 20.0, c.percent(),
                c.cooldown() / 20.0)).append("\n\n")
                .append(Chronomancy.text("help_materials", count(p, Items.AMETHYST_SHARD),
                        c.shards(), count(p, ScrollInscription.stone()), c.stones(),
                        count(p, Items.REDSTONE), c.redstone())).append("\n\n")
                .append(Chronomancy.knowledgeReady(p) ? Chronomancy.text("help_ready") :
                        SpellForgeMenu.knowledge(p) < 3 ?
                        Chronomancy.text("knowledge") : Chronomancy.text("help_affinity"))
                .append("\n\n").append(Chronomancy.text("help_cancel",
                        c.draw() / 20.0)).append("\n\n")
                .append(Chronomancy.text("help_limits")).append("\n\n")
                .append(Chronomancy.text("help_recovery"));
    }

    private ChronomancyHelp() {}
}
