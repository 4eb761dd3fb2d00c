/*
 * Builds a read-only milling guide for one player from the mill config and the plain items they
 * can reach. It shows one recipe with material progress, the steps, effort and drive cost it
 * needs, and always ends with the cancel hint.
 */
package dev.braritec.rpg.industry.mill;

import dev.braritec.rpg.industry.living.LivingTools;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Read-only milling guidance built from the player's inventory. */
public final class MillingHelp {
    /**
     * Counts only stacks with no component changes, in the first 36 inventory slots that
     * LivingTools allows. Renamed or otherwise altered items never count.
     */
    private static int count(ServerPlayer player, Item item) {
        int total = 0;
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (LivingTools.inventoryAccess(player, slot) && stack.is(item)
                    && stack.getComponentsPatch().isEmpty()) total += stack.getCount();
        }
        return total;
    }

    private static MutableComponent text(String key, Object... arguments) {
        return Component.translatable("mill.braritec_rpg.help_" + key, arguments);
    }

    public static Component document(ServerPlayer player) {
        MillConfig config = MillConfig.get(player.level().getServer()).orElse(null);
        MutableComponent document = text("intro").append("\n\n").append(MillRuntime.text("guide"));
        // Missing or disabled settings end the guide with the paused message.
        if (config == null || !config.enabled()) return document.append("\n\n").append(MillRuntime.text("settings_paused")).append("\n\n").append(text("cancel"));
        // Any dough in reach replaces the recipe section with the baking hint.
        if (count(player, MillCatalog.item("dough")) > 0) {
            return document.append("\n\n").append(text("bake")).append("\n\n").append(text("cancel"));
        }
        // Index 1 of MillRecipes.all() is shown once the player holds three or more flour, and
        // index 0 otherwise.
        MillRecipes.Recipe recipe = MillRecipes.all().get(count(player, MillCatalog.item("flour")) >= 3
                ? 1 : 0);
        document.append("\n\n").append(text("batch", recipe.result().getDefaultInstance().getHoverName(), recipe.yield()));
        document.append("\n").append(text("material", recipe.first().getDefaultInstance().getHoverName(),
                Math.min(recipe.count(), count(player, recipe.first())), recipe.count()));
        if (recipe.secondCount() > 0) document.append("\n").append(text("material",
                recipe.second().getDefaultInstance().getHoverName(),
                Math.min(recipe.secondCount(), count(player, recipe.second())), recipe.secondCount()));
        // Creative players see an effort of 0, which matches MillRuntime skipping effort for them.
        return document.append("\n\n").append(text("work", config.steps(), player.isCreative() ? 0 : config.manualEffort(),
                config.driveCost())).append("\n\n").append(text("cancel"));
    }

    private MillingHelp() {}
}
