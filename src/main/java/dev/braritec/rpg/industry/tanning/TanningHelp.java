package dev.braritec.rpg.industry.tanning;

import dev.braritec.rpg.industry.ferment.FermentRecipes;
import dev.braritec.rpg.industry.ferment.FermentRuntime;
import dev.braritec.rpg.industry.living.LivingTools;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class TanningHelp {
    /**
     * Builds the tanning guide: when the config is missing or disabled it shows only the intro and
     * a paused notice. Otherwise it shows batch times in seconds, such as 2400 ticks as 120, then
     * each tanning recipe with how much of each input the player holds, then anvil costs, climate
     * percentages and a closing colony note.
     */
    public static Component document(ServerPlayer p) {
        MutableComponent out = TanningService.text("help_intro");
        TanningConfig c = TanningConfig.get(p.level().getServer()).filter(TanningConfig::enabled).orElse(null);
        if (c == null) return out.append("\n\n").append(TanningService.text("paused"));
        out.append("\n\n").append(TanningService.text("help_batch", c.linedTicks() / 20, c.ventilatedTicks() / 20));
        for (var r : FermentRecipes.tanning()) {
            out.append("\n\n").append(r.result().getDefaultInstance().getHoverName());
            for (var input : r.inputs()) {
                int count = 0;
                // Only slots 0 to 35 are counted, and only stacks with no component changes in
                // slots LivingTools allows.
                for (int i = 0; i < 36; i++) {
                    ItemStack s = p.getInventory().getItem(i);
                    if (s.is(input.item()) && s.getComponentsPatch().isEmpty() && LivingTools.inventoryAccess(p, i)) count += s.getCount();
                }
                // The held count is clamped to the required count, so holding 5 of 3 shows 3 of 3.
                out.append("\n").append(FermentRuntime.text("material", input.item().getDefaultInstance().getHoverName(), Math.min(count, input.count()), input.count()));
            }
        }
        return out.append("\n\n").append(TanningService.text("help_anvil", c.installLevels(), c.removeLevels()))
            .append("\n\n").append(TanningService.text("help_balance", c.linedColdRecoveryPercent(), c.linedHeatPenaltyPercent(), c.heatReliefPercent(), c.ventilatedColdRecoveryPercent()))
            .append("\n\n").append(TanningService.text("help_colony"));
    }
    private TanningHelp() {}
}
