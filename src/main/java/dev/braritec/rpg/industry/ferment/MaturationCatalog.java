/*
 * Lists every maturation recipe whose jar or rack settings are loaded and enabled as catalog
 * entries, showing inputs, result, station item and a detail string with seconds and the remainder
 * container.
 */
package dev.braritec.rpg.industry.ferment;

import dev.braritec.rpg.industry.tanning.TanningConfig;
import dev.braritec.rpg.recipecatalog.CatalogProtocol;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.display.SlotDisplay;

public final class MaturationCatalog {
    public static List<CatalogProtocol.Entry> entries(MinecraftServer server) {
        FermentConfig config = FermentConfig.get(server).filter(FermentConfig::enabled).orElse(null);
        TanningConfig rack = TanningConfig.get(server).filter(TanningConfig::enabled).orElse(null);
        ArrayList<CatalogProtocol.Entry> entries = new ArrayList<>();
        for (FermentRecipes.Recipe recipe : FermentRecipes.catalog()) {
            boolean tanning = FermentRecipes.tanning(recipe.id());
            // Each recipe is skipped only when its own settings are off, so disabling tanning
            // hides just the rack recipes.
            if (tanning ? rack == null : config == null) continue;
            int ticks = tanning ? rack.ticks(recipe.id()) : config.ticks(recipe.id());
            List<SlotDisplay> slots = recipe.inputs().stream().<SlotDisplay>map(value -> new SlotDisplay.ItemStackSlotDisplay(ItemStackTemplate.fromNonEmptyStack(new ItemStack(value.item(), value.count())))).toList();
            // The detail divides ticks by 20 with truncation, so 2410 ticks gives
            // maturation:120:bucket for a bucket remainder and bottles for any other remainder.
            entries.add(new CatalogProtocol.Entry("braritec_rpg:maturation/" + recipe.id(), 2, slots,
                new SlotDisplay.ItemStackSlotDisplay(ItemStackTemplate.fromNonEmptyStack(new ItemStack(recipe.result(), recipe.count()))),
                new SlotDisplay.ItemSlotDisplay(FermentCatalog.item(tanning ? "drying_rack" : "maturation_jar")), 0,
                "maturation:" + (ticks / 20) + ":" + (recipe.remainder() == Items.BUCKET ? "bucket" : "bottles")));
        }
        return List.copyOf(entries);
    }
    private MaturationCatalog() {}
}
