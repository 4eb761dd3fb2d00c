/*
 * Builds a help text that suggests the maturation recipe the player is closest to completing from
 * their inventory, lists its inputs as held against needed, and says whether to place or craft a
 * jar and how long it takes.
 */
package dev.braritec.rpg.industry.ferment;

import dev.braritec.rpg.industry.living.LivingTools;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class MaturationHelp {
    /**
     * Counts only the first 36 inventory slots, ignoring stacks with changed components and slots
     * LivingTools denies.
     */
    private static int count(ServerPlayer player, Item item) {
        int result = 0;
        for (int i = 0; i < 36; i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(item) && stack.getComponentsPatch().isEmpty() && LivingTools.inventoryAccess(player, i)) result += stack.getCount();
        }
        return result;
    }
    public static Component document(ServerPlayer player) {
        MutableComponent body = FermentRuntime.text("help_intro");
        Optional<FermentConfig> config = FermentConfig.get(player.level().getServer());
        if (config.isEmpty() || !config.get().enabled()) return body.append("\n\n").append(FermentRuntime.text("settings"));
        // getFirst throws on an empty recipe list; the starting score of -1 makes the first recipe
        // win when the player holds nothing.
        FermentRecipes.Recipe best = FermentRecipes.all().getFirst();
        int bestScore = -1;
        for (FermentRecipes.Recipe recipe : FermentRecipes.all()) {
            int score = 0;
            // Each input scores up to 12 by integer division: needing 3 and holding 2 gives 2*12/3
            // = 8, and extra items never raise it past 12. Ties keep the earlier recipe because
            // the comparison is strict.
            for (FermentRecipes.Input input : recipe.inputs()) score += Math.min(input.count(), count(player, input.item())) * 12 / input.count();
            if (score > bestScore) { best = recipe; bestScore = score; }
        }
        body.append("\n\n").append(FermentRuntime.text("recipe." + best.id()));
        for (FermentRecipes.Input input : best.inputs()) body.append("\n").append(FermentRuntime.text("material", input.item().getDefaultInstance().getHoverName(), Math.min(count(player, input.item()), input.count()), input.count()));
        // The hint depends on whether the player already holds a plain maturation jar.
        return body.append("\n\n").append(FermentRuntime.text(count(player, FermentCatalog.item("maturation_jar")) > 0 ? "place_jar" : "craft_jar"))
            .append("\n").append(FermentRuntime.text("time", config.get().ticks(best.id()) / 20)).append("\n\n").append(FermentRuntime.text("close_help"));
    }
    private MaturationHelp() {}
}
